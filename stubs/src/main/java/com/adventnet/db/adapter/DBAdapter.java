/*
 * Stand-in for the server framework's DBAdapter of PostgreSQL: knows the url, username and
 * password of conf/database_params.conf.
 */
package com.adventnet.db.adapter;

import java.util.Properties;

public class DBAdapter {

	private final Properties dbParams;

	public DBAdapter(Properties dbParams) {
		this.dbParams = dbParams;
	}

	public BackupHandler getBackupHandler() {
		return new BackupHandler(dbParams);
	}
}
