/*
 * Calls CleanupPGWal.startProcess in the test's own JVM on a home built by ../stubs/make-home.
 * External commands go through run, which appends their output to test.log and fails the test on
 * any non-zero exit. One test fills the database until pg_wal holds several segment files, then
 * expects fewer after the cleanup, plus its status file and no pgsql_temp left. The other two make
 * the backup or the removal of the data folder fail and expect startProcess to throw, with the
 * data folder back in place and the partial copy kept under pgsql_temp.
 */
package com.torteren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanupPGWalTest {

	@TempDir
	Path tempDir;

	static void run(File log, String... command) throws Exception {
		ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(true);
		processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
		assertEquals(0, processBuilder.start().waitFor(), String.join(" ", command) + " failed, see " + log);
	}

	/**
	 * Counts regular files only, so the archive_status folder inside pg_wal is left out.
	 */
	static int walSegments(String home) {
		return new File(home, "pgsql/data/pg_wal").listFiles(File::isFile).length;
	}

	@Test
	void startProcessShrinksPgWal() throws Exception {
		String home = tempDir.resolve("home").toString();
		File log = tempDir.resolve("test.log").toFile();
		run(log, "../stubs/make-home", home);
		String pgCtl = home + "/pgsql/bin/pg_ctl";
		run(log, pgCtl, "-D", home + "/pgsql/data", "-o", "-p 13306", "-w", "start");
		// Half a million rows of an int and 32-character md5 text come to tens of megabytes of
		// table data.
		run(log, "psql", "-h", "localhost", "-p", "13306", "-U", "postgres", "-d", "torteren",
				"-c", "CREATE TABLE filler AS SELECT g AS id, md5(g::text) AS txt FROM generate_series(1, 500000) g");
		// Stopping first keeps the count from changing under a running server.
		run(log, pgCtl, "-D", home + "/pgsql/data", "-w", "stop");
		int segmentsBefore = walSegments(home);
		assertTrue(segmentsBefore > 2, "pg_wal holds " + segmentsBefore + " segment files");

		// The property is JVM-wide and outlives the test, so each test sets it to its own home
		// before startProcess.
		System.setProperty("server.home", home);
		new CleanupPGWal(home).startProcess();

		int segmentsAfter = walSegments(home);
		System.out.println("pg_wal segment files before: " + segmentsBefore + ", after: " + segmentsAfter);
		assertTrue(segmentsAfter < segmentsBefore);
		Properties status = new Properties();
		try (FileInputStream input = new FileInputStream(home + "/pgsql/data/dbprepopulation_status.properties")) {
			status.load(input);
		}
		assertEquals("1.0", status.getProperty("pgcleanup_tool_version"));
		assertEquals("true", status.getProperty("pgcleanup_tool_status"));
		assertEquals(0, new File(home, "pgsql/data/pg_log").list().length);
		assertFalse(new File(home, "pgsql_temp").exists());
	}

	@Test
	void failedBackupPutsTheDataFolderBack() throws Exception {
		String home = tempDir.resolve("home").toString();
		run(tempDir.resolve("test.log").toFile(), "../stubs/make-home", home);
		// With no WAL sender the server refuses pg_basebackup
		try (FileWriter conf = new FileWriter(home + "/pgsql/data/postgresql.conf", true)) {
			conf.write("max_wal_senders = 0\n");
		}

		System.setProperty("server.home", home);
		Exception ex = assertThrows(Exception.class, () -> new CleanupPGWal(home).startProcess());

		assertEquals("Data folder backup failed, so unable to proceed to pg_wal folder cleanup", ex.getMessage());
		assertTrue(new File(home, "pgsql/data/PG_VERSION").exists());
		assertTrue(new File(home, "pgsql_temp/partial_data/PG_VERSION").exists());
		assertFalse(new File(home, "pgsql/data/dbprepopulation_status.properties").exists());
	}

	@Test
	void dataFolderThatCannotBeDeletedIsPutBack() throws Exception {
		String home = tempDir.resolve("home").toString();
		File log = tempDir.resolve("test.log").toFile();
		run(log, "../stubs/make-home", home);
		// An immutable file, which even root can't delete, stands for a locked one
		new FileWriter(home + "/pgsql/data/locked").close();
		// Setting the immutable flag needs the CAP_LINUX_IMMUTABLE capability, as root has, and a
		// file system that supports the flag; otherwise run fails the test here.
		run(log, "chattr", "+i", home + "/pgsql/data/locked");

		System.setProperty("server.home", home);
		try {
			Exception ex = assertThrows(Exception.class, () -> new CleanupPGWal(home).startProcess());

			assertEquals("Data folder restore failed, so unable to proceed to pg_wal folder cleanup", ex.getMessage());
			assertTrue(new File(home, "pgsql/data/PG_VERSION").exists());
			assertTrue(new File(home, "pgsql_temp/partialrestore_data/locked").exists());
		} finally {
			// Clearing the flag lets JUnit delete the temporary folder afterwards.
			new ProcessBuilder("chattr", "-R", "-i", home).start().waitFor();
		}
	}
}
