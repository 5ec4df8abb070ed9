/*
 * Stand-in for the Restlet 1.1 servlet extension, which no reachable registry serves: a Restlet
 * Context that hands back the servlet context it runs in.
 */
package com.noelios.restlet.ext.servlet;

import javax.servlet.ServletContext;

import org.restlet.Context;

public class ServletContextAdapter extends Context {

    private final ServletContext servletContext;

    public ServletContextAdapter(ServletContext servletContext) {
        super("org.restlet." + servletContext.getServletContextName());
        this.servletContext = servletContext;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }
}
