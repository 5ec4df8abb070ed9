package com.obvefen.connectors.database.configuration.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class XmlSecretAdapter extends XmlAdapter<String, String> {

	@Override
	public String marshal(String boundType) throws Exception {
		// replace the sensitive string with one of the same length consisting of asterisks
		if (boundType != null) {
			// Each character becomes one asterisk, so "abc" marshals as "***"; unmarshal returns
			// its input unchanged, so marshalled output does not round-trip the secret.
			return boundType.replaceAll(".", "*");
		} else {
			return boundType;
		}
	}

	@Override
	public String unmarshal(String valueType) throws Exception {
		return valueType;
	}

}
