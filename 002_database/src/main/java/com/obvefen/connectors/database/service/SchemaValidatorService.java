package com.obvefen.connectors.database.service;

import com.obvefen.connectors.database.configuration.QuerySet;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * The compiled XML schema of each query set, which XML bodies are validated against. Cached per
 * query set and cleared when the configuration reloads.
 */
@Service
public class SchemaValidatorService {

	@Autowired
	private SchemaFactory schemaFactory;

	@Autowired
	private XMLSchemaService xmlSchemaService;

	/* Key: the query set id */
	private final Map<String, Schema> cache = new ConcurrentHashMap<>();

	public Schema getSchema(QuerySet querySet) throws SQLException, SAXException {
		// Keyed by query set id and kept until clearAll.
		Schema schema = cache.get(querySet.getId());
		if (schema == null) {
			// May read column metadata from the database, hence the SQLException.
			String xsd = xmlSchemaService.getSchema(querySet);
			// a SchemaFactory is not thread-safe
			synchronized (schemaFactory) {
				schema = schemaFactory.newSchema(new StreamSource(new StringReader(xsd)));
			}
			// Two threads may both compile the schema; either is kept, and a Schema may be shared
			// between threads.
			cache.put(querySet.getId(), schema);
		}
		return schema;
	}

	public void clearAll() {
		cache.clear();
	}
}
