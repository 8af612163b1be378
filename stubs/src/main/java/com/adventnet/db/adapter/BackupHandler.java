/*
 * Stand-in for the server framework's backup handler of PostgreSQL: a binary backup is a base
 * backup of the running server by this machine's pg_basebackup, packed into a password archive.
 */
package com.adventnet.db.adapter;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;

public class BackupHandler {

	private final Properties dbParams;

	BackupHandler(Properties dbParams) {
		this.dbParams = dbParams;
	}

	public boolean isValid(Properties backupProps) {
		return "binary".equalsIgnoreCase(backupProps.getProperty("backup.content.type"));
	}

	public void doBackup(BackupDBParams params) throws Exception {
		if (params.backupContentType != BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY) {
			throw new Exception("Only binary backups are served by this stand-in");
		}
		URI uri = URI.create(dbParams.getProperty("url").substring("jdbc:".length()));
		File baseBackup = new File(params.backupFolder, "basebackup");
		// -X fetch keeps only the WAL that the backup needs
		ProcessBuilder processBuilder = new ProcessBuilder("pg_basebackup", "-h", uri.getHost(), "-p", String.valueOf(uri.getPort()),
				"-U", dbParams.getProperty("username"), "-w", "-D", baseBackup.getPath(), "-X", "fetch", "-c", "fast");
		processBuilder.environment().put("PGPASSWORD", dbParams.getProperty("password"));
		processBuilder.inheritIO();
		try {
			int exitCode = processBuilder.start().waitFor();
			if (exitCode != 0) {
				throw new Exception("pg_basebackup failed with exit code " + exitCode);
			}
			ZipParameters zipParams = new ZipParameters();
			zipParams.setEncryptFiles(true);
			zipParams.setEncryptionMethod(EncryptionMethod.AES);
			zipParams.setIncludeRootFolder(false);
			try (ZipFile zip = new ZipFile(new File(params.backupFolder, params.zipFileName), params.archivePassword.toCharArray())) {
				zip.addFolder(baseBackup, zipParams);
			}
		} finally {
			FileUtils.deleteDirectory(baseBackup);
		}
	}
}
