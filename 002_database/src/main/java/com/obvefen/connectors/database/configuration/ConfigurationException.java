package com.obvefen.connectors.database.configuration;

/**
 * A configuration that can't be read or used.
 */
@SuppressWarnings("serial")
public class ConfigurationException extends Exception {

	public ConfigurationException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public ConfigurationException(String msg, Throwable t) {
		super(msg, t);
	}
}
