/*
 * A query's delete statement, named by the constant "Delete"; its statement, SQL, parameters and
 * id come from the Operation base.
 */
package com.obvefen.connectors.database.configuration;

public final class DeleteOperation extends Operation {

	/* JAXB Parameterless Constructor */
	public DeleteOperation() {
	}

	public DeleteOperation(Query parent) {
		super(parent);
	}

	@Override
	public final String getName() {
		return "Delete";
	}

	@Override
	public String toString() {
		return "DeleteOperation [statement=" + getStatement() + "]";
	}
}
