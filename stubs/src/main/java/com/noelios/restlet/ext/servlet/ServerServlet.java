/*
 * Stand-in for the Restlet 1.1 servlet extension, which no reachable registry serves: an
 * HttpServlet that creates the Restlet Application named by the "org.restlet.application" init or
 * context parameter and serves every request through it, with the engine's HTTP converter.
 */
package com.noelios.restlet.ext.servlet;

import com.noelios.restlet.http.HttpRequest;
import com.noelios.restlet.http.HttpResponse;
import com.noelios.restlet.http.HttpServerCall;
import com.noelios.restlet.http.HttpServerConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.data.Response;

@SuppressWarnings("serial")
public class ServerServlet extends HttpServlet {

    public static final String APPLICATION_PARAMETER = "org.restlet.application";

    private volatile Application application;
    private volatile HttpServerConverter converter;

    public Application createApplication(Context context) {
        String className = getInitParameter(APPLICATION_PARAMETER);
        if (className == null) {
            className = getServletContext().getInitParameter(APPLICATION_PARAMETER);
        }
        if (className == null) {
            throw new IllegalStateException("No " + APPLICATION_PARAMETER + " parameter given");
        }
        try {
            Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            return (Application) clazz.getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create the application " + className, e);
        }
    }

    private synchronized Application getApplication() throws ServletException {
        if (application == null) {
            Context context = new ServletContextAdapter(getServletContext());
            Application created = createApplication(context);
            try {
                created.start();
            } catch (Exception e) {
                throw new ServletException("Could not start the application", e);
            }
            converter = new HttpServerConverter(context);
            application = created;
        }
        return application;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Application app = getApplication();
        ServletCall call = new ServletCall(request, response);
        HttpRequest restletRequest = converter.toRequest(call);
        String root = request.getRequestURL().toString();
        root = root.substring(0, root.length() - request.getRequestURI().length())
                + request.getContextPath() + request.getServletPath();
        restletRequest.getResourceRef().setBaseRef(root);
        restletRequest.getAttributes().put("org.restlet.http.headers", call.getRequestHeaders());
        HttpResponse restletResponse = new HttpResponse(call, restletRequest);
        app.handle(restletRequest, restletResponse);
        converter.commit(restletResponse);
    }

    @Override
    public void destroy() {
        try {
            if (application != null) {
                application.stop();
            }
        } catch (Exception e) {
            log("Could not stop the application", e);
        }
        super.destroy();
    }

    /** One servlet exchange seen as a Restlet HTTP server call. */
    private static class ServletCall extends HttpServerCall {
        private final HttpServletRequest request;
        private final HttpServletResponse response;

        ServletCall(HttpServletRequest request, HttpServletResponse response) {
            super(request.getLocalAddr(), request.getLocalPort());
            this.request = request;
            this.response = response;
            setMethod(request.getMethod());
            String query = request.getQueryString();
            setRequestUri(request.getRequestURI() + (query == null ? "" : "?" + query));
            setProtocol(request.isSecure() ? Protocol.HTTPS : Protocol.HTTP);
            setHostDomain(request.getServerName());
            setHostPort(request.getServerPort());
            setClientAddress(request.getRemoteAddr());
            setClientPort(request.getRemotePort());
            setConfidential(request.isSecure());
            for (String name : Collections.list(request.getHeaderNames())) {
                for (String value : Collections.list(request.getHeaders(name))) {
                    getRequestHeaders().add(new Parameter(name, value));
                }
            }
        }

        @Override
        public InputStream getRequestEntityStream(long size) {
            try {
                return request.getInputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ReadableByteChannel getRequestEntityChannel(long size) {
            return null;
        }

        @Override
        public InputStream getRequestHeadStream() {
            return null;
        }

        @Override
        public ReadableByteChannel getRequestHeadChannel() {
            return null;
        }

        @Override
        public OutputStream getResponseEntityStream() {
            try {
                return response.getOutputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public WritableByteChannel getResponseEntityChannel() {
            return null;
        }

        @Override
        public void writeResponseHead(Response restletResponse) throws IOException {
            response.setStatus(getStatusCode());
            for (Parameter header : getResponseHeaders()) {
                response.addHeader(header.getName(), header.getValue());
            }
        }
    }
}
