package com.obvefen.connectors.database.configuration;

import com.obvefen.connectors.database.util.Utilities;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One statement of a query: create, retrieve, update or delete.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Operation {

	/**
	 * Set only by the constructor taking a query; getId needs it.
	 */
	private Query query;

	@XmlElement
	private Statement statement;

	/* JAXB Parameterless Constructor */
	protected Operation() {
	}

	protected Operation(Query query) {
		this.query = query;
	}

	public abstract String getName();

	public String getId() {
		return Utilities.name(query.getQuerySet(), query, this);
	}

	/**
	 * The statement template, as the element text of the configuration gives it.
	 */
	public void setStatement(String template) {
		this.statement = new Statement(template);
	}

	public Statement getStatement() {
		return statement;
	}

	/**
	 * True only when there is a statement that yields SQL.
	 */
	public boolean hasStatement() {
		return statement != null && statement.getSql() != null;
	}

	public String getSql() {
		return statement == null ? null : statement.getSql();
	}

	/**
	 * Gives an empty list, never null, when there is no statement.
	 */
	public List<SqlParameter> getParameters() {
		return statement == null ? Collections.<SqlParameter>emptyList() : statement.getParameters();
	}
}
