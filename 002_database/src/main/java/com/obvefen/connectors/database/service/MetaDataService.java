/*
 * Reads the column list of a query's retrieve statement from JDBC metadata and keeps it per query
 * id until clear is called. get looks in the cache and otherwise prepares the statement on the
 * query set's DataSource. It then asks the result-set metadata for each column and the database
 * metadata whether that column has a default. A query without retrieve SQL gets an empty list,
 * which is cached like any other.
 */
package com.obvefen.connectors.database.service;

import com.obvefen.connectors.database.configuration.ColumnMetaData;
import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.QueryMetaData;
import com.obvefen.connectors.database.configuration.RetrieveOperation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Service;

/**
 * The columns of each query's retrieve statement, read from the database once per query and
 * cleared when the configuration reloads.
 */
@Service
public class MetaDataService {

	@Autowired
	private DataSourceService dataSourceService;

	/* Key: the query id */
	private final Map<String, QueryMetaData> cache = new ConcurrentHashMap<>();

	public QueryMetaData get(Query query) throws SQLException {
		QueryMetaData metaData = cache.get(query.getId());
		if (metaData == null) {
			metaData = new QueryMetaData(readColumns(query));
			cache.put(query.getId(), metaData);
		}
		return metaData;
	}

	public void clear() {
		cache.clear();
	}

	private List<ColumnMetaData> readColumns(Query query) throws SQLException {
		List<ColumnMetaData> columns = new ArrayList<>();
		RetrieveOperation op = query.getRetrieveOperation();
		// Without SQL there is nothing to describe, and the empty list is returned without opening
		// a connection.
		if (op == null || !op.hasStatement()) {
			return columns;
		}
		DataSource ds = dataSourceService.get(query.getQuerySet());
		// DataSourceUtils joins a transaction bound to the thread if there is one, which is why
		// the connection is also released through it rather than closed.
		Connection cn = DataSourceUtils.getConnection(ds);
		PreparedStatement ps = null;
		try {
			ps = cn.prepareStatement(op.getSql());
			// Preparing without executing lets the driver describe the columns; a driver may
			// answer null here, which the loop condition accepts and which yields no columns.
			ResultSetMetaData meta = ps.getMetaData();
			DatabaseMetaData dbMeta = cn.getMetaData();
			// JDBC numbers columns from 1, so the loop runs from 1 to the column count inclusive.
			for (int i = 1; meta != null && i <= meta.getColumnCount(); i++) {
				String table = meta.getTableName(i);
				// A column counts as nullable unless the driver reports columnNoNulls, so
				// columnNullableUnknown also counts as nullable.
				columns.add(new ColumnMetaData(table, meta.getColumnLabel(i), meta.getColumnType(i),
						meta.getPrecision(i), meta.isNullable(i) != ResultSetMetaData.columnNoNulls,
						hasDefaultValue(dbMeta, meta.getSchemaName(i), table, meta.getColumnName(i)),
						meta.isAutoIncrement(i)));
			}
		} finally {
			JdbcUtils.closeStatement(ps);
			DataSourceUtils.releaseConnection(cn, ds);
		}
		return columns;
	}

	private boolean hasDefaultValue(DatabaseMetaData dbMeta, String schema, String table, String column) throws SQLException {
		// A column computed from an expression can have no table, null or empty, so it reports no
		// default without a metadata lookup.
		if (table == null || table.isEmpty()) {
			return false;
		}
		try (ResultSet rs = dbMeta.getColumns(null, schema, table, column)) {
			// Only the first matching row is read; COLUMN_DEF is null when the column declares no
			// default.
			return rs.next() && rs.getString("COLUMN_DEF") != null;
		}
	}
}
