/*
 * Answers a POST by logging in with the entity, username and password from the form, loading the
 * projects that session can reach, and returning them as a JSON array. Each element holds the
 * project name, its id under key, and its field names. The session is logged out after the reply
 * is set, or closed in the error path, where the reply becomes a JSON object with the error
 * message.
 */
package com.obvefen.connectors.papervision;

import com.obvefen.papervision.entities.Field;
import com.obvefen.papervision.entities.Project;
import com.obvefen.papervision.util.PaperVisionUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class PVEListProjectsResource extends Resource {

    public PVEListProjectsResource(Context context, Request request, Response response) {
        super(context, request, response);
        getVariants().add(new Variant(MediaType.APPLICATION_JSON));
        getVariants().add(new Variant(MediaType.TEXT_PLAIN));
    }

    @Override
    public void post(Representation entity) {
        String entity_name = null;
        String sessionId = null;
        try {
            Map<String, String> fields = PaperVisionUtil.getFields(entity);
            entity_name = fields.get("obvefen.pve.entity");
            String username = fields.get("obvefen.pve.username");
            String password = fields.get("obvefen.pve.password");
            // Here the username and password go to login as received, without URL-decoding.
            sessionId = PaperVisionUtil.login(entity_name, username, password);
            List<Project> projects = PaperVisionUtil.loadSystemAccess(entity_name, sessionId);
            if(projects.isEmpty()) {
                getResponse().setEntity(null);
            }
            // An element looks like {name: Invoices, key: 7, fields: [Date, Number]}. Each object
            // is added before it is filled, and the array holds its reference, so the later puts
            // still show.
            JSONArray jprojects = new JSONArray();
            for(Project project: projects) {
                JSONObject jproject = new JSONObject();
                jprojects.put(jproject);
                jproject.put("name", project.getName());
                jproject.put("key", project.getId());
                JSONArray jfields = new JSONArray();
                jproject.put("fields", jfields);
                for(Field field: project.getFields()) {
                    jfields.put(field.getName());
                }
            }
            getResponse().setEntity(new JsonRepresentation(jprojects.toString()));
            // Logout happens only when every step above succeeded.
            PaperVisionUtil.logout(entity_name, sessionId);
        } catch (Exception e) {
            getContext().getLogger().severe("Unable to list projects. Got exception: " + e);
            e.printStackTrace();
            // A session that the failure left open is closed too.
            PaperVisionUtil.closeSession(entity_name, sessionId);
            // The error reply reads {"error": "Error: message"}, and if building it fails the same
            // text is sent as plain text.
            try {
                JSONObject error = new JSONObject();
                error.put("error", "Error: " + e.getMessage());
                getResponse().setEntity(new JsonRepresentation(error));
            } catch(JSONException je) {
                getResponse().setEntity(new StringRepresentation("Error: " + e.getMessage()));
            }
        }
    }


    @Override
    public boolean allowPost() {
        return true;
    }
}
