/*
 * Builds the text of an XSD for a query set from column metadata and keeps it per query set id
 * until clearAll is called. The root element allows any mix and number of row elements, one kind
 * per enabled query with retrieve SQL. Each row is an xs:all of its columns, typed from their JDBC
 * types. Building the schema asks MetaDataService for every such query, so a first call may read
 * metadata from the database once per query.
 */
package com.obvefen.connectors.database.service;

import com.obvefen.connectors.database.configuration.ColumnMetaData;
import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.QuerySet;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The XML schema of a query set: a root element named after the query set holding any number of
 * rows, one element per query named after it, with one element per column of its retrieve
 * statement. Cached per query set and cleared when the configuration reloads.
 */
@Service
public class XMLSchemaService {

	@Autowired
	private MetaDataService metaDataService;

	/* Key: the query set id */
	private final Map<String, String> cache = new ConcurrentHashMap<>();

	public String getSchema(QuerySet querySet) throws SQLException {
		String schema = cache.get(querySet.getId());
		if (schema == null) {
			schema = createSchema(querySet);
			cache.put(querySet.getId(), schema);
		}
		return schema;
	}

	public void clearAll() {
		cache.clear();
	}

	private String createSchema(QuerySet querySet) throws SQLException {
		StringBuilder rows = new StringBuilder();
		StringBuilder refs = new StringBuilder();
		for (Query query : querySet.getQueries()) {
			// Disabled queries and those without retrieve SQL are left out of both the root's
			// choice and the row definitions.
			if (!query.isEnabled() || query.getRetrieveOperation() == null || !query.getRetrieveOperation().hasStatement()) {
				continue;
			}
			// refs collects the choices of the root element; rows collects the global row
			// definitions, which are appended after the root.
			refs.append("        <xs:element ref=\"").append(query.getName()).append("\"/>\n");
			// xs:all lets a row give its columns in any order, each at most once.
			rows.append("  <xs:element name=\"").append(query.getName()).append("\">\n    <xs:complexType>\n      <xs:all>\n");
			for (ColumnMetaData column : metaDataService.get(query).getColumns()) {
				// A column that isOptional reports gets minOccurs 0 and may be left out of a row;
				// the test expects id and price optional and name required.
				rows.append("        <xs:element name=\"").append(column.getColumnName()).append("\" type=\"")
						.append(xsdType(column.getSqlType())).append('"')
						.append(column.isOptional() ? " minOccurs=\"0\"" : "").append("/>\n");
			}
			rows.append("      </xs:all>\n    </xs:complexType>\n  </xs:element>\n");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <xs:element name=\"" + querySet.getName() + "\">\n    <xs:complexType>\n"
				+ "      <xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">\n" + refs
				+ "      </xs:choice>\n    </xs:complexType>\n  </xs:element>\n" + rows + "</xs:schema>\n";
	}

	/**
	 * Maps a java.sql.Types code to a built-in XSD type: for example BIGINT gives xs:integer and
	 * DOUBLE xs:decimal, while any unlisted code, such as VARCHAR, falls through to xs:string.
	 */
	private static String xsdType(int sqlType) {
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return "xs:boolean";
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return "xs:integer";
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return "xs:decimal";
		case Types.DATE:
			return "xs:date";
		case Types.TIME:
			return "xs:time";
		case Types.TIMESTAMP:
			return "xs:dateTime";
		default:
			return "xs:string";
		}
	}
}
