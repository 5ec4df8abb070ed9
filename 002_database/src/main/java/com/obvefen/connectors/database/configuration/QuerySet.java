package com.obvefen.connectors.database.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.lookup.JndiDataSourceLookup;

/**
 * A named set of queries on one data source.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class QuerySet {

	private static final Logger LOGGER = LoggerFactory.getLogger(QuerySet.class);

	/** The query set that the current thread works on. */
	private static final ThreadLocal<QuerySet> CURRENT = new ThreadLocal<>();

	@Autowired
	private ConfigurationProperties properties;

	private Configuration configuration;

	private String name;
	/**
	 * Null means the attribute was absent, so the getters fall back.
	 */
	private Boolean enabled;
	private Boolean emitNullColumns;
	private Boolean rollbackOnly;

	@XmlElement(name = "resource-ref")
	private DataSourceReference dataSourceReference;
	@XmlElement(name = "resource-def")
	private DataSourceDefinition dataSourceDefinition;
	@XmlElement(name = "query")
	private final List<Query> queries = new ArrayList<>();

	/* JAXB Parameterless Constructor */
	public QuerySet() {
	}

	/**
	 * Only instances built with a configuration can answer isEmitNullColumns and isRollbackOnly.
	 */
	public QuerySet(Configuration configuration) {
		this.configuration = configuration;
	}

	public static void setCurrent(QuerySet querySet) {
		CURRENT.set(querySet);
	}

	public static void unsetCurrent() {
		// remove() drops the entry instead of holding a null.
		CURRENT.remove();
	}

	public static QuerySet getCurrent() {
		return CURRENT.get();
	}

	/**
	 * Called once the configuration parser has read the whole element.
	 */
	public void init() {
		LOGGER.debug("QuerySet {} read with {} queries", name, queries.size());
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public String getId() {
		return name;
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The attribute, overridable through the properties, falling back to dbconnector.enabled.
	 */
	@XmlAttribute
	public boolean isEnabled() {
		// Order: property of the query set, then the attribute, then dbconnector.enabled. With
		// nothing configured anywhere the set is enabled.
		return properties.isEnabled(this, enabled != null ? enabled : properties.isEnabled(true));
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The attribute, overridable through the properties, falling back to the configuration's value.
	 */
	@XmlAttribute
	public boolean isEmitNullColumns() {
		return properties.isEmitNullColumns(this, emitNullColumns != null ? emitNullColumns : configuration.isEmitNullColumns());
	}

	public void setEmitNullColumns(boolean emitNullColumns) {
		this.emitNullColumns = emitNullColumns;
	}

	/**
	 * The attribute, overridable through the properties, falling back to the configuration's value.
	 */
	@XmlAttribute
	public boolean isRollbackOnly() {
		return properties.getProperty(this, "rollbackOnly", Boolean.class, rollbackOnly != null ? rollbackOnly : configuration.isRollbackOnly());
	}

	public void setRollbackOnly(boolean rollbackOnly) {
		this.rollbackOnly = rollbackOnly;
	}

	public DataSourceReference getDataSourceReference() {
		return dataSourceReference;
	}

	public void setDataSourceReference(DataSourceReference dataSourceReference) {
		this.dataSourceReference = dataSourceReference;
	}

	public DataSourceDefinition getDataSourceDefinition() {
		return dataSourceDefinition;
	}

	public void setDataSourceDefinition(DataSourceDefinition dataSourceDefinition) {
		this.dataSourceDefinition = dataSourceDefinition;
	}

	public void addQuery(Query query) {
		queries.add(query);
	}

	public List<Query> getQueries() {
		return queries;
	}

	/**
	 * The first query with this name, or null; a disabled query is never run, so it is not given.
	 */
	public Query getQuery(String name) {
		// Only the first query with the name is looked at. When it is disabled, the answer is null
		// even if a later query has the same name.
		return queries.stream().filter(q -> q.getName().equals(name)).findFirst().filter(Query::isEnabled).orElse(null);
	}

	/**
	 * A resource-ref gives the JNDI DataSource java:comp/env/NAME; a resource-def a pooled
	 * DataSource of its settings; null when there is neither.
	 */
	public DataSource createDataSource() {
		// A JNDI name from the properties counts even without a resource-ref, and always wins over
		// a resource-def.
		String jndiName = properties.getJndiName(this, dataSourceReference == null ? null : dataSourceReference.getName());
		if (jndiName != null) {
			return new JndiDataSourceLookup().getDataSource("java:comp/env/" + jndiName);
		}
		if (dataSourceDefinition == null) {
			return null;
		}
		// Each call builds a new pool.
		org.apache.tomcat.jdbc.pool.DataSource pool = new org.apache.tomcat.jdbc.pool.DataSource();
		// The query set name identifies the pool.
		pool.setName(name);
		pool.setUrl(dataSourceDefinition.getUrl());
		pool.setDriverClassName(dataSourceDefinition.getDriver());
		// the pool refuses a null user or password: a database without login gets neither
		if (dataSourceDefinition.getUser() != null) {
			pool.setUsername(dataSourceDefinition.getUser());
		}
		if (dataSourceDefinition.getPassword() != null) {
			pool.setPassword(dataSourceDefinition.getPassword());
		}
		// The validation query may be null.
		pool.setValidationQuery(dataSourceDefinition.getValidationQuery());
		return pool;
	}

	@Override
	public String toString() {
		return "QuerySet [name=" + name + ", queries=" + queries + "]";
	}
}
