/*
 * Holds the JDBC settings that a resource-def element gives for a query set and answers each one
 * through ConfigurationProperties, so a property keyed by the query set can replace the configured
 * value. The fields keep only what JAXB or a setter stored. Every getter needs both the injected
 * properties and the owning query set, and the pooled DataSource is built from these getters, so
 * an override takes effect without editing the XML.
 */
package com.obvefen.connectors.database.configuration;

import com.obvefen.connectors.database.configuration.xml.XmlSecretAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A pooled DataSource given by its JDBC settings. Each getter answers the value of the
 * configuration unless the properties override it (dbconnector.queryset@NAME.resource-def.url, ...).
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DataSourceDefinition {

	/**
	 * Must be injected before any getter is called, since each getter dereferences it.
	 */
	@Autowired
	private ConfigurationProperties properties;

	/**
	 * Its name keys the overriding properties; stays null when the parameterless constructor is
	 * used.
	 */
	private QuerySet querySet;

	private String url;
	private String driver;
	private String user;
	private String password;
	private String validationQuery;

	/* JAXB Parameterless Constructor */
	public DataSourceDefinition() {
	}

	public DataSourceDefinition(QuerySet querySet) {
		this.querySet = querySet;
	}

	@XmlElement
	public String getUrl() {
		return properties.getUrl(querySet, url);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@XmlElement
	public String getDriver() {
		return properties.getDriver(querySet, driver);
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	@XmlElement
	public String getUser() {
		return properties.getUser(querySet, user);
	}

	public void setUser(String user) {
		this.user = user;
	}

	@XmlElement
	@XmlJavaTypeAdapter(XmlSecretAdapter.class)
	public String getPassword() {
		return properties.getPassword(querySet, password);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@XmlElement
	public String getValidationQuery() {
		return properties.getValidationQuery(querySet, validationQuery);
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}
}
