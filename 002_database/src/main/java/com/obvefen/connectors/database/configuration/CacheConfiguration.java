/*
 * Holds the idle timeout read from a retrieve operation's cache element, together with a back
 * reference to that operation. The digester builds it through the parent constructor and fills the
 * timeout from the element text through setTimeToIdle.
 */
package com.obvefen.connectors.database.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.springframework.beans.factory.annotation.Autowired;

@XmlAccessorType(XmlAccessType.NONE)
public class CacheConfiguration {
	@XmlAttribute
	private int timeToIdle;
	/**
	 * Kept out of XML binding, which also stops the child-to-parent reference from looping during
	 * marshalling.
	 */
	@XmlTransient
	private RetrieveOperation operation;
	
	public CacheConfiguration() {
	}

	@Autowired
	public CacheConfiguration(RetrieveOperation parent) {
		this.operation = parent;
	}

	protected RetrieveOperation getOperation() {
		return operation;
	}

	public void setTimeToIdle(String timeToIdleStr) {
		// Trims first, so " 300 " parses as 300. Non-numeric text throws NumberFormatException,
		// and null throws NullPointerException.
		this.timeToIdle = Integer.valueOf(timeToIdleStr.trim());
	}

	public int getTimeToIdle() {
		return timeToIdle;
	}

	@Override
	public String toString() {
		return "CacheConfiguration [timeToIdle=" + timeToIdle + "]";
	}
	
}
