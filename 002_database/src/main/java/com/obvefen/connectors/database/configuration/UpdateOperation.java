/*
 * Marks an Operation as the "Update" kind and otherwise inherits its behaviour. Spring builds a
 * new prototype instance per lookup, injecting the parent Query and binding dbconnector
 * properties, while JAXB uses the no-argument constructor.
 */
package com.obvefen.connectors.database.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "dbconnector")
@Scope("prototype")
public final class UpdateOperation extends Operation {
	
	/* JAXB Parameterless Constructor */
	public UpdateOperation () {
	}
	
	@Autowired
	public UpdateOperation (Query parent)
	{
		super (parent);
	}
	
	@Override
	public final String getName()
	{
		return "Update";
	}
	
	@Override
	public String toString ()
	{
		return "UpdateOperation [statement=" + getStatement() + "]";
	}
}
