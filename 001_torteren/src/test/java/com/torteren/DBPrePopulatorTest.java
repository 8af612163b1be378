/*
 * Runs the DBPrePopulator main class of 001_torteren and of 002_torteren in a child JVM with
 * server.home and db.home set. It checks what the run leaves in a home built by
 * ../stubs/make-home: the rewritten database url, the netflow listener port, the cleanup status, a
 * shrunken pg_wal and removed temporary entries. A second test points 002's class at an empty
 * folder and expects exit code 255.
 */
package com.torteren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Both parts' DBPrePopulators; 002 is built before this part. */
class DBPrePopulatorTest {

	@TempDir
	Path tempDir;
	String output;

	/** Starts a part's DBPrePopulator as its caller does. */
	int start(String part, Path home) throws Exception {
		// The classpath is relative to the part folder the tests run in; db.home is the pgsql
		// folder under home.
		ProcessBuilder processBuilder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + home,
				"-Ddb.home=" + home.resolve("pgsql"), "-cp", "../" + part + "/target/classes:../" + part + "/target/lib/*",
				"com.torteren.DBPrePopulator").redirectErrorStream(true);
		Process process = processBuilder.start();
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	@ParameterizedTest
	@ValueSource(strings = {"001_torteren", "002_torteren"})
	void prePopulatesAndCleansUp(String part) throws Exception {
		Path home = tempDir.resolve("home");
		assertEquals(0, new ProcessBuilder("../stubs/make-home", home.toString()).inheritIO().start().waitFor());
		// A start script that writes more to its errors than a pipe holds
		Path runBat = home.resolve("bin/run.bat");
		// replaceFirst inserts the new line after run.bat's first line; 100000 bytes exceed the
		// 65536 a Linux pipe holds by default, so the run ends only if that error stream is read
		// or redirected.
		Files.writeString(runBat, Files.readString(runBat).replaceFirst("\n", "\nhead -c 100000 /dev/zero >&2\n"));

		assertEquals(0, start(part, home), output);

		assertTrue(output.contains("DB PrePopulation Completed..!"), output);
		String params = Files.readString(home.resolve("conf/database_params.conf"));
		// (?s) lets .* cross line ends; the url must name the torteren database on localhost with
		// a port other than 13306.
		assertTrue(params.matches("(?s).*url=jdbc:postgresql://localhost:\\d+/torteren.*") && !params.contains("localhost:13306"), params);
		assertTrue(Files.readString(home.resolve("conf/netflow/nfa.properties")).contains("NETFLOW_LISTENER_PORT=NETFLOW_PORT"));
		assertTrue(Files.readString(home.resolve("pgsql/data/dbprepopulation_status.properties")).contains("pgcleanup_tool_status=true"));
		// CleanupPGWal logs the count that the population left, before its restore
		Path cleanupLog = Files.list(home.resolve("logs")).filter(log -> log.getFileName().toString().startsWith("PgWalCleanup_")).findFirst().get();
		Matcher count = Pattern.compile("pg_wal files count : (\\d+)").matcher(Files.readString(cleanupLog));
		assertTrue(count.find());
		int segmentsAfter = home.resolve("pgsql/data/pg_wal").toFile().listFiles(File::isFile).length;
		// With 5 segments logged, 4 or fewer left pass and an equal count fails.
		assertTrue(segmentsAfter < Integer.parseInt(count.group(1)), "pg_wal: " + count.group(1) + " segment files, then " + segmentsAfter);
		assertFalse(Files.exists(home.resolve("prePopulatorTemp")));
		assertFalse(Files.readString(home.resolve("conf/itom_wrapper.conf")).contains("DisDataPrePopulationStart"));
	}

	@Test
	void missingDatabaseParamsEndsWith255() throws Exception {
		assertEquals(255, start("002_torteren", tempDir), output);
		// toRealPath resolves links in the temporary path, since the printed reason shows the path
		// in that form.
		assertTrue(output.contains("Reason: " + tempDir.toRealPath().resolve("conf/database_params.conf") + " file doesn't exist."), output);
	}
}
