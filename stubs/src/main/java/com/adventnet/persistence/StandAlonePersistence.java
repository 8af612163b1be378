/*
 * Stand-in for the server framework's StandAlonePersistence: runs the PostgreSQL of serverHome
 * through serverHome/pgsql/bin/pg_ctl, on the port of the url in conf/database_params.conf, and
 * connects to it over JDBC with that url, username and password.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class StandAlonePersistence {

	protected String serverHome;
	private Connection connection;
	private boolean dbRunning;

	public void startDB() throws Exception {
		Properties dbParams = new Properties();
		try (FileInputStream input = new FileInputStream(serverHome + File.separator + "conf" + File.separator + "database_params.conf")) {
			dbParams.load(input);
		}
		String url = dbParams.getProperty("url");
		int port = URI.create(url.substring("jdbc:".length())).getPort();
		if (pgCtl("start", "-w", "-o", "-p " + port) != 0) {
			throw new Exception("PostgreSQL did not start, see logs/pgsql.log");
		}
		dbRunning = true;
		connection = DriverManager.getConnection(url, dbParams.getProperty("username"), dbParams.getProperty("password"));
		RelationalAPI.getInstance().setDBAdapter(new DBAdapter(dbParams));
	}

	/**
	 * Does nothing when the database is already stopped, so it may be called twice.
	 */
	public void stopDB() throws Exception {
		if (connection != null) {
			connection.close();
			connection = null;
			DataAccess.connection = null;
		}
		if (!dbRunning) {
			return;
		}
		if (pgCtl("stop", "-w", "-m", "fast") != 0) {
			throw new Exception("PostgreSQL did not stop, see logs/pgsql.log");
		}
		dbRunning = false;
	}

	public DataObject getModuleDO() throws Exception {
		return DataAccess.select(connection, "Module");
	}

	public void loadModule(String moduleName) throws Exception {
		if (!"Persistence".equals(moduleName)) {
			throw new Exception("Module " + moduleName + " is not served by this stand-in");
		}
		DataAccess.connection = connection;
	}

	private int pgCtl(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(serverHome + File.separator + "pgsql" + File.separator + "bin" + File.separator + "pg_ctl",
				"-D", serverHome + File.separator + "pgsql" + File.separator + "data"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		processBuilder.redirectErrorStream(true);
		// The server inherits this output, so it goes to a file and never holds a pipe of the caller's open
		processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(serverHome + File.separator + "logs" + File.separator + "pgsql.log")));
		return processBuilder.start().waitFor();
	}
}
