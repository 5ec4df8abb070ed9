package com.obvefen.connectors.database;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.boot.web.servlet.ServletContextInitializer;

/**
 * Names the Restlet application to the ServerServlet, as the org.restlet.application context
 * parameter; this serves both the embedded container and a war deployment. Spring Boot starts it
 * as an initializer, since a listener that Boot registers may not set context parameters; a
 * container that has it from web.xml starts it as a listener.
 */
public class DatabaseConnectorContextListener implements ServletContextListener, ServletContextInitializer {

	@Override
	public void onStartup(ServletContext servletContext) {
		// The boolean result is not checked: when web.xml already sets this name, the container
		// keeps that value and answers false.
		servletContext.setInitParameter("org.restlet.application", DatabaseConnectorServlet.class.getName());
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		onStartup(event.getServletContext());
	}

	/**
	 * Nothing to undo; the parameter ends with the context.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}
}
