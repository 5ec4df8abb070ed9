/*
 * Turns a JDBC result set into a JSON document that holds one object per row, keyed by column
 * label, along with the number of rows read. emitDocument drives emitRows, which resets and fills
 * the rowCount field that getRowCount reports afterwards.
 */
package com.obvefen.connectors.database.util;

import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.QueryMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONEmitter {

    private static final String RESULT_SET_TOTAL_RESULTS = "totalResultsAvailable";
    private static final String RESULT_SET_ELEMENT_NAME = "resultSet";
    private final Query query;
    private final QueryMetaData metaData;
    private int rowCount;

    public JSONEmitter(Query query, 
            QueryMetaData meta) {
        this.query = query;
        this.metaData = meta;
    }

    public Query getQuery() {
        return query;
    }

    public QueryMetaData getMetaData() {
        return metaData;
    }

    public int getRowCount() {
        return rowCount;
    }

    public JSONObject emitDocument(ResultSet resultSet) throws JSONException, SQLException {

        JSONArray rows = new JSONArray();

        emitRows(resultSet, rows);
        JSONObject document = new JSONObject();

        // rowCount is only reset when a result set is present, so with null the rows array stays
        // empty and the count keeps its earlier value.
        document.put(RESULT_SET_TOTAL_RESULTS, rowCount);
        document.put(RESULT_SET_ELEMENT_NAME, rows);

        return document;
    }

    private void emitRows(ResultSet resultSet, JSONArray rows) throws SQLException, JSONException {
        if (resultSet == null) {
            return;
        }

        ResultSetMetaData metaData = resultSet.getMetaData();

        rowCount = 0;
        while (resultSet.next()) {
            JSONObject row = new JSONObject();
            for (int column = 1; column <= metaData.getColumnCount(); column++) {
                // Every column is read as text, so numeric values come out as JSON strings.
                Object value = resultSet.getString(column);
                // A null column is left out of the row unless the query asks for nulls, in which
                // case it is written as JSON null.
                if (value == null && query.isEmitNullColumns()) {
                    value = JSONObject.NULL;
                }
                if (value != null) {
                    // If two columns share a label, the later one replaces the earlier.
                    row.putOpt(metaData.getColumnLabel(column), value);
                }
            }
            rows.put(row);
            rowCount++;
        }
    }
}
