/*
 * Starts a PaperVisionServer and a Jetty server on free ports, with the connector application
 * mounted through ServerServlet and its context parameters pointing at that PaperVisionServer. The
 * tests then drive the webapp only over HTTP through call and multipart. They check the answers
 * and the files that PaperVisionServer writes under the temporary folder. The servers, the folder
 * and the base address are static and shared by every test, so filed documents add up across
 * tests.
 */
package com.obvefen.connectors.papervision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.noelios.restlet.ext.servlet.ServerServlet;
import com.obvefen.papervision.util.PaperVisionUtil;
import com.obvefen.stubs.papervision.PaperVisionServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The webapp as web.xml joins it, in an embedded servlet container, against the PaperVision
 * stand-in on a free port.
 */
public class PVEConnectorServletTest {

    /**
     * The password value is left empty so each test appends the one it needs, secret or wrong.
     */
    private static final String CREDENTIALS = "obvefen.pve.entity=DEMO&obvefen.pve.username=admin&obvefen.pve.password=";
    private static PaperVisionServer paperVision;
    private static Server jetty;
    private static File folder;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        folder = Files.createTempDirectory("pve").toFile();
        // The data file is resolved against the working folder. Filed documents land under the
        // temporary folder, one subfolder per entity and project.
        paperVision = new PaperVisionServer(0, new File("../stubs/papervision-data.xml"), folder);
        paperVision.start();
        jetty = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.setInitParameter("obvefen.pve.server", "http://localhost:" + paperVision.getPort() + "/");
        // Form XML and signature XML parts are dropped while signature images are kept; the file
        // list asserted in postFilesKeptAttachmentsWithMappedIndexValues depends on these three
        // values.
        context.setInitParameter("obvefen.pve.kill.xml", "true");
        context.setInitParameter("obvefen.pve.kill.signature.xml", "true");
        context.setInitParameter("obvefen.pve.kill.signature.image", "false");
        ServletHolder holder = context.addServlet(ServerServlet.class, "/*");
        holder.setInitParameter("org.restlet.application", PVEConnectorServlet.class.getName());
        jetty.setHandler(context);
        jetty.start();
        // Port 0 lets Jetty bind any free port, so the real port is read back only after start.
        base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        paperVision.stop();
    }

    @Test
    public void testPageLogsInAndShowsSystemAccess() throws IOException {
        String page = call("GET", "/test?e=DEMO&u=admin&p=secret", null, null);
        // The system access reply shows up in the page with its markup escaped, which is why the
        // quotes appear as &quot;.
        assertTrue(page, page.contains("Load System Access XML"));
        assertTrue(page, page.contains("name=&quot;Applications&quot;"));
        // A NULL cell would mean the login was refused.
        assertFalse(page, page.contains("<td>NULL</td>"));
    }

    @Test
    public void testPageShowsRefusedLoginAndMissingParameter() throws IOException {
        // A wrong password yields the NULL session marker and no system access section; a missing
        // p parameter yields the missing-parameter message and a null cell.
        String refused = call("GET", "/test?e=DEMO&u=admin&p=wrong", null, null);
        assertTrue(refused, refused.contains("<td>NULL</td>"));
        assertFalse(refused, refused.contains("Load System Access XML"));
        String missing = call("GET", "/test?e=DEMO&u=admin", null, null);
        assertTrue(missing, missing.contains("missing parameter") && missing.contains("<td>null</td>"));
    }

    @Test
    public void listAnswersProjectsOrError() throws IOException {
        String form = "application/x-www-form-urlencoded";
        // The list answer must match this exact JSON text: one object per project, with its field
        // names and its id as key.
        assertEquals("[{\"name\":\"Applications\",\"fields\":[\"APPLICANT\",\"SUBMITTED\"],\"key\":1},"
                + "{\"name\":\"Contracts\",\"fields\":[\"CONTRACT_NO\"],\"key\":2}]",
                call("POST", "/list", form, CREDENTIALS + "secret"));
        assertTrue(call("POST", "/list", form, CREDENTIALS + "wrong").startsWith("{\"error\":"));
    }

    @Test
    public void postFilesKeptAttachmentsWithMappedIndexValues() throws IOException {
        // name and date have no file name or type, so they arrive as plain fields and fill
        // APPLICANT and SUBMITTED through the query mapping. formdata is dropped by kill.xml and
        // the signature XML by kill.signature.xml, while the image and the attachment are filed.
        // _method=POST is left out of the mappings.
        String answer = multipart("/pid/1?APPLICANT=name&SUBMITTED=date&_method=POST",
                "name", null, null, "Jane Doe", "date", null, null, "2024-03-05",
                "formdata", null, "text/xml", "<form/>",
                "signature", "sig.xml", "text/xml", "<signature/>",
                "signatureImage", "sig.png", "image/png", "PNG",
                "attachment1", "doc.pdf", "application/pdf", "PDF content");
        // An empty answer means every part was filed without error.
        assertEquals("", answer);
        File project = new File(folder, "DEMO/1");
        String[] filed = project.list();
        Arrays.sort(filed);
        // Only the signature image and the attachment are filed, each with a matching .index file,
        // under names numbered 1 and 2.
        assertEquals("[1-sig.png, 1-sig.png.index, 2-doc.pdf, 2-doc.pdf.index]", Arrays.toString(filed));
        assertEquals("PDF content", read(new File(project, "2-doc.pdf")));
        // The date part comes in as yyyy-MM-dd and is filed as MM/dd/yyyy by formatField, because
        // SUBMITTED is a date field.
        assertEquals("APPLICANT=Jane Doe\nSUBMITTED=03/05/2024\n", read(new File(project, "2-doc.pdf.index")));
    }

    @Test
    public void postToUnknownProjectFilesNothing() throws IOException {
        // Files.walk counts every path under the folder, folders included, so any new file or
        // folder would change this number.
        long filed = countFiled();
        String answer = multipart("/pid/99", "attachment1", "doc.pdf", "application/pdf", "PDF");
        // The error answer must name the unknown project id, and nothing may be filed.
        assertTrue(answer, answer.startsWith("Error: ") && answer.contains("99"));
        assertEquals(filed, countFiled());
    }

    @Test
    public void partRulesTellFormXmlAttachmentsAndSignatures() {
        // The content type test ignores letter case and any parameters, so only the main type
        // decides.
        assertTrue(PaperVisionUtil.isXMLKontent(kontent("formdata", "Application/XHTML+XML; charset=UTF-8")));
        assertFalse(PaperVisionUtil.isXMLKontent(kontent("formdata", "text/plain; note=xml")));
        assertTrue(PaperVisionUtil.isAttachmentKontent(kontent("attachment2", "text/xml")));
        assertFalse(PaperVisionUtil.isAttachmentKontent(kontent("formdata", "text/xml")));
        assertTrue(PaperVisionUtil.isSignatureKontent(kontent("signature", "text/xml")));
        assertFalse(PaperVisionUtil.isSignatureKontent(kontent("signature", "image/png")));
        assertFalse(PaperVisionUtil.isSignatureKontent(kontent("formdata", "text/xml")));
        assertTrue(PaperVisionUtil.isSignatureImageKontent(kontent("signatureImage", "image/png")));
        assertFalse(PaperVisionUtil.isSignatureImageKontent(kontent("signature", "text/xml")));
        assertFalse(PaperVisionUtil.isSignatureImageKontent(kontent("attachment1", "image/png")));
    }

    /**
     * Sets only field and contentType, which is all the part predicates read.
     */
    private static PaperVisionUtil.Kontent kontent(String field, String contentType) {
        PaperVisionUtil.Kontent kontent = new PaperVisionUtil.Kontent();
        kontent.field = field;
        kontent.contentType = contentType;
        return kontent;
    }

    @Test
    public void getAndMethodTunnelAnswerEcho() throws IOException {
        String echo = "Your PVE Add Document test request was successfully handled.";
        // A plain GET and a POST tunnelled to GET through _method must give the same echo, and the
        // POST body is ignored.
        assertEquals(echo, call("GET", "/pid/1", null, null));
        assertEquals(echo, call("POST", "/pid/1?_method=GET", "text/plain", "ignored"));
    }

    /** Posts the credentials and the given parts, four strings each: name, file name, type, content. */
    private static String multipart(String path, String... parts) throws IOException {
        // The credentials use the same four-string layout as the parts, with null file name and
        // type so that they arrive as plain form fields.
        String[] credentials = { "obvefen.pve.entity", null, null, "DEMO", "obvefen.pve.username", null, null, "admin",
                "obvefen.pve.password", null, null, "secret" };
        StringBuilder body = new StringBuilder();
        for (String[] list : new String[][] { credentials, parts }) {
            for (int i = 0; i < list.length; i += 4) {
                // Each part is a boundary line, a Content-Disposition header with an optional file
                // name, an optional Content-Type, a blank line, the content and a CRLF; a closing
                // boundary ending in -- follows the last part.
                body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(list[i]).append('"');
                if (list[i + 1] != null) {
                    body.append("; filename=\"").append(list[i + 1]).append('"');
                }
                if (list[i + 2] != null) {
                    body.append("\r\nContent-Type: ").append(list[i + 2]);
                }
                body.append("\r\n\r\n").append(list[i + 3]).append("\r\n");
            }
        }
        return call("POST", path, "multipart/form-data; boundary=XyZ", body.append("--XyZ--\r\n").toString());
    }

    private static String call(String method, String path, String contentType, String body) throws IOException {
        // getInputStream throws IOException on an error status, so a 4xx or 5xx answer fails the
        // test instead of being read.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return read(connection.getInputStream());
    }

    private static long countFiled() throws IOException {
        // The stream is closed by try-with-resources; the count includes the folder itself.
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.count();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        is.transferTo(out);
        return out.toString("UTF-8");
    }
}
