/*
 * Stand-in for the server framework's BackupDBParams: what BackupHandler.doBackup takes.
 */
package com.adventnet.db.adapter;

import java.io.File;

public class BackupDBParams {

	public String zipFileName;
	public BackupRestoreConfigurations.BACKUP_CONTENT_TYPE backupContentType;
	public File backupFolder;
	public String archivePassword;
}
