/*
 * Mutable holder for one name string and one value string, both null until set; only code in this
 * package can construct it.
 */
package com.ralnevan.android.shellappsdk;

public class NameValuePair {
	private String name;
	private String value;

	NameValuePair() {

	}

	public String getName() {
		return this.name;
	}

	public void setName(String nameStr) {
		this.name = nameStr;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String valueStr) {
		this.value = valueStr;
	}
}
