package com.privavik.pulse.server.delivery.ws;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

/**
 * A new database on the MariaDB of the tests, which .ci/mariadb starts (installing Debian's
 * mariadb-server when it is missing) or finds running; dropped on close.
 */
public class MariaDB implements AutoCloseable {

	private final String url;

	private final String database = "pulse_it_" + UUID.randomUUID().toString().replace("-", "");

	public MariaDB() throws Exception {
		Process start = new ProcessBuilder("bash", ".ci/mariadb").redirectError(new File("target/mariadb-start.log")).start();
		String port = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (start.waitFor() != 0) {
			throw new IllegalStateException("MariaDB did not start; see target/mariadb-start.log");
		}
		url = "jdbc:mariadb://localhost:" + port + "/";
	}

	/**
	 * The server's settings that point it at this database (the README's).
	 */
	public List<String> serverProperties() {
		return List.of("-Dpulse.jdbc.url=" + url + database + "?createDatabaseIfNotExist=true", "-Dpulse.jdbc.user=root",
				"-Dpulse.jdbc.target.database=MySQL");
	}

	/**
	 * The first column of the first row the query gives, as text; null without a row.
	 */
	public String query(String sql) throws SQLException {
		try (Connection connection = DriverManager.getConnection(url + database, "root", "");
				Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
			return result.next() ? result.getString(1) : null;
		}
	}

	public void close() throws SQLException {
		try (Connection connection = DriverManager.getConnection(url, "root", ""); Statement statement = connection.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS " + database);
		}
	}
}
