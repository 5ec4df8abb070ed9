/*
 * Converts between an Instant and its ISO-8601 text in both directions, passing null through; text
 * that Instant.parse rejects throws DateTimeParseException while unmarshalling.
 */
package com.obvefen.connectors.database.configuration.xml;

import java.time.Instant;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * An instant as ISO-8601 text, for example "2024-03-05T10:15:30Z".
 */
public class XmlInstantAdapter extends XmlAdapter<String, Instant> {

	@Override
	public String marshal(Instant boundType) throws Exception {
		return boundType == null ? null : boundType.toString();
	}

	@Override
	public Instant unmarshal(String valueType) throws Exception {
		return valueType == null ? null : Instant.parse(valueType);
	}
}
