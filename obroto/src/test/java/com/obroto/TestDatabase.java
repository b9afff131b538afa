/*
 * Lets the tests prepare and check the PostgreSQL database directly over JDBC, outside the script
 * runner. reset rebuilds the schema and empties the tables, update runs one parameterized
 * statement, and rows reads a query back as maps. Each call opens and closes its own connection,
 * so with JDBC's default auto-commit every statement is visible to the scripts at once.
 */
package com.obroto;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PostgreSQL database that the runner uses, with the platform's and the project's tables.
 */
public final class TestDatabase {

	private TestDatabase() {
	}

	/** Creates the tables from the two SQL files where they are missing, and empties them. */
	public static void reset() throws Exception {
		update(sqlFile("/platform.sql"));
		update(sqlFile("/obroto.sql"));
		// Tables left out of this list keep their rows from one test to the next.
		update("truncate cust_cei, crm_provider, ct_taxes_locales, ct_declaration_commune, ct_declaration_departement, "
				+ "ct_declaration_beneficiaire_commune, tab_abo_turpe, tab_coeff_cta");
	}

	public static void update(String sql, Object... values) throws SQLException {
		try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			// Values bind to the ? placeholders in order, and JDBC counts them from 1.
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.execute();
		}
	}

	public static List<Map<String, Object>> rows(String sql) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection connection = connect(); ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
			while (resultSet.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					// Keyed by column label, so an alias becomes the key; a SQL null becomes a
					// null value.
					row.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static Connection connect() throws SQLException {
		// URL, user and password come from system properties, with a local test database as the
		// default.
		return DriverManager.getConnection(System.getProperty("javax.persistence.jdbc.url", "jdbc:postgresql://localhost:5432/test"),
				System.getProperty("javax.persistence.jdbc.user", "postgres"), System.getProperty("javax.persistence.jdbc.password", ""));
	}

	private static String sqlFile(String name) throws Exception {
		try (InputStream in = TestDatabase.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
