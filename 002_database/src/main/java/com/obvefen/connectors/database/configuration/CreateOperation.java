/*
 * Create operation of a query, built per use as a prototype bean. Its statement comes from the
 * create element's statement text, and its name is always "Create". The parent constructor links
 * it to its owning query, and the digester attaches it to that query through setCreateOperation.
 */
package com.obvefen.connectors.database.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@org.springframework.boot.context.properties.ConfigurationProperties(prefix="dbconnector")
@Scope("prototype")
public final class CreateOperation extends Operation {

	public CreateOperation() {
	}

	@Autowired
	protected CreateOperation(Query query) {
		super(query);
	}

	@Override
	public final String getName() {
		return "Create";
	}

	@Override
	public String toString() {
		return "CreateOperation [statement=" + getStatement() + "]";
	}
}
