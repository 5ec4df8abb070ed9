/*
 * Checks the database connector's SQL templating and request-row parsing by calling Utilities and
 * DBUtil directly and comparing their output with expected strings. Brace templates become
 * positional markers whose quote and wildcard marks are kept as flags on recorded parameters.
 * Parameter values are looked up in a row map, then in a URI map. A resolved literal is run
 * through an in-memory H2 database, and request bodies of several media types are parsed into row
 * maps. Each test builds its own inputs, so no test depends on another's state or order.
 */
package com.obvefen.connectors.database.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.QuerySet;
import com.obvefen.connectors.database.configuration.SqlParameter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.resource.StringRepresentation;

public class UtilitiesTest {

	@Test
	public void templatesBecomeParametersWithQuotesAndWildcards() {
		List<SqlParameter> params = new ArrayList<>();
		// The quotes and percent signs around {a} are removed from the SQL and kept as flags on
		// the parameter, while {b}, written bare, leaves all three flags false.
		assertEquals("select * from t where a like ? and b = ?",
				Utilities.processParameters("select * from t where a like '%{a}%' and b = {b}", params));
		// Parameters are collected in the order their templates appear in the SQL, so index 0 is a
		// and index 1 is b.
		SqlParameter a = params.get(0);
		SqlParameter b = params.get(1);
		assertEquals("a true true true", a.getName() + " " + a.isQuoted() + " " + a.isWildcardPrefixed() + " " + a.isWildcardSuffixed());
		assertEquals("b false false false", b.getName() + " " + b.isQuoted() + " " + b.isWildcardPrefixed() + " " + b.isWildcardSuffixed());
	}

	@Test
	public void valuesBindWithWildcardsAndNulls() {
		SqlParameter name = new SqlParameter("name", true, true, true);
		Map<String, String> uri = Collections.singletonMap("name", "uri");
		// A value found in the row map is placed between the two percent signs that the wildcard
		// flags ask for.
		assertEquals("%row%", Utilities.getParam(Collections.singletonMap("name", "row"), uri, name, false));
		// With no row map, the same name is looked up in the URI map instead.
		assertEquals("%uri%", Utilities.getParam(null, uri, name, false));
		// With neither map, the value is empty, so only the two wildcards remain.
		assertEquals("%%", Utilities.getParam(null, null, name, false));
		// Setting the last argument to true turns that missing value into null instead of the bare
		// wildcards.
		assertNull(Utilities.getParam(null, null, name, true));
	}

	@Test
	public void resolvedTemplateKeepsAQuoteInsideTheLiteral() throws Exception {
		// The value is written into the SQL text rather than bound, so the literal parses and
		// returns O'Brien only if resolveQuery escapes the embedded quote.
		String sql = DBUtil.resolveQuery(Collections.singletonMap("name", "O'Brien"), "select '{name}'");
		// An unnamed in-memory H2 database needs no tables, because the query only selects the
		// literal back.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:"); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			assertEquals("O'Brien", rs.getString(1));
		}
	}

	@Test
	public void rowsAreReadFromEachContentType() throws Exception {
		// The query name item is the element name that rows are taken from in the XML cases below.
		Query query = new Query(new QuerySet());
		query.setName("item");
		assertEquals("[{name=a}]", rows(query, "{\"name\":\"a\"}", MediaType.APPLICATION_JSON));
		// This form-typed body still holds a JSON array, and each array element becomes one row.
		assertEquals("[{name=a}, {name=b}]", rows(query, "[{\"name\":\"a\"},{\"name\":\"b\"}]", MediaType.APPLICATION_WWW_FORM));
		// Only the item elements become rows, so the name o inside the other element is left out.
		assertEquals("[{name=x}, {name=y}]", rows(query, "<shop><item><name>x</name></item><other><name>o</name></other>"
				+ "<item><name>y</name></item></shop>", MediaType.TEXT_XML));
		// A plain-text body is read as XML as well.
		assertEquals("[{name=z}]", rows(query, "<shop><item><name>z</name></item></shop>", MediaType.TEXT_PLAIN));
		// The boundary parameter on the media type tells the multipart parser where each part
		// ends.
		Form boundary = new Form();
		boundary.add("boundary", "XyZ");
		// The plain note field is skipped, and only the JSON file part yields a row.
		assertEquals("[{name=m}]", rows(query, "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nskipped\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"rows\"; filename=\"r.json\"\r\nContent-Type: application/json\r\n\r\n"
				+ "{\"name\":\"m\"}\r\n--XyZ--\r\n", new MediaType("multipart/form-data", boundary)));
	}

	/**
	 * Turns the parsed row list into its string form, so that a single assertEquals compares every
	 * row and field at once.
	 */
	private static String rows(Query query, String body, MediaType type) throws Exception {
		return Utilities.parseRows(query, null, null, new StringRepresentation(body, type)).toString();
	}
}
