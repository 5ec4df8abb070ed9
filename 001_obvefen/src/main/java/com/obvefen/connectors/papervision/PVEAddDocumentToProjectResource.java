/*
 * Handles a POST for the project in the URL. It logs in to the entity named in the form, finds the
 * project among those the session can reach, and attaches each uploaded part to it as a new
 * document. Values for the project's index fields come from the form through the field mappings,
 * and every document gets the same values. The session is logged out on success and closed in the
 * error path, while GET only returns a fixed text.
 */
package com.obvefen.connectors.papervision;

import com.obvefen.papervision.entities.Field;
import com.obvefen.papervision.entities.Project;
import com.obvefen.papervision.entities.ProjectList;
import com.obvefen.papervision.util.PaperVisionUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class PVEAddDocumentToProjectResource extends Resource {
    
    /**
     * Project id from the URL path. It is used both to find the project and as the target of every
     * attachment.
     */
    private String pid;
    
    public PVEAddDocumentToProjectResource(Context context, Request request, Response response)
           throws URIException {
        super(context, request, response);
        // The projid attribute is filled by the /pid/{projid} route and is URI-decoded before the
        // check.
        pid = URIUtil.decode((String) request.getAttributes().get("projid"));
        PaperVisionUtil.checkParam(pid, "Project Id");
        getVariants().add(new Variant(MediaType.TEXT_PLAIN));
    }


    @Override
    public Representation getRepresentation(Variant variant) {
        return new StringRepresentation("Your PVE Add Document test request was successfully handled.");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void post(Representation entity) {         
        String entity_name = null;
        String sessionId = null;
        try {
            // Both helpers read the same entity. The second returns an array with the form field
            // map in slot 0 and the uploaded parts in slot 1, and the mappings turn a project
            // field name into a form key.
            Map<String, String> mappings = PaperVisionUtil.getFieldMappings(getRequest(), entity);
            Object[] fieldsAndMultipartKontents = PaperVisionUtil.getFieldsAndMultipartKontents(entity);
            Map<String, String> fields = (Map<String, String>)fieldsAndMultipartKontents[0];
            List<PaperVisionUtil.Kontent> kontents = (List<PaperVisionUtil.Kontent>)fieldsAndMultipartKontents[1];
            entity_name = fields.get("obvefen.pve.entity");
            String username = fields.get("obvefen.pve.username");
            String password = fields.get("obvefen.pve.password");
            // Username and password are URL-decoded as UTF-8 before login, so a form value a%40b
            // logs in as a@b.
            sessionId = PaperVisionUtil.login(entity_name, URLDecoder.decode(username, "utf-8"), URLDecoder.decode(password, "utf-8"));
            ProjectList sysacc = PaperVisionUtil.loadSystemAccess(entity_name, sessionId);
            // findById parses pid as a long, so a non-numeric id throws and ends in the catch, as
            // a missing project does.
            Project project = sysacc.findById(pid);
            if(project == null) {
                 throw new IllegalStateException("Project with id: " + pid + " was not found."); 
            }            
            // names and values are parallel lists, and a field whose mapped form value is missing
            // or empty is left out of both.
            List<String> names = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            for(Field field: project.getFields()) {
                String fieldName = field.getName();
                String fieldValue = fields.get(mappings.get(fieldName));
                if(fieldValue != null && fieldValue.length() > 0) {
                    names.add(fieldName);
                    values.add(PaperVisionUtil.formatField(field, fieldValue));
                }
            }
            for(PaperVisionUtil.Kontent kontent: kontents) {
                // Each switch skips parts only while its flag is set, and XML parts are kept if
                // they are attachments.
                if(PaperVisionUtil.KILL_XML && PaperVisionUtil.isXMLKontent(kontent) && !PaperVisionUtil.isAttachmentKontent(kontent)) {
                    continue;
                }
                if(PaperVisionUtil.KILL_SIGNATURE_XML && PaperVisionUtil.isSignatureKontent(kontent)) {
                    continue;
                }
                if(PaperVisionUtil.KILL_SIGNATURE_IMAGE && PaperVisionUtil.isSignatureImageKontent(kontent)) {
                    continue;
                }
                byte[] content = PaperVisionUtil.toByteArray(kontent.is);
                String filename = kontent.name;
                // Keep only alphanumerics and dots in the file name
                filename = filename.replaceAll("[^\\p{Alnum}.]","");
                // After the cleanup above, a part named my file (1).pdf is sent as myfile1.pdf
                // with Base64-encoded content.
                PaperVisionUtil.attachNewDocToProject(entity_name, sessionId, pid, names, values, filename, Base64.encodeBase64(content));
            }
            // Logout runs only after every part is attached.
            PaperVisionUtil.logout(entity_name, sessionId);
        } catch (Exception e) {
            getResponse().setEntity("Error: " + e, MediaType.TEXT_PLAIN);
            getContext().getLogger().severe("Unable to process template. Got exception: " + e);
            e.printStackTrace();
            // A session that the failure left open is closed too.
            PaperVisionUtil.closeSession(entity_name, sessionId);
        }
    }


    @Override
    public boolean allowPost() {
        return true;
    }
}
