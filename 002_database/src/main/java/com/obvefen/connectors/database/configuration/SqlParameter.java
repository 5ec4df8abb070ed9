package com.obvefen.connectors.database.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A named placeholder of a statement template, e.g. {@code '%{name}%'}: quoted, with a wildcard
 * before and after its value.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class SqlParameter {

	/**
	 * The fields carry the annotations. An absent flag attribute reads as false.
	 */
	@XmlAttribute
	private String name;
	@XmlAttribute
	private boolean quoted;
	@XmlAttribute
	private boolean wildcardPrefixed;
	@XmlAttribute
	private boolean wildcardSuffixed;

	/* JAXB Parameter-less constructor */
	public SqlParameter() {
	}

	/**
	 * The three flags are independent; any combination is allowed.
	 */
	public SqlParameter(String name, boolean quoted, boolean wildcardPrefixed, boolean wildcardSuffixed) {
		this.name = name;
		this.quoted = quoted;
		this.wildcardPrefixed = wildcardPrefixed;
		this.wildcardSuffixed = wildcardSuffixed;
	}

	public String getName() {
		return name;
	}

	public boolean isQuoted() {
		return quoted;
	}

	public boolean isWildcardPrefixed() {
		return wildcardPrefixed;
	}

	public boolean isWildcardSuffixed() {
		return wildcardSuffixed;
	}

	@Override
	public String toString() {
		// Only the name, so a list of parameters prints as [a, b].
		return name;
	}
}
