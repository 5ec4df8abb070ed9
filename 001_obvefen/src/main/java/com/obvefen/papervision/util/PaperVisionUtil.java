/*
 * Builds PaperVision request XML by hand, posts it to the server address that initialize reads
 * from the servlet context, and parses the reply into a DOM element whose first matching tags give
 * session ids, errors and project lists. call joins request, post, parse and text, and turns an
 * error element in the reply into an exception, while the debug variants hand back the raw reply
 * text. initialize must run before any server command, because post builds its URL from the static
 * serverUrl; it also sets the three KILL flags that callers read. The other half splits a Restlet
 * form submission into plain fields and other parts, and sorts those parts by field name and
 * content type.
 */
package com.obvefen.papervision.util;

import com.noelios.restlet.ext.servlet.ServletContextAdapter;
import com.obvefen.papervision.entities.Field;
import com.obvefen.papervision.entities.Project;
import com.obvefen.papervision.entities.ProjectList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Request;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Talks XML over HTTP to the PaperVision server, and reads the form submissions that the
 * resources file there.
 */
public final class PaperVisionUtil {

    /** Context parameter that holds the address of the PaperVision server. */
    public static final String SERVER_PARAMETER = "obvefen.pve.server";

    /** Drop XML content that is not an attachment (the form data XML). */
    public static boolean KILL_XML;
    /** Drop signature XML. */
    public static boolean KILL_SIGNATURE_XML;
    /** Drop signature images. */
    public static boolean KILL_SIGNATURE_IMAGE;

    /**
     * Null until initialize runs; post opens a new connection on this value for every command.
     */
    private static String serverUrl;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private PaperVisionUtil() {
    }

    /**
     * One part of a multipart submission that is not a plain form field.
     */
    public static class Kontent {
        /** The form field name of the part. */
        public String field;
        /** The file name of the part, or its field name when it has none. */
        public String name;
        /**
         * Taken from the part as sent and may be null when the part carries no Content-Type
         * header; the predicates below allow for that.
         */
        public String contentType;
        /**
         * An in-memory copy of the part's bytes, so it stays readable after the upload item and
         * any temporary file behind it are deleted.
         */
        public InputStream is;
    }

    public static void initialize(ServletContextAdapter context) {
        ServletContext servletContext = context.getServletContext();
        serverUrl = servletContext.getInitParameter(SERVER_PARAMETER);
        // Boolean.parseBoolean answers false for a missing parameter or for any text other than
        // true in any letter case, so each flag stays off unless it is set to true.
        KILL_XML = Boolean.parseBoolean(servletContext.getInitParameter("obvefen.pve.kill.xml"));
        KILL_SIGNATURE_XML = Boolean.parseBoolean(servletContext.getInitParameter("obvefen.pve.kill.signature.xml"));
        KILL_SIGNATURE_IMAGE = Boolean.parseBoolean(servletContext.getInitParameter("obvefen.pve.kill.signature.image"));
    }

    public static void checkParam(String value, String name) {
        // An empty string is refused just like null.
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("Missing parameter: " + name);
        }
    }

    /**
     * Goes through call, so an error element in the reply throws IllegalStateException; a reply
     * without a sessionId element answers null.
     */
    public static String login(String entity, String username, String password) throws Exception {
        return text(call("login", entity, "<username>" + escape(username) + "</username><password>"
                + escape(password) + "</password>"), "sessionId");
    }

    /**
     * @return "sessionId:xml", where the session id NULL marks a refused login
     */
    public static String login(String entity, String username, String password, boolean debug) throws Exception {
        // Posts directly instead of going through call, so a refused login comes back as a reply
        // the caller can show rather than as an exception.
        String xml = post(request("login", entity, "<username>" + escape(username) + "</username><password>"
                + escape(password) + "</password>"));
        String sessionId = text(parse(xml), "sessionId");
        return (sessionId == null ? "NULL" : sessionId) + ":" + xml;
    }

    public static ProjectList loadSystemAccess(String entity, String sessionId) throws Exception {
        ProjectList projects = new ProjectList();
        // getElementsByTagName searches every depth, so every project element in the reply counts;
        // the fields of each project are then looked up beneath that project only.
        NodeList nodes = call("systemAccess", entity, session(sessionId)).getElementsByTagName("project");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            // getAttribute answers an empty string when id is absent, and Long.parseLong then
            // throws NumberFormatException, which fails the whole load.
            Project project = new Project(Long.parseLong(node.getAttribute("id")), node.getAttribute("name"));
            NodeList fields = node.getElementsByTagName("field");
            for (int j = 0; j < fields.getLength(); j++) {
                Element field = (Element) fields.item(j);
                project.getFields().add(new Field(field.getAttribute("name"), field.getAttribute("type")));
            }
            projects.add(project);
        }
        return projects;
    }

    public static String loadSystemAccessDebug(String entity, String sessionId) throws Exception {
        // Answers the raw reply without checking it for an error element.
        return post(request("systemAccess", entity, session(sessionId)));
    }

    public static void attachNewDocToProject(String entity, String sessionId, String projectId, List<String> names,
            List<String> values, String fileName, byte[] base64Content) throws Exception {
        // The body holds the session, project id, file name, one index element per name and
        // finally the content, in that order.
        StringBuilder body = new StringBuilder(session(sessionId));
        body.append("<projectId>").append(escape(projectId)).append("</projectId>");
        body.append("<fileName>").append(escape(fileName)).append("</fileName>");
        // names and values are parallel lists, so values needs at least as many entries as names;
        // each index name is escaped because it goes into a double-quoted attribute.
        for (int i = 0; i < names.size(); i++) {
            body.append("<index name=\"").append(escape(names.get(i))).append("\">")
                    .append(escape(values.get(i))).append("</index>");
        }
        // The content bytes go in as ASCII text without escaping. That works for Base64, whose
        // alphabet has no markup characters.
        body.append("<content>").append(new String(base64Content, StandardCharsets.US_ASCII)).append("</content>");
        call("attach", entity, body.toString());
    }

    public static void logout(String entity, String sessionId) throws Exception {
        call("logout", entity, session(sessionId));
    }

    /**
     * Logs out of a session that a login opened, where there is one (not null nor NULL); a failed
     * logout is only logged, so that the caller's own answer stands.
     */
    public static void closeSession(String entity, String sessionId) {
        // NULL is the marker the debug login puts in front of a refused reply, so in that case
        // there is no session to end.
        if (sessionId != null && !"NULL".equals(sessionId)) {
            try {
                logout(entity, sessionId);
            } catch (Exception e) {
                Logger.getLogger(PaperVisionUtil.class.getName()).warning("Logout failed: " + e);
            }
        }
    }

    /**
     * The form fields of a POST, sent URL-encoded or as multipart form data.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getFields(Representation entity) throws Exception {
        if (isMultipart(entity)) {
            // The multipart parse also reads every non-field part into memory, but only the field
            // map at index 0 is kept here.
            return (Map<String, String>) getFieldsAndMultipartKontents(entity)[0];
        }
        return new Form(entity).getValuesMap();
    }

    /**
     * Maps each project field name to the form field name whose value fills it, from the query
     * of the request URI (name = project field, value = form field).
     */
    public static Map<String, String> getFieldMappings(Request request, Representation entity) {
        Map<String, String> mappings = new HashMap<String, String>();
        // For example, the query APPLICANT=name&SUBMITTED=date&_method=POST gives {APPLICANT=name,
        // SUBMITTED=date}. _method is skipped because it carries the tunnelled HTTP method rather
        // than a mapping, and a repeated name keeps its last value.
        for (Parameter parameter : request.getResourceRef().getQueryAsForm()) {
            if (!"_method".equals(parameter.getName())) {
                mappings.put(parameter.getName(), parameter.getValue());
            }
        }
        return mappings;
    }

    /**
     * @return the plain form fields (a Map of names to values) at 0 and the other parts (a List of
     *         Kontent) at 1
     */
    public static Object[] getFieldsAndMultipartKontents(Representation entity) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        List<Kontent> kontents = new ArrayList<Kontent>();
        RestletFileUpload upload = new RestletFileUpload(new DiskFileItemFactory());
        for (FileItem item : upload.parseRepresentation(entity)) {
            String contentType = item.getContentType();
            // A form field counts as plain only when it has no content type or text/plain, so a
            // field part sent as text/xml without a file name still becomes a Kontent. Values are
            // read as UTF-8, and a repeated field name keeps its last value.
            if (item.isFormField() && (contentType == null || contentType.startsWith("text/plain"))) {
                fields.put(item.getFieldName(), item.getString("UTF-8"));
            } else {
                Kontent kontent = new Kontent();
                kontent.field = item.getFieldName();
                kontent.name = item.getName() != null ? item.getName() : item.getFieldName();
                kontent.contentType = contentType;
                // item.get() reads the whole part into memory before the item is deleted below.
                kontent.is = new ByteArrayInputStream(item.get());
                kontents.add(kontent);
            }
            // A part over the in-memory threshold sits in a temporary file until deleted.
            item.delete();
        }
        return new Object[] { fields, kontents };
    }

    public static boolean isXMLKontent(Kontent kontent) {
        // Parameters after the first semicolon are cut off and the type is lowercased before the
        // suffix test. Application/XHTML+XML; charset=UTF-8 becomes application/xhtml+xml and
        // matches, while text/plain; note=xml becomes text/plain and does not.
        return kontent.contentType != null
                && kontent.contentType.split(";")[0].trim().toLowerCase().endsWith("xml");
    }

    public static boolean isAttachmentKontent(Kontent kontent) {
        // Matches any field name that begins with attachment, such as attachment1 or attachment2.
        return kontent.field != null && kontent.field.startsWith("attachment");
    }

    public static boolean isSignatureKontent(Kontent kontent) {
        // A field such as signatureImage also begins with signature, so the content type alone
        // decides between this predicate and isSignatureImageKontent.
        return kontent.field != null && kontent.field.startsWith("signature") && isXMLKontent(kontent);
    }

    public static boolean isSignatureImageKontent(Kontent kontent) {
        // The image/ prefix test is case-sensitive, unlike the lowercased test in isXMLKontent.
        return kontent.field != null && kontent.field.startsWith("signature")
                && kontent.contentType != null && kontent.contentType.startsWith("image/");
    }

    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop ends when read returns -1 at end of stream. The stream is closed afterwards, so
        // the caller's stream is used up.
        for (int n; (n = is.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        is.close();
        return out.toByteArray();
    }

    /**
     * A date field's yyyy-MM-dd value is sent as MM/dd/yyyy; other values go unchanged.
     */
    public static String formatField(Field field, String value) throws ParseException {
        if ("date".equalsIgnoreCase(field.getType())) {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd");
            // Non-lenient parsing rejects out-of-range parts such as month 13 with ParseException,
            // instead of rolling them over into a later date.
            in.setLenient(false);
            // A value that does not parse passes ParseException on to the caller instead of being
            // sent unchanged.
            return new SimpleDateFormat("MM/dd/yyyy").format(in.parse(value));
        }
        return value;
    }

    private static boolean isMultipart(Representation entity) {
        // Only the main type is tested, so any multipart/ subtype counts; a null entity or a null
        // media type answers false.
        return entity != null && entity.getMediaType() != null
                && entity.getMediaType().getName().startsWith("multipart/");
    }

    private static String session(String sessionId) {
        return "<sessionId>" + escape(sessionId) + "</sessionId>";
    }

    private static String request(String command, String entity, String body) {
        // Only the entity and the values inside body are escaped. command is inserted as given and
        // comes only from the fixed names used in this class.
        return "<request command=\"" + command + "\"><entity>" + escape(entity) + "</entity>" + body + "</request>";
    }

    /** Sends a command and answers the reply, or throws the error that the server names. */
    private static Element call(String command, String entity, String body) throws Exception {
        Element response = parse(post(request(command, entity, body)));
        // The error element may sit at any depth of the reply; an empty one still counts as an
        // error, because only its absence gives null.
        String error = text(response, "error");
        if (error != null) {
            throw new IllegalStateException("PaperVision " + command + " failed: " + error);
        }
        return response;
    }

    private static String post(String xml) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The request bytes below are written as UTF-8, so this header names the same charset.
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        OutputStream os = connection.getOutputStream();
        os.write(xml.getBytes(StandardCharsets.UTF_8));
        os.close();
        // getInputStream throws IOException when the server answers with an error status, so such
        // a reply never reaches parse.
        return new String(toByteArray(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    private static Element parse(String xml) throws Exception {
        // Creates a new factory and builder on every call, and answers the root element of the
        // reply.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        // Answers the text of the first element with that tag at any depth, or null when there is
        // none; an empty element answers an empty string.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String escape(String s) {
        // & is replaced first, so the entities added by the later replacements are not escaped
        // again: a<b&c becomes a&lt;b&amp;c. A null string becomes empty.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
