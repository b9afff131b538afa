// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.model.crm.custom;

import java.util.List;
import java.util.Map;

/** The custom field values of an entity, by field code. */
public class CustomFieldValues {

	private final Map<String, List<CustomFieldValue>> valuesByCode;

	public CustomFieldValues(Map<String, List<CustomFieldValue>> valuesByCode) {
		this.valuesByCode = valuesByCode;
	}

	public Map<String, List<CustomFieldValue>> getValuesByCode() {
		return valuesByCode;
	}
}
