package com.obvefen.connectors.database.service;

import com.obvefen.connectors.database.configuration.QuerySet;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * The primary DataSource: the connections of the current query set's DataSource, so that the
 * JdbcTemplate and the transaction template work on the query set that a request names.
 */
public class QuerySetDataSource extends AbstractDataSource {

	@Autowired
	private DataSourceService dataSourceService;

	@Override
	public Connection getConnection() throws SQLException {
		// Credentials come from the query set's own DataSource configuration.
		return getDataSource().getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return getDataSource().getConnection(username, password);
	}

	private DataSource getDataSource() throws SQLException {
		// QuerySet.setCurrent must run on this thread first, or no connection can be had.
		QuerySet querySet = QuerySet.getCurrent();
		if (querySet == null) {
			throw new SQLException("No current QuerySet");
		}
		DataSource ds = dataSourceService.get(querySet);
		if (ds == null) {
			throw new SQLException("No DataSource found for querySet " + querySet.getId());
		}
		return ds;
	}
}
