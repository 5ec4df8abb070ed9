package com.obvefen.connectors.database.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A JNDI DataSource of the container, as a resource-ref of a web.xml names it.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DataSourceReference {

	/**
	 * The fields carry the annotations, so JAXB fills them directly and not through the setters.
	 */
	@XmlElement
	private String description;
	@XmlElement(name = "res-ref-name")
	private String name;
	@XmlElement(name = "res-type")
	private String type;
	@XmlElement(name = "res-auth")
	private String auth;

	/* JAXB Parameterless Constructor */
	public DataSourceReference() {
	}

	/**
	 * The parser hands in the enclosing query set, which a reference does not need.
	 */
	public DataSourceReference(QuerySet querySet) {
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Looked up under java:comp/env by QuerySet.createDataSource, unless the properties give
	 * another name.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}
}
