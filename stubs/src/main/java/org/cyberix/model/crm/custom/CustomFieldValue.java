// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.model.crm.custom;

public class CustomFieldValue {

	private final Object value;

	public CustomFieldValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
