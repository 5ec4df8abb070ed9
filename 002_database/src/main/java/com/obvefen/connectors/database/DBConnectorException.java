/*
 * SQLException that carries a Restlet Status, so AbstractResource can copy both the status and the
 * message onto the response.
 */
package com.obvefen.connectors.database;

import java.sql.SQLException;

import org.restlet.data.Status;

/**
 * Wrap SQLException and add Status.
 */
@SuppressWarnings("serial")
public class DBConnectorException extends SQLException {
	private Status status;
    
	public DBConnectorException(Status status, String msg) {
		super(msg);
		this.status = status;
	}

	public DBConnectorException(Status status, String msg, Throwable t) {
		super(msg, t);
		this.status = status;
	}

	public Status getStatus() {
		return this.status;
	}
}
