/*
 * Stand-in for the server framework's BackupRestoreConfigurations: the backup content type that the code names.
 */
package com.adventnet.db.adapter;

public class BackupRestoreConfigurations {

	public enum BACKUP_CONTENT_TYPE {
		BINARY
	}
}
