package com.t4l.xml;

/**
 * The literal text between tags of an XML document.
 * @see XMLTag
 */
public class XMLValue {
	String value;

	public XMLValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		// Gives the stored text as is, so null if constructed with null.
		return value;
	}
}
