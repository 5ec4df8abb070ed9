/*
 * Models a named query of a query set as JAXB reads it: a name, two flags, a key and up to four
 * operations, each element mapped to its own field. The flags are stored as Boolean so that an
 * absent attribute stays null. Their getters then choose a default or the query set's value and
 * let ConfigurationProperties override the result. The query set given to the constructor is
 * needed by getId and by both flag getters, and the injected properties by both flag getters.
 */
package com.obvefen.connectors.database.configuration;

import com.obvefen.connectors.database.configuration.xml.XmlSecretAdapter;
import com.obvefen.connectors.database.util.Utilities;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A named query of a query set, with up to one statement per operation.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Query {

	/**
	 * Must be injected before isEnabled or isEmitNullColumns is called, since both dereference it.
	 */
	@Autowired
	private ConfigurationProperties properties;

	private QuerySet querySet;

	private String name;
	/**
	 * Null means the attribute was absent, which isEnabled turns into true.
	 */
	private Boolean enabled;
	/**
	 * Null means absent, so isEmitNullColumns inherits the query set's value instead of reading
	 * false.
	 */
	private Boolean emitNullColumns;
	private String queryKey;

	@XmlElement(name = "create")
	private CreateOperation createOperation;
	@XmlElement(name = "retrieve")
	private RetrieveOperation retrieveOperation;
	@XmlElement(name = "update")
	private UpdateOperation updateOperation;
	@XmlElement(name = "delete")
	private DeleteOperation deleteOperation;

	/* JAXB Parameterless Constructor */
	public Query() {
	}

	public Query(QuerySet querySet) {
		this.querySet = querySet;
	}

	public QuerySet getQuerySet() {
		return querySet;
	}

	public String getId() {
		return Utilities.name(querySet, this);
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The attribute, overridable through the properties; true when neither is given.
	 */
	@XmlAttribute
	public boolean isEnabled() {
		// Example: with no enabled attribute and no property, the default handed in is true, so
		// the query is enabled; an attribute of false hands in false, and a property can still
		// turn it back on.
		return properties.getProperty(querySet, this, "enabled", Boolean.class, enabled != null ? enabled : true);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The attribute, overridable through the properties, falling back to the query set's value.
	 */
	@XmlAttribute
	public boolean isEmitNullColumns() {
		// The ternary calls querySet.isEmitNullColumns only when the attribute is absent, and the
		// query set in turn falls back to the configuration, so the value cascades configuration,
		// then query set, then query, then properties.
		return properties.getProperty(querySet, this, "emitNullColumns", Boolean.class,
				emitNullColumns != null ? emitNullColumns : querySet.isEmitNullColumns());
	}

	public void setEmitNullColumns(boolean emitNullColumns) {
		this.emitNullColumns = emitNullColumns;
	}

	/**
	 * The key a request must give as ?queryKey= to run this query, or null.
	 */
	@XmlAttribute
	@XmlJavaTypeAdapter(XmlSecretAdapter.class)
	public String getQueryKey() {
		return queryKey;
	}

	public void setQueryKey(String queryKey) {
		this.queryKey = queryKey;
	}

	public CreateOperation getCreateOperation() {
		return createOperation;
	}

	public void setCreateOperation(CreateOperation createOperation) {
		this.createOperation = createOperation;
	}

	public RetrieveOperation getRetrieveOperation() {
		return retrieveOperation;
	}

	public void setRetrieveOperation(RetrieveOperation retrieveOperation) {
		this.retrieveOperation = retrieveOperation;
	}

	public UpdateOperation getUpdateOperation() {
		return updateOperation;
	}

	public void setUpdateOperation(UpdateOperation updateOperation) {
		this.updateOperation = updateOperation;
	}

	public DeleteOperation getDeleteOperation() {
		return deleteOperation;
	}

	public void setDeleteOperation(DeleteOperation deleteOperation) {
		this.deleteOperation = deleteOperation;
	}

	/**
	 * All four operations in order, null where the query has none.
	 */
	public List<Operation> getOperations() {
		// Arrays.asList keeps the nulls and the fixed order create, retrieve, update, delete, so
		// callers must skip null entries; the list is fixed-size and cannot be added to.
		return Arrays.asList(createOperation, retrieveOperation, updateOperation, deleteOperation);
	}

	@Override
	public String toString() {
		return "Query [name=" + name + ", operations=" + getOperations() + "]";
	}
}
