// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.model.customEntities;

public class CustomEntityTemplate {

	private final String dbTablename;

	public CustomEntityTemplate(String dbTablename) {
		this.dbTablename = dbTablename;
	}

	public String getDbTablename() {
		return dbTablename;
	}
}
