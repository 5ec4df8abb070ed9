/*
 * Stand-in for the Restlet 1.1 JSON extension, which no reachable registry serves: JSON text with
 * the application/json media type.
 */
package org.restlet.ext.json;

import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.resource.StringRepresentation;

public class JsonRepresentation extends StringRepresentation {

    public JsonRepresentation(String jsonText) {
        super(jsonText, MediaType.APPLICATION_JSON);
    }

    public JsonRepresentation(JSONObject jsonObject) {
        this(jsonObject.toString());
    }
}
