/*
 * Stand-in for the Restlet 1.1 fileupload extension, which no reachable registry serves:
 * commons-fileupload's multipart parser over a Restlet Representation.
 */
package org.restlet.ext.fileupload;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.restlet.resource.Representation;

public class RestletFileUpload extends FileUpload {

    public RestletFileUpload(FileItemFactory fileItemFactory) {
        super(fileItemFactory);
    }

    public List<FileItem> parseRepresentation(final Representation representation) throws FileUploadException {
        return parseRequest(new RequestContext() {
            public String getCharacterEncoding() {
                return representation.getCharacterSet() == null ? null : representation.getCharacterSet().getName();
            }

            public String getContentType() {
                return representation.getMediaType().toString();
            }

            public int getContentLength() {
                return (int) representation.getSize();
            }

            public InputStream getInputStream() throws IOException {
                return representation.getStream();
            }
        });
    }
}
