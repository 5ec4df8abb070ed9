package com.obvefen.connectors.database.util;

import com.obvefen.connectors.database.XmlHandler;
import com.obvefen.connectors.database.configuration.Operation;
import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.QueryMetaData;
import com.obvefen.connectors.database.configuration.QuerySet;
import com.obvefen.connectors.database.configuration.SqlParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

public final class Utilities {

	private Utilities() {
		// static utility class
	}

	private static final Logger LOGGER = LoggerFactory
			.getLogger(Utilities.class);

	/**
	 * Regex pattern for a insert/update template (e.g. "product_name = '{productName}'"),
	 * which will be parsed to a parameterized query (e.g. "product_name = ?").<br>
	 * To indicate wildcards use: {@code %{productName}%} instead of {@code {productName}}.
	 */
	public static final Pattern TEMPLATE_PATTERN = Pattern
			.compile("'?(%?\\{([a-zA-Z0-9_\\.]+)\\}%?)'?");
	public static final String QUERY_KEY = "queryKey";

	/**
	 * Rewrites every {name} placeholder to "?" and appends one SqlParameter per placeholder to
	 * params, in order of appearance, so the list index plus one is the JDBC bind index. Example:
	 * "a = '%{x}%' and b = {y}" gives "a = ? and b = ?", x marked quoted with both wildcards, y
	 * unquoted with none.
	 */
	public static String processParameters(final String queryTemplate,
			final List<SqlParameter> params) {
		final StringBuffer sb = new StringBuffer();
		final Matcher m = TEMPLATE_PATTERN.matcher(queryTemplate);

		while (m.find()) {
			final String name = m.group(2);
			if (name != null) {
				// A placeholder counts as quoted only if the match both starts and ends with a
				// quote; the quotes are consumed by the match, so the SQL text never keeps them
				// around the "?".
				final boolean quoted = m.group(0).startsWith("'")
						&& m.group().endsWith("'");
				params.add(new SqlParameter(name, quoted, m.group(1).startsWith(
						"%"), m.group(1).endsWith("%")));
				// The replacement is the literal "?", which holds no "$" or "\" group reference,
				// so appendReplacement copies it as is.
				m.appendReplacement(sb, "?");
			}
		}
		m.appendTail(sb);

		return sb.toString();
	}

	/**
	 * Precompile the query and return a {@link PreparedStatement}.
	 * 
	 * @param op
	 *            the operation
	 * @param row
	 *            for Insert/Update operations the row parameters
	 * @param uriParams
	 *            for other operations the parameters from the uri of the
	 *            resource
	 * @param c
	 *            the connection as handed down to the resource
	 * @param resultSetType
	 *            the ResultSet type
	 * @param resultSetConcurrency
	 *            the concurrency type
	 * @param emitNullColumns
	 *            whether missing values are bound as SQL NULL
	 * @return the created prepared statement
	 * @throws SQLException
	 */
	public static PreparedStatement resolveQuery(final Operation op,
			final Map<String, String> row, final Map<String, String> uriParams,
			final Connection c, final int resultSetType,
			final int resultSetConcurrency, boolean emitNullColumns)
			throws SQLException {
		PreparedStatement ps = createStatement(c, resultSetType,
				resultSetConcurrency, op.getSql());
		setParameters(ps, op.getParameters(), row, uriParams, emitNullColumns);

		return ps;
	}

	public static PreparedStatement createStatement(Connection c,
			int resultSetType, int resultSetConcurrency, String sql)
			throws SQLException {
		// A value of -1 for either argument selects the plain prepareStatement overload and the
		// driver's default result set type and concurrency.
		if ((resultSetType == -1) || (resultSetConcurrency == -1)) {
			return c.prepareStatement(sql);
		} else {
			return c.prepareStatement(sql, resultSetType, resultSetConcurrency);
		}
	}

	/**
	 * Resolves every value before binding any. Missing values become SQL NULL when emitNullColumns
	 * is true, otherwise empty strings; empty values bound to numeric parameters always become
	 * NULL, because an empty string cannot be converted to a number.
	 */
	public static void setParameters(PreparedStatement ps,
			List<SqlParameter> params, final Map<String, String> row,
			final Map<String, String> uriParams, boolean emitNullColumns)
			throws SQLException {

		if (params != null) {
			List<String> values = new ArrayList<String>(params.size());
			// Values are collected in the order of params, so list position i maps to bind index i
			// + 1.
			for (int i = 0; i < params.size(); ++i) {
				SqlParameter param = params.get(i);
				String paramValue = getParam(row, uriParams, param,
						emitNullColumns);
				values.add(paramValue);
			}

			for (int i = 0; i < values.size(); ++i) {
				String value = values.get(i);

				if (value == null && emitNullColumns) {
					// NULL is typed as VARCHAR because every non-null value is also bound as a
					// string.
					ps.setNull(i + 1, Types.VARCHAR);
				} else if (StringUtils.isEmpty(value)
						&& isNumericType(ps, i + 1)) {
					ps.setNull(i + 1, Types.VARCHAR);
				} else {
					if (value == null) {
						value = "";
					}

					// Everything passed as a string, driver will do the
					// conversion
					ps.setString(i + 1, value);
				}
			}

		}
	}

	/**
	 * Returns false when the driver gives no metadata, reports fewer parameters than paramIndex,
	 * or throws; the empty value is then bound as an empty string.
	 */
	private static boolean isNumericType(final PreparedStatement ps,
			final int paramIndex) {
		try {
			final ParameterMetaData meta = ps.getParameterMetaData();
			boolean ok = meta != null && meta.getParameterCount() >= paramIndex;
			return ok && JdbcUtils.isNumeric(meta.getParameterType(paramIndex));
		} catch (SQLException e) {
			// driver may not support parameter metadata
			LOGGER.debug("Could not retrieve ParameterMetaData: {}",
					e.getMessage());
			return false;
		}

	}

	/**
	 * Precompile the query and return a {@link PreparedStatement}.
	 * 
	 * @param op
	 *            the operation
	 * @param row
	 *            for Insert/Update operations the row parameters
	 * @param uriParams
	 *            for other operations the parameters from the uri of the
	 *            resource
	 * @param c
	 *            the connection as handed down to the resource
	 * @param emitNullColumns
	 *            whether missing values are bound as SQL NULL
	 * @return the created prepared statement
	 * @throws SQLException
	 */
	public static PreparedStatement resolveQuery(final Operation op,
			final Map<String, String> row, final Map<String, String> uriParams,
			final Connection c, boolean emitNullColumns) throws SQLException {

		return resolveQuery(op, row, uriParams, c, -1, -1, emitNullColumns);
	}

	private static boolean ignoreParameter(final String paramName) {
		// internal _obvefen parameters are skipped
		return paramName.startsWith("_obvefen");
	}

	/**
	 * Row values take precedence over uri parameters of the same name. Returns null only when
	 * neither map has the name and emitNullColumns is true; otherwise an empty value gets
	 * wildcards too, so "%{x}%" with no value binds "%%".
	 */
	public static String getParam(final Map<String, String> row,
			final Map<String, String> uriParams, final SqlParameter p,
			boolean emitNullColumns) {
		String param = null;
		if (row != null) {
			param = row.get(p.getName());
		}
		if (param == null && uriParams != null) {
			param = uriParams.get(p.getName());
		}

		if (param == null && !emitNullColumns) {
			param = "";
		}

		if (null != param) {
			if (p.isWildcardPrefixed()) {
				param = '%' + param;
			}
			if (p.isWildcardSuffixed()) {
				param = param + '%';
			}
		}

		return param;
	}

	/**
	 * Checks the query key of the request against the one configured for the
	 * query and sets a forbidden status on the response if it does not match.
	 * 
	 * @param qc
	 *            the Query
	 * @param r
	 *            the Resource
	 * @return true if the query is denied
	 */
	public static boolean denyQuery(final Query qc, final Resource r) {
		// No configured key means the query is open to every request.
		if ((qc.getQueryKey() == null) || (qc.getQueryKey().length() == 0)) {
			return false;
		}

		final String param = r.getRequest().getResourceRef().getQueryAsForm()
				.getFirstValue(Utilities.QUERY_KEY);

		// A missing or empty queryKey parameter is refused just like a wrong one; both set 403 on
		// the response.
		if ((null != param) && (param.length() != 0)) {
			/*
			 * ok, a query key is set and at least one parameter was passed
			 */
			if (param.equals(qc.getQueryKey())) {
				return false;
			}

			r.getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);

			return true;
		}

		r.getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);

		return true;
	}

	/**
	 * Parse a xml document and return a list of rows containing the column
	 * values as key value pairs. The parsing is delegated to
	 * {@link XmlHandler}.
	 * 
	 * @param query
	 *            the query
	 * @param metaData
	 *            the query meta data
	 * @param xmlReader
	 *            the reader of the xml document
	 * @param schema
	 *            the schema
	 * @return a list of rows
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static List<Map<String, String>> parseXml(final Query query,
			final QueryMetaData metaData, final Reader xmlReader,
			final Schema schema) throws ParserConfigurationException,
			SAXException, IOException {

		return new XmlHandler(query, metaData).parseXml(xmlReader, schema);
	}

	/**
	 * Parse a JSON document and return a list of rows containing the column
	 * values as key value pairs.
	 * 
	 * @param query
	 *            the query
	 * @param r
	 *            the reader of the JSON document
	 * @return a list of rows
	 * @throws IOException
	 */
	public static List<Map<String, String>> parseJson(final Query query,
			final Reader r) throws IOException {

		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		// The whole body is read into memory, since it may have to be parsed twice: first as an
		// array, then as a single object.
		final String json = IOUtils.toString(r);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Parsing received JSON document for query {}:\n {}",
					query.getId(), json);
		}

		try {
			final JSONArray jsonArr = new JSONArray(json);
			for (int i = 0; i < jsonArr.length(); i++) {
				final JSONObject jsonRow = jsonArr.getJSONObject(i);
				final Map<String, String> row = parseJson(query, jsonRow);
				result.add(row);
			}
			if (!result.isEmpty()) {
				return result;
			} else {
				// Returns the shared immutable empty list for "[]", so callers must not add to it.
				return Collections.emptyList();
			}
		} catch (final JSONException e) {
			/* could be a row, too */
			try {
				final JSONObject jsonRow = new JSONObject(json);
				final Map<String, String> row = parseJson(query, jsonRow);
				result.add(row);
			} catch (final JSONException e2) {
				// Line breaks are removed so the document fits on one log line; the cause is the
				// array error, not the object error.
				throw new IOException("Could not parse JSON: "
						+ json.replaceAll("[\n\r]", ""), e);
			}
		}

		return result;
	}

	/**
	 * Each value is stored as its string form; optString turns nested objects and arrays into JSON
	 * text.
	 */
	public static Map<String, String> parseJson(final Query query,
			final JSONObject jsonRow) throws IOException {

		final Map<String, String> row = new HashMap<String, String>();

		final Iterator<String> keyIter = jsonRow.keys();
		while (keyIter.hasNext()) {
			final String key = keyIter.next();
			final String value = jsonRow.optString(key);
			row.put(key, value);
		}

		return row;
	}

	static final Pattern charSetPattern = Pattern
			.compile("char[sS]et=([^ ;]*)");
	public static final String XML_CONTENT_TYPE = "text/xml";

	/**
	 * Returns an empty list for a null entity, an empty body, or a multipart body in which no part
	 * is XML or JSON. For multipart bodies only the first part with an XML or JSON content type is
	 * parsed; later parts are ignored.
	 */
	public static List<Map<String, String>> parseRows(final Query query,
			final QueryMetaData metaData, final Schema schema,
			final Representation entity) throws IOException,
			FileUploadException, ParserConfigurationException, SAXException {

		if (entity == null) {
			return Collections.emptyList();
		}

		if ((entity.getMediaType() != null)
				&& StringUtils.hasText(entity.getMediaType().getName())
				&& entity.getMediaType().getName().startsWith("multipart/")) {

			final RestletFileUpload upload = new RestletFileUpload(
					new DiskFileItemFactory());
			List<FileItem> files = upload.parseRepresentation(entity);

			try {
				for (FileItem file : files) {
					// Parts without a content type are skipped.
					if ((file.getContentType() != null)
							&& (file.getContentType().length() != 0)) {

						final Reader r = toReader(
								file.getInputStream(),
								Utilities.getContentTypeCharSet(
										file.getContentType(), null));
						try {
							if (file.getContentType().startsWith(XML_CONTENT_TYPE)) {
								return Utilities.parseXml(query, metaData, r,
										schema);
							} else if (file.getContentType().startsWith(
									MediaType.APPLICATION_JSON.getName())) {
								return Utilities.parseJson(query, r);
							}
						} finally {
							r.close();
						}
					}
				}
			} finally {
				// Parts over the in-memory threshold are kept in temporary files until deleted.
				for (FileItem file : files) {
					file.delete();
				}
			}
		} /* not a multipart request */else {

			// The entity is buffered so that its size can be checked and a reader can be built
			// over the bytes.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			entity.write(baos);

			if (baos.size() > 0) {

				final Reader r = Utilities.toReader(
						new ByteArrayInputStream(baos.toByteArray()), entity
								.getCharacterSet() != null ? entity
								.getCharacterSet().getName() : null);
				try {

					if ((entity.getMediaType() != null)
							&& StringUtils.hasText(entity.getMediaType()
									.getName())
							&& (entity.getMediaType().getName()
									.startsWith(MediaType.TEXT_XML.getName()) || entity
									.getMediaType()
									.getName()
									.startsWith(MediaType.APPLICATION_XML.getName()))) {
						return Utilities.parseXml(query, metaData, r, schema);
					} else if ((entity.getMediaType() != null)
							&& StringUtils.hasText(entity.getMediaType()
									.getName())
							&& (entity.getMediaType().getName().startsWith(
									MediaType.APPLICATION_JSON.getName()))) {
						return Utilities.parseJson(query, r);
					} else /* try to guess */{
						try {
							return Utilities.parseXml(query, metaData, r,
									schema);
						} catch (Exception e) {
							// The XML try has read r, so JSON gets a reader of its own.
							return Utilities.parseJson(query, Utilities.toReader(
									new ByteArrayInputStream(baos.toByteArray()), entity
											.getCharacterSet() != null ? entity
											.getCharacterSet().getName() : null));
						}
					}
				} finally {
					r.close();
				}
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Parses uri or header parameters provided for the resource
	 * 
	 * @param resource
	 *            - resource
	 * @param names
	 *            - names of the parameters to look up
	 * @return map which contains parameter names & values
	 */
	public static Map<String, String> parseUriParameters(
			final Resource resource, final Iterable<String> names) {
		// Header and query values are looked up under the same names; when both are present, the
		// query value wins because it is put last.
		Form headers = (Form) resource.getRequest().getAttributes()
				.get("org.restlet.http.headers");

		Form form = resource.getRequest().getResourceRef().getQueryAsForm();
		Map<String, String> defaultParams = new HashMap<String, String>();
		for (String name : names) {
			// Names starting with _obvefen are never taken from the request.
			if (ignoreParameter(name)) {
				continue;
			}

			if (headers != null && headers.contains(name)) {
				final String value = headers.getFirstValue(name);
				if (value != null) {
					defaultParams.put(name, value);
				}
			}

			if (form != null) {
				final String value = form.getFirstValue(name);
				if (value != null) {
					defaultParams.put(name, value);
				}
			}

		}

		return defaultParams;
	}

	/**
	 * @param is
	 * @param charSet
	 *            (optional!)
	 * @return reader with the platform default charset if no charset is given
	 * @throws UnsupportedEncodingException
	 */
	public static Reader toReader(final InputStream is, final String charSet)
			throws UnsupportedEncodingException {

		if ((charSet == null) || (charSet.length() == 0)) {
			// With no charset the platform default encoding is used, so non-ASCII bodies may
			// decode differently from one host to another.
			return new InputStreamReader(is);
		} else {
			// The charset is trimmed because the value taken from a content type can carry
			// whitespace.
			return new InputStreamReader(is, charSet.trim());
		}
	}

	/**
	 * Decode the given encoded URI parameter.
	 * 
	 * @param value
	 *            to decode
	 * @return the decoded string
	 */
	public static String decodeURIParameter(final String value) {

		if ((null == value) || (0 == value.length())) {
			return value;
		}

		// URLDecoder turns "+" into a space. If the charset is rejected, URIUtil decoding is used,
		// and the raw value is returned if that fails too.
		try {
			return URLDecoder.decode(value, "UTF8");
		} catch (final UnsupportedEncodingException e) {
			try {
				return URIUtil.decode(value);
			} catch (final URIException e1) {
				return value;
			}
		}
	}

	public static String getContentTypeCharSet(final String contentType,
			final String defCharSet) {
		// Only lowercase "char" followed by "set" or "Set" is recognised; the value ends at a
		// space or semicolon and may keep any quotes. contentType must not be null.
		final Matcher m = charSetPattern.matcher(contentType);
		if (m.find() && (m.groupCount() > 0)) {
			return m.group(1);
		}

		return defCharSet;
	}

	/**
	 * @param qs querySet
	 * @return name
	 */
	public static String name(QuerySet qs) {
		return qs.getName();
	}
	
	/**
	 * @param querySetName
	 * @return name
	 */
	public static String name(String querySetName) {
		return querySetName;
	}

	/**
	 * @param qs
	 * @param q
	 * @return name
	 */
	public static String name(QuerySet qs, Query q) {
		// Names are joined with "/", for example "set/query/op".
		return name(qs) +"/" + q.getName();
	}
	
	/**
	 * @param querySetName
	 * @param queryName
	 * @return name
	 */
	public static String name(String querySetName, String queryName) {
		return name(querySetName) +"/" + queryName;
	}

	/**
	 * @param qs
	 * @param q
	 * @param op
	 * @return name
	 */
	public static String name(QuerySet qs, Query q, Operation op) {
		return name(qs, q) +"/" + op.getName();
	}

}
