/*
 * A query's retrieve statement, named by the constant "Retrieve". Beyond the base statement it
 * reads an optional cache element, which decides whether its results are cached.
 */
package com.obvefen.connectors.database.configuration;

import javax.xml.bind.annotation.XmlElement;

public final class RetrieveOperation extends Operation {

	/**
	 * Null when the configuration gives no cache element.
	 */
	@XmlElement
	private CacheConfiguration cache;

	/* JAXB Parameterless Constructor */
	public RetrieveOperation() {
	}

	public RetrieveOperation(Query parent) {
		super(parent);
	}

	@Override
	public final String getName() {
		return "Retrieve";
	}

	/**
	 * The results are cached when this is set.
	 */
	public CacheConfiguration getCache() {
		return cache;
	}

	public void setCache(CacheConfiguration cache) {
		this.cache = cache;
	}

	@Override
	public String toString() {
		return "RetrieveOperation [statement=" + getStatement() + ", cache=" + cache + "]";
	}
}
