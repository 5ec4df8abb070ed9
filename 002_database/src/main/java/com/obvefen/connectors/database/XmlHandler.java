package com.obvefen.connectors.database;

import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.QueryMetaData;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the rows of a query from an XML document: each element named after the query is a row,
 * and each of its child elements a column value.
 */
public class XmlHandler extends DefaultHandler {

	private final Query query;

	private final List<Map<String, String>> rows = new ArrayList<>();
	private Map<String, String> row;
	private String column;
	private final StringBuilder text = new StringBuilder();

	/**
	 * The rows keep the element names as they come; the schema, not the metadata, checks them.
	 */
	public XmlHandler(Query query, QueryMetaData metaData) {
		this.query = query;
	}

	/**
	 * Parses the document, validated against the schema when one is given.
	 */
	public List<Map<String, String>> parseXml(Reader xmlReader, Schema schema)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill in localName, which every handler method
		// compares; without it localName can be empty.
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		if (schema != null) {
			factory.setSchema(schema);
		}
		factory.newSAXParser().parse(new InputSource(xmlReader), this);
		return rows;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Inside a row every element counts as a column. A row element is recognised only outside
		// a row, so a row name nested in a row is read as a column.
		if (row != null) {
			column = localName;
			// characters() may arrive in several chunks, so text is gathered from the column's
			// start.
			text.setLength(0);
		} else if (localName.equals(query.getName())) {
			row = new HashMap<>();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (column != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (column != null) {
			row.put(column, text.toString());
			column = null;
		} else if (row != null && localName.equals(query.getName())) {
			rows.add(row);
			row = null;
		}
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		// DefaultHandler ignores recoverable errors, schema violations among them. Throwing makes
		// an invalid document fail the whole parse.
		throw e;
	}
}
