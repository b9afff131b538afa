// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.admin.util.pagination;

import java.util.Map;

public class PaginationConfiguration {

	private final Map<String, Object> filters;

	public PaginationConfiguration(Map<String, Object> filters) {
		this.filters = filters;
	}

	public Map<String, Object> getFilters() {
		return filters;
	}
}
