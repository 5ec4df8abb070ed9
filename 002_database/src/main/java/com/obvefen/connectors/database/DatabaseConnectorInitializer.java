/*
 * Adds a default for the configuration location as a property source at the lowest precedence, and
 * only when no existing source defines the property, so any value given elsewhere is used instead.
 */
package com.obvefen.connectors.database;

import java.util.Collections;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Supplies the default configuration location, configuration.xml in the working folder, when
 * obvefen.connectors.database.configuration is not given.
 */
public class DatabaseConnectorInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	/**
	 * The property that names where the database configuration is read from.
	 */
	public static final String CONFIGURATION_PROPERTY = "obvefen.connectors.database.configuration";
	/**
	 * A file: location, so the path resolves against the process's working folder.
	 */
	public static final String DEFAULT_CONFIGURATION = "file:configuration.xml";

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		ConfigurableEnvironment env = applicationContext.getEnvironment();
		// containsProperty checks every registered property source, so a value from system
		// properties, the environment or the application properties leaves the default out.
		if (!env.containsProperty(CONFIGURATION_PROPERTY)) {
			env.getPropertySources().addLast(new MapPropertySource("dbconnectorDefaults",
					Collections.<String, Object>singletonMap(CONFIGURATION_PROPERTY, DEFAULT_CONFIGURATION)));
		}
	}
}
