/*
 * Serves a diagnostic HTML page for GET. It reads entity, username and password from the e, u and
 * p query parameters, tries a login, and on success also loads the system access XML for that
 * session. Each outcome (no query, a missing parameter, a failed or successful login, or an
 * exception) is rendered as its own HTML table. Every value written into the page goes through
 * escapeHtml, and a session opened here is closed in a finally block before the page is built.
 */
package com.obvefen.connectors.papervision;

import com.obvefen.papervision.util.PaperVisionUtil;

import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class PVEConnectorTestResource extends Resource {

    public PVEConnectorTestResource(Context context, Request request, Response response) {
        super(context, request, response);
        getVariants().add(new Variant(MediaType.TEXT_PLAIN));
    }

    @Override
    public Representation getRepresentation(Variant variant) {
        try {
            Form form = getRequest().getResourceRef().getQueryAsForm();            
            // Without a query the page reports that no login was tried.
            if(form == null) {
                StringRepresentation sr = new StringRepresentation("<html><head></head><body>Your PVE Connector request was successfully received. A login was not performed.</body></html>");
                sr.setMediaType(MediaType.TEXT_HTML);
                return sr; 
            }
            String entity = form.getFirstValue("e");
            String username = form.getFirstValue("u");
            String password = form.getFirstValue("p");
            // A null or empty parameter stops here, and the page echoes all three values so the
            // caller can see which one is missing.
            if(!checkParam(entity) || !checkParam(username) || !checkParam(password)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<html><head></head><body><table border='1'><tr><td>Status</td><td>");
                sb.append("Your PVE Connector request was successfully received. A login was not performed due to a missing parameter.</td></tr>");
                sb.append("<tr><td>Entity</td><td>");
                sb.append(escapeHtml(entity));
                sb.append("</td></tr>");
                sb.append("<tr><td>Username</td><td>");
                sb.append(escapeHtml(username));
                sb.append("</td></tr>");
                sb.append("<tr><td>Password</td><td>");
                sb.append(escapeHtml(password));
                sb.append("</td></tr>");
                sb.append("</table></body></html>");
                StringRepresentation sr = new StringRepresentation(sb.toString());
                sr.setMediaType(MediaType.TEXT_HTML);
                return sr; 
            }

            // With the extra true argument the result is split at its first colon into a session
            // id and the login XML. If there is no colon, reading parts[1] throws and the
            // exception page is shown.
            String retVal = PaperVisionUtil.login(entity, username, password, true);
            String[] parts = retVal.split(":", 2);
            StringBuilder sb = new StringBuilder();
            sb.append("<html><head></head><body><table border='1'><tr><td>Session ID</td><td>");
            sb.append(escapeHtml(parts[0]));
            sb.append("</td></tr><tr><td>Login XML</td><td>");
            sb.append(escapeHtml(parts[1]));
            // A session id of NULL marks a failed login, and no session is closed in that case.
            if("NULL".equals(parts[0])) {
                getContext().getLogger().info("Login failed!");
                sb.append("</td></tr></table></body></html>");
            } else {
                getContext().getLogger().info("Login successful.");
                try {
                    retVal = PaperVisionUtil.loadSystemAccessDebug(entity, parts[0]);
                } finally {
                    // The session is closed even if loading the system access throws, and that
                    // exception then reaches the outer catch.
                    PaperVisionUtil.closeSession(entity, parts[0]);
                }
                sb.append("</td></tr><tr><td>Load System Access XML</td><td>");
                sb.append(escapeHtml(retVal));
                sb.append("</td></tr></table></body></html>");
                getContext().getLogger().info("Load System Access successful!");
            }
            StringRepresentation sr = new StringRepresentation(sb.toString());
            sr.setMediaType(MediaType.TEXT_HTML);
            return sr; 
       } catch (Exception e) {
            // Any exception, from reading the query through the load, is reported in the returned
            // HTML page rather than as an error status.
            getContext().getLogger().severe("Unable to login/load system access. Got exception: " + e);
            e.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("<html><head></head><body><table border='1'><tr><td>Status</td><td>");
            sb.append("Your PVE Connector request was successfully received. Login failed.</td></tr>");
            sb.append("<tr><td>Exception</td><td>");
            sb.append(escapeHtml(String.valueOf(e)));
            sb.append("</td></tr></table></body></html>");
            StringRepresentation sr = new StringRepresentation(sb.toString());
            sr.setMediaType(MediaType.TEXT_HTML);
            return sr; 
       }
    }

    /**
     * A parameter counts as present only when it is non-null and non-empty, so whitespace alone
     * passes.
     */
    private boolean checkParam(String param) {
        if(param == null || param.length() == 0) {
            return false;
        }
        return true;
    }

    // Escapes request values before they are written into the HTML page
    private static String escapeHtml(String s) {
        // A null value is shown as the text null.
        if(s == null) {
            return "null";
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped again,
        // so <a&b> becomes &lt;a&amp;b&gt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
