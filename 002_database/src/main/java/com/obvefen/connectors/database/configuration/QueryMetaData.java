package com.obvefen.connectors.database.configuration;

import java.util.List;

/**
 * The columns of a query's retrieve statement.
 */
public class QueryMetaData {

	private final List<ColumnMetaData> columns;

	/**
	 * Holds the list as given, in the statement's column order.
	 */
	public QueryMetaData(List<ColumnMetaData> columns) {
		this.columns = columns;
	}

	public List<ColumnMetaData> getColumns() {
		return columns;
	}
}
