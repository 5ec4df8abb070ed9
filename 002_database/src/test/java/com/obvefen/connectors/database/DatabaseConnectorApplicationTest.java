/*
 * Boots the connector once for the class on a random port, with a temporary copy of the test
 * configuration and its migration script, a short reload interval and one property override, then
 * drives it over HTTP. Each test sends requests through call, which also asserts the status code
 * and records the version header, and reads the database directly through sql. The tests share one
 * database and one configuration file, so they use row names that do not clash. The reload test
 * restores the file before it ends.
 */
package com.obvefen.connectors.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The connector as main starts it, on the test configuration and an in-memory H2 database.
 */
public class DatabaseConnectorApplicationTest {

	/**
	 * Static, so the single application started in start serves every test.
	 */
	private static ConfigurableApplicationContext context;
	private static File config;
	private static String base;
	/**
	 * Written by every call, so a test can check the header of the most recent response.
	 */
	private static String lastVersionHeader;

	@BeforeClass
	public static void start() throws IOException {
		// A temporary folder keeps the reload test's rewrites away from the checked-in file.
		Path folder = Files.createTempDirectory("dbconnector");
		config = folder.resolve("test-configuration.xml").toFile();
		Files.copy(Paths.get("src/test/resources/test-configuration.xml"), config.toPath());
		// The migration script is copied to the same relative path it has under
		// src/test/resources.
		Path migration = folder.resolve("test-configuration/shop/h2");
		Files.createDirectories(migration);
		Files.copy(Paths.get("src/test/resources/test-configuration/shop/h2/V1__item.sql"), migration.resolve("V1__item.sql"));
		// Port 0 lets the server pick a free port; the update interval of 200 ms must stay below
		// the 300 ms wait in write; the last argument overrides the url of the overridden query
		// set through a property.
		context = new DatabaseConnectorApplication().configure(new SpringApplicationBuilder()).build().run(
				"--server.port=0", "--test.db=shop",
				"--obvefen.connectors.database.configuration=file:" + config,
				"--obvefen.connectors.database.configuration.updateInterval=200",
				"--dbconnector.queryset@overridden.resource-def.url=jdbc:h2:mem:shop");
		// local.server.port holds the port the server actually bound.
		base = "http://localhost:" + context.getEnvironment().getProperty("local.server.port");
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void statusShowsQuerySetsAndMaskedEffectiveConfiguration() throws IOException {
		String status = call("GET", "/status", null, null, 200);
		assertTrue(status, status.startsWith("obvefen Database Connector v1.0.0-r"));
		assertTrue(status, status.contains(config.getName()));
		assertTrue(status, status.contains("shop - Passed!\n"));
		assertTrue(status, status.contains("overridden - Passed!\n"));
		assertTrue(status, status.contains("disabled - DISABLED\n"));
		// A query set whose driver class cannot be loaded is listed as disabled together with the
		// reason.
		assertTrue(status, status.contains("broken - DISABLED (reason: ") && status.contains("no.such.Driver"));
		assertTrue(status, status.contains("<url>jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1</url>"));
		// Passwords and query keys appear masked in the status output, and no plain secret value
		// of the test configuration appears anywhere in it.
		assertTrue(status, status.contains("<password>******</password>"));
		assertTrue(status, status.contains("queryKey=\"***\""));
		assertFalse(status, status.contains("secret") || status.contains("k3y"));
		assertTrue(lastVersionHeader, lastVersionHeader.startsWith("1.0.0-r"));
	}

	@Test
	public void retrieveAnswersMigratedRowsMatchingTheValues() throws IOException {
		// The name value matches part of a name, so pea finds pear, and every column value comes
		// back as a string.
		assertEquals("{\"totalResultsAvailable\":1,\"resultSet\":[{\"price\":\"2.00\",\"name\":\"pear\",\"id\":\"2\"}]}",
				call("GET", "/shop/item?name=pea", null, null, 200));
		assertEquals("{\"totalResultsAvailable\":0,\"resultSet\":[]}", call("GET", "/shop/item?name=nothing", null, null, 200));
	}

	@Test
	public void createInsertsJsonAndXmlRowsAndRefusesInvalidXml() throws Exception {
		// The JSON array inserts two rows, and the response body is the number of rows inserted.
		assertEquals("2", call("POST", "/shop/item", "application/json", "[{\"name\":\"c1\",\"price\":\"1\"},{\"name\":\"c2\",\"price\":\"2\"}]", 200));
		assertEquals("2", call("POST", "/shop/item", "text/xml",
				"<shop><item><name>c3</name><price>3</price></item><item><name>c4</name></item></shop>", 200));
		// The row lacks the required name element, so validation against the generated schema
		// fails and the request answers 500.
		call("POST", "/shop/item", "text/xml", "<shop><item><price>9</price></item></shop>", 500);
		// c4 was sent without a price, which ifnull shows as a dash; ordering by id puts the four
		// rows in insertion order.
		assertEquals("c1 1.00,c2 2.00,c3 3.00,c4 -", sql("select group_concat(name || ' ' || ifnull(cast(price as varchar), '-') order by id) from item where name like 'c%'"));
	}

	@Test
	public void updateAndDeleteWithUriValues() throws Exception {
		call("POST", "/shop/item?name=u1&price=1", null, null, 200);
		assertEquals("1", call("PUT", "/shop/item?name=u1", "application/json", "{\"price\":\"7\"}", 200));
		assertEquals("7.00", sql("select price from item where name = 'u1'"));
		assertEquals("1", call("DELETE", "/shop/item?name=u1", null, null, 200));
		assertEquals("0", sql("select count(*) from item where name = 'u1'"));
	}

	@Test
	public void cachedRetrieveIsRefreshedOnRequest() throws Exception {
		String before = call("GET", "/shop/item?name=apple", null, null, 200);
		sql("update item set price = 9 where name = 'apple'");
		// The same values return the cached answer even after the table changed, while the
		// different value appl misses the cache and already sees 9.00.
		assertEquals(before, call("GET", "/shop/item?name=apple", null, null, 200));
		assertTrue(call("GET", "/shop/item?name=appl", null, null, 200).contains("9.00"));
		// The refresh endpoint drops the cached results of that query, so the next call with the
		// same values sees the new price.
		assertEquals("Cache refresh done: shop/item", call("GET", "/shop/item/refresh", null, null, 200));
		assertTrue(call("GET", "/shop/item?name=apple", null, null, 200).contains("9.00"));
		assertEquals("Could not refresh cache: query nope doesn't exist", call("GET", "/shop/nope/refresh", null, null, 200));
		assertEquals("Could not refresh cache: querySet nope doesn't exist", call("GET", "/nope/item/refresh", null, null, 200));
	}

	@Test
	public void deniedDisabledAndMissingQueries() throws IOException {
		// Without a queryKey, or with a wrong one, the keyed query answers 404 just like a missing
		// one.
		call("GET", "/shop/keyed", null, null, 404);
		call("GET", "/shop/keyed?queryKey=wrong", null, null, 404);
		assertTrue(call("GET", "/shop/keyed?queryKey=k3y", null, null, 200).contains("\"name\":\"apple\""));
		call("GET", "/shop/nope", null, null, 404);
		// A disabled query is treated as missing both for retrieve and for refresh, since getQuery
		// never returns a disabled query.
		call("GET", "/shop/off", null, null, 404);
		assertEquals("Could not refresh cache: query off doesn't exist", call("GET", "/shop/off/refresh", null, null, 200));
		call("POST", "/disabled/item", "application/json", "{}", 500);
	}

	@Test
	public void rollbackOnlyQuerySetLeavesDatabaseUnchanged() throws Exception {
		// The insert reports one row, yet the rollbackOnly query set rolls the transaction back,
		// so the count read afterwards is 0.
		assertEquals("1", call("POST", "/sandbox/item?name=r1&price=1", null, null, 200));
		assertEquals("0", sql("select count(*) from item where name = 'r1'"));
	}

	@Test
	public void schemaDescribesQueryRows() throws IOException {
		String xsd = call("GET", "/shop/schema", null, null, 200);
		assertTrue(xsd, xsd.contains("<xs:element name=\"shop\">") && xsd.contains("<xs:element ref=\"item\"/>"));
		assertTrue(xsd, xsd.contains("<xs:element name=\"id\" type=\"xs:integer\" minOccurs=\"0\"/>"));
		assertTrue(xsd, xsd.contains("<xs:element name=\"name\" type=\"xs:string\"/>"));
		assertTrue(xsd, xsd.contains("<xs:element name=\"price\" type=\"xs:decimal\" minOccurs=\"0\"/>"));
	}

	@Test
	public void changedConfigurationIsReloaded() throws Exception {
		String original = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		try {
			// A truncated document must make the status report the file as invalid.
			write("<dbconnector><queryset");
			awaitStatus("Invalid configuration file: ");
			// Adding a disabled query set shows that a valid change is picked up after an invalid
			// one.
			write(original.replace("<queryset name=\"broken\">", "<queryset name=\"added\" enabled=\"false\"/><queryset name=\"broken\">"));
			awaitStatus("added - DISABLED\n");
		} finally {
			// Restoring the file and waiting for its new modification time in the status leaves
			// the configuration as the other tests expect it.
			write(original);
			awaitStatus(" modified=\"" + config.lastModified() + "\"");
		}
	}

	/**
	 * Replaces the file at once, one update interval after the last load: its time is newer than
	 * that load and not in the future, so it is loaded once and no reload stays pending.
	 */
	private static void write(String content) throws Exception {
		// Waits longer than the 200 ms update interval, so the write lands after the last load.
		Thread.sleep(300);
		Path written = Files.write(Paths.get(config + ".new"), content.getBytes(StandardCharsets.UTF_8));
		// Writing a sibling file and moving it atomically means a reload never reads a
		// half-written file.
		Files.move(written, config.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static void awaitStatus(String expected) throws Exception {
		String status = "";
		// Polls up to 100 times at 100 ms, about ten seconds, and the final assertion then shows
		// the last status read.
		for (int i = 0; i < 100 && !status.contains(expected); i++) {
			Thread.sleep(100);
			status = call("GET", "/status", null, null, 200);
		}
		assertTrue(status, status.contains(expected));
	}

	private static String sql(String sql) throws Exception {
		// Reaches the application's in-memory database by name, which works because the
		// application runs in the same JVM.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:shop", "sa", "secret"); Statement s = c.createStatement()) {
			// execute returns false when the statement gives an update count, so updates answer
			// null; a query answers only the first column of its first row.
			if (!s.execute(sql)) {
				return null;
			}
			java.sql.ResultSet rs = s.getResultSet();
			rs.next();
			return rs.getString(1);
		}
	}

	private static String call(String method, String path, String contentType, String body, int expectedStatus) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = connection.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(method + " " + path, expectedStatus, connection.getResponseCode());
		lastVersionHeader = connection.getHeaderField("X-OBVEFEN-VERSION");
		assertNotNull(lastVersionHeader);
		// For error statuses HttpURLConnection gives the body only through getErrorStream, which
		// can be null when the response has no body.
		InputStream is = expectedStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (is != null) {
			is.transferTo(out);
		}
		return out.toString("UTF-8");
	}
}
