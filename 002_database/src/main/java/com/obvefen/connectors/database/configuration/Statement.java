/*
 * Holds one SQL operation, either bound from XML or built from a template. The template
 * constructor passes the template to Utilities.processParameters, which returns the SQL text and
 * fills a parameter list that is then exposed read-only. The no-argument constructor skips that
 * step and leaves the fields to JAXB field binding.
 */
package com.obvefen.connectors.database.configuration;

import com.obvefen.connectors.database.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.util.StringUtils;

@XmlRootElement(name = "operation")
@XmlAccessorType(XmlAccessType.NONE)
public class Statement {

	@XmlElement
	private String template;

	@XmlElement
	private String sql;

	@XmlElementWrapper(name = "parameters")
	@XmlElement(name = "parameter")
	private List<SqlParameter> parameters = new ArrayList<>();
	
	/* JAXB Parameter-less constructor */
	public Statement () {
	}
	
	/* Constructor from a SQL template */
	public Statement(String template) {
		this.template = template;
		// Must follow the assignment, because generateSql reads this.template.
		generateSql();
	}

	/* Bean Methods */
	public String getTemplate() {
		return template;
	}
	
	/* Read-only Bean Methods */
	public String getSql() {
		return sql;
	}
	public List<SqlParameter> getParameters() {
		return parameters;
	}

	/* Concrete Methods */
	/* Parse the template, build the list of Parameters, and generate the SQL statement. */
	private void generateSql() {
		sql = null;
		final ArrayList<SqlParameter> params = new ArrayList<>();
		// A null, empty or whitespace-only template fails hasText, so sql stays null and
		// parameters becomes an empty list.
		if (StringUtils.hasText(this.template)) {
			sql = Utilities.processParameters(this.template, params);
		}
		// Replaces any earlier list, and callers of getParameters get a view that rejects
		// modification.
		parameters = Collections.unmodifiableList(params);
	}
}
