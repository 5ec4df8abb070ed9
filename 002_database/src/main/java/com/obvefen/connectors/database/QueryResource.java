/*
 * Each request builds a resource holding the decoded query set and query names. The HTTP method
 * picks one operation of that query, and checkOperation rejects a missing one with 405. The
 * statement then runs through the inherited jdbcTemplate, with values taken from the URI and, for
 * writes, from rows parsed out of the body. Reads use the cache manager when the retrieve
 * operation has a cache, and the result is sent as JSON; writes answer the total count of updated
 * rows as plain text.
 */
package com.obvefen.connectors.database;

import com.obvefen.connectors.database.configuration.Operation;
import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.QuerySet;
import com.obvefen.connectors.database.configuration.RetrieveOperation;
import com.obvefen.connectors.database.configuration.SqlParameter;
import com.obvefen.connectors.database.util.DBUtil;
import com.obvefen.connectors.database.util.JSONEmitter;
import com.obvefen.connectors.database.util.Utilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.httpclient.URIException;
import org.json.JSONException;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Runs the operations of a query: GET the retrieve, POST the create, PUT the update and DELETE the
 * delete statement. GET /{querySetName}/schema answers the XML schema of the query set.
 */
public class QueryResource extends AbstractResource {

	private static final String SCHEMA = "schema";

	String querySetName;
	String queryName;

	public QueryResource(Context context, Request request, Response response) throws URIException {
		super(context, request, response);
		// The route attributes arrive URI-encoded and are decoded before they are used as names.
		this.querySetName = Utilities.decodeURIParameter((String) request.getAttributes().get("querySetName"));
		this.queryName = Utilities.decodeURIParameter((String) request.getAttributes().get("queryName"));
		getVariants().add(new Variant(MediaType.APPLICATION_JSON));
	}

	@Override
	public boolean allowPost() {
		return true;
	}

	@Override
	public boolean allowPut() {
		return true;
	}

	@Override
	public boolean allowDelete() {
		return true;
	}

	@Override
	public Representation getRepresentation(Variant variant) {
		// A queryName of schema is always taken as a schema request, so GET never runs a query by
		// that name.
		if (SCHEMA.equals(queryName)) {
			String xsd = handle(querySetName, new QuerySetHandler<String>() {
				@Override
				protected String handle(QuerySet querySet) throws Exception {
					return xmlSchemaService.getSchema(querySet);
				}
			});
			// A null result from handle leaves the response with no entity.
			return xsd == null ? null : new StringRepresentation(xsd, MediaType.TEXT_XML);
		}
		String json = handle(querySetName, queryName, new QueryHandler<String>() {
			@Override
			protected String handle(Query query) throws Exception {
				return retrieve(query);
			}
		});
		return json == null ? null : new StringRepresentation(json, MediaType.APPLICATION_JSON);
	}

	@Override
	public void post(Representation entity) {
		write(Query::getCreateOperation, entity);
	}

	@Override
	public void put(Representation entity) {
		write(Query::getUpdateOperation, entity);
	}

	@Override
	public void delete() {
		write(Query::getDeleteOperation, null);
	}

	/**
	 * The retrieve result as JSON text, from the cache when the operation has one.
	 */
	private String retrieve(Query query) throws Exception {
		// The cast expects the retrieve operation to be a RetrieveOperation; checkOperation throws
		// 405 before that when the operation is missing or has no statement.
		RetrieveOperation op = (RetrieveOperation) checkOperation(query, query.getRetrieveOperation());
		// Only the URI values named by the operation's parameters are read, and the map that comes
		// back is also the cache key below.
		Map<String, String> uriParams = Utilities.parseUriParameters(this, names(op));
		if (op.getCache() != null) {
			// The cache entry is keyed by query, operation, URI values and media type, so
			// different parameter values are cached apart.
			String cached = cacheManager.getCacheElement(query, op, uriParams, MediaType.APPLICATION_JSON);
			if (cached != null) {
				return cached;
			}
		}
		String json = jdbcTemplate.execute((ConnectionCallback<String>) c -> {
			PreparedStatement ps = Utilities.resolveQuery(op, null, uriParams, c, query.isEmitNullColumns());
			ResultSet rs = null;
			try {
				rs = DBUtil.getResultSet(op, ps);
				return new JSONEmitter(query, metaDataService.get(query)).emitDocument(rs).toString();
			} catch (JSONException e) {
				// ConnectionCallback may throw only SQLException, so a JSONException is wrapped in
				// one.
				throw new SQLException(e.getMessage(), e);
			} finally {
				// The result set is closed before its statement, on success and on failure alike.
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(ps);
			}
		});
		if (op.getCache() != null) {
			// Only a freshly computed result is stored; a cache hit returned above.
			cacheManager.putCacheElement(query, op, uriParams, MediaType.APPLICATION_JSON, json);
		}
		return json;
	}

	/**
	 * Runs the operation once for each row of the entity (once with the URI values alone when it
	 * has none) and answers how many rows were written.
	 */
	private void write(Function<Query, Operation> operation, Representation entity) {
		Integer count = handle(querySetName, queryName, new QueryHandler<Integer>() {
			@Override
			protected Integer handle(Query query) throws Exception {
				Operation op = checkOperation(query, operation.apply(query));
				Map<String, String> uriParams = Utilities.parseUriParameters(QueryResource.this, names(op));
				List<Map<String, String>> rows = entity == null ? Collections.<Map<String, String>>emptyList()
						: Utilities.parseRows(query, metaDataService.get(query),
								schemaValidatorService.getSchema(query.getQuerySet()), entity);
				// With no body, or a body without rows, the list holds a single null row, so the
				// statement still runs once with URI values alone. A DELETE without a body
				// therefore runs exactly once.
				if (rows.isEmpty()) {
					rows = Collections.singletonList(null);
				}
				int updated = 0;
				for (Map<String, String> row : rows) {
					// Each row runs in its own execute call with a fresh prepared statement. The
					// update counts add up: three rows that each update one record answer 3.
					updated += jdbcTemplate.execute((ConnectionCallback<Integer>) c -> {
						PreparedStatement ps = Utilities.resolveQuery(op, row, uriParams, c, query.isEmitNullColumns());
						try {
							return ps.executeUpdate();
						} finally {
							JdbcUtils.closeStatement(ps);
						}
					});
				}
				return updated;
			}
		});
		// A null count means no result was produced, so no entity is set.
		if (count != null) {
			getResponse().setEntity(new StringRepresentation(String.valueOf(count), MediaType.TEXT_PLAIN));
		}
	}

	private static Operation checkOperation(Query query, Operation op) throws DBConnectorException {
		if (op == null || !op.hasStatement()) {
			throw new DBConnectorException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, "Operation not defined for query " + query.getId());
		}
		return op;
	}

	private static List<String> names(Operation op) {
		// The names keep the order of the operation's parameters.
		return op.getParameters().stream().map(SqlParameter::getName).collect(Collectors.toList());
	}
}
