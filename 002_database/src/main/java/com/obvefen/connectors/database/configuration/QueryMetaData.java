package com.obvefen.connectors.database.configuration;

import java.util.List;

/**
 * The columns of a query's retrieve statement.
 */
public class QueryMetaData {

	private final Query query;
	private final List<ColumnMetaData> columns;

	public QueryMetaData(Query query, List<ColumnMetaData> columns) {
		this.query = query;
		this.columns = columns;
	}

	public Query getQuery() {
		return query;
	}

	public List<ColumnMetaData> getColumns() {
		return columns;
	}

	@Override
	public String toString() {
		return "QueryMetaData [query=" + query.getId() + ", columns=" + columns + "]";
	}
}
