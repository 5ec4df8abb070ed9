/*
 * Stand-in for a PaperVision document server, which can't be had here. It answers the four calls
 * the connector makes (login, system access, attach a new document, logout) as XML over HTTP:
 * credentials and projects come from an XML data file, and each filed document is decoded and
 * written, with its index names and values, into a folder.
 *
 * Start: java -cp stubs/target/stubs-1.0.0.jar com.obvefen.stubs.papervision.PaperVisionServer PORT DATA_FILE FOLDER
 */
package com.obvefen.stubs.papervision;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaperVisionServer {

    private final Document data;
    private final File folder;
    private final HttpServer server;
    /** Open sessions: session id to entity name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final AtomicLong documentIds = new AtomicLong();

    public PaperVisionServer(int port, File dataFile, File folder) throws Exception {
        this.data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        PaperVisionServer server = new PaperVisionServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        server.start();
        System.out.println("PaperVision stand-in listening on http://localhost:" + server.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            answer = "<response>" + answer(request) + "</response>";
        } catch (Exception e) {
            answer = "<response><error>" + escape(String.valueOf(e.getMessage())) + "</error></response>";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String answer(Element request) throws Exception {
        String command = request.getAttribute("command");
        Element entity = findEntity(text(request, "entity"));
        if ("login".equals(command)) {
            for (Element user : children(entity, "user")) {
                if (user.getAttribute("name").equals(text(request, "username"))
                        && user.getAttribute("password").equals(text(request, "password"))) {
                    String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                    sessions.put(sessionId, entity.getAttribute("name"));
                    return "<sessionId>" + sessionId + "</sessionId>";
                }
            }
            throw new IllegalArgumentException("Invalid user name or password");
        }
        String sessionId = text(request, "sessionId");
        if (!entity.getAttribute("name").equals(sessions.get(sessionId))) {
            throw new IllegalArgumentException("Invalid or expired session: " + sessionId);
        }
        if ("systemAccess".equals(command)) {
            StringBuilder projects = new StringBuilder();
            for (Element project : children(entity, "project")) {
                projects.append(toXml(project));
            }
            return projects.toString();
        } else if ("attach".equals(command)) {
            return "<documentId>" + attach(entity, request) + "</documentId>";
        } else if ("logout".equals(command)) {
            sessions.remove(sessionId);
            return "<loggedOut/>";
        }
        throw new IllegalArgumentException("Unknown command: " + command);
    }

    private long attach(Element entity, Element request) throws IOException {
        String projectId = text(request, "projectId");
        boolean known = false;
        for (Element project : children(entity, "project")) {
            known |= project.getAttribute("id").equals(projectId);
        }
        if (!known) {
            throw new IllegalArgumentException("Unknown project: " + projectId);
        }
        long documentId = documentIds.incrementAndGet();
        File projectFolder = new File(new File(folder, entity.getAttribute("name")), projectId);
        projectFolder.mkdirs();
        String name = documentId + "-" + new File(text(request, "fileName")).getName();
        Files.write(new File(projectFolder, name).toPath(), Base64.getMimeDecoder().decode(text(request, "content")));
        StringBuilder index = new StringBuilder();
        for (Element field : children(request, "index")) {
            index.append(field.getAttribute("name")).append('=').append(field.getTextContent()).append('\n');
        }
        Files.write(new File(projectFolder, name + ".index").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
        return documentId;
    }

    private Element findEntity(String name) {
        for (Element entity : children(data.getDocumentElement(), "entity")) {
            if (entity.getAttribute("name").equals(name)) {
                return entity;
            }
        }
        throw new IllegalArgumentException("Unknown entity: " + name);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals(name)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static String text(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent();
    }

    private static String toXml(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
