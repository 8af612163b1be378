/*
 * Runs the handler's main class in a child JVM against a temporary working folder of .bat task
 * scripts and a temporary home, and checks its exit code and the status keys it writes to
 * home/installationTimeDetails.properties. tasks must run before start, since the handler runs the
 * scripts it finds there. The apmplugin.bat that tasks writes gets home as $1 and makes one unpack
 * script per name:code pair, where ${s%:*} keeps the name and ${s#*:} the code. So apmClassesExit
 * 3 gives an unzipClasses.bat that logs its argument to home/apm.log and exits 3.
 */
package com.torteren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConcurrentExtractionUnpackHandlerTest {

	@TempDir
	Path working;
	@TempDir
	Path home;
	String output;
	/**
	 * JUnit makes a new instance for each test, so clearing this in one test leaves the others
	 * with the PATH prefix.
	 */
	boolean cmdOnPath = true;

	/** Starts the handler of the OPMNexus edition as its caller does, with the cmd stand-in first on PATH. */
	int start() throws Exception {
		// The classpath and ../stubs/bin are relative, so the tests must run from the 001_torteren
		// folder; merging the error stream puts everything the handler prints into output.
		ProcessBuilder processBuilder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes:target/lib/*",
				"com.torteren.ConcurrentExtractionUnpackHandler", working.toString(), home.toString(), "OPMNexus").redirectErrorStream(true);
		if (cmdOnPath) {
			processBuilder.environment().put("PATH", new File("../stubs/bin").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
		}
		Process process = processBuilder.start();
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	/** The four unzips, the last to end with the given code, and an apmplugin.bat that lays out the AppManager scripts. */
	void tasks(int unzipPgsqlExit, int apmClassesExit) throws Exception {
		for (String name : new String[] {"unzipLib", "unzipClasses", "unzipRemainFoldersAndFiles"}) {
			Files.writeString(working.resolve(name + ".bat"), "exit 0\n");
		}
		// unzipPgsql sleeps a second first, so the other three have ended before its code, such as
		// 4 from tasks(4, 0), reaches the handler.
		Files.writeString(working.resolve("unzipPgsql.bat"), "sleep 1; exit " + unzipPgsqlExit + "\n");
		// Each AppManager script logs its name and argument to <home>/apm.log
		Files.writeString(working.resolve("apmplugin.bat"), "mkdir -p \"$1/AppManager/unpack\"\n"
				+ "for s in unzipClasses:" + apmClassesExit + " unzipOthers:0; do\n"
				+ "  printf '#!/bin/sh\\necho %s \"$1\" >> \"%s/apm.log\"\\nexit %s\\n' ${s%:*} \"$1\" ${s#*:} > \"$1/AppManager/unpack/${s%:*}.bat\"\n"
				+ "  chmod +x \"$1/AppManager/unpack/${s%:*}.bat\"\n"
				+ "done\n");
	}

	Properties timeDetails() throws Exception {
		Properties props = new Properties();
		try (FileInputStream input = new FileInputStream(home.resolve("installationTimeDetails.properties").toFile())) {
			props.load(input);
		}
		return props;
	}

	@Test
	void apmPluginStagesRunWithTheAppManagerWorkingFolder() throws Exception {
		tasks(0, 0);

		assertEquals(0, start(), output);

		// Each unpack script got home/AppManager/working as its argument, not home itself;
		// comparing whole lists also fixes unzipClasses before unzipOthers.
		String workingArg = home + File.separator + "AppManager" + File.separator + "working";
		assertEquals(List.of("unzipClasses " + workingArg, "unzipOthers " + workingArg), Files.readAllLines(home.resolve("apm.log")));
		assertEquals("SUCCESS", timeDetails().getProperty("UNZIP_UNPACK_PARALLELTASK_STATUS"));
	}

	@Test
	void failingApmStageIsLoggedAndRemovedAndTheRunGoesOn() throws Exception {
		tasks(0, 3);

		assertEquals(0, start(), output);

		assertTrue(Files.readString(working.resolve("apmplugin_extraction_error.log")).contains("AppManager\\unpack\\unzipClasses.bat with code 3"));
		assertFalse(Files.exists(home.resolve("AppManager")));
		// apm.log sits in home, outside the removed folder, so it still shows that only
		// unzipClasses ran.
		assertEquals(1, Files.readAllLines(home.resolve("apm.log")).size(), "unzipOthers.bat is skipped");
		assertEquals("SUCCESS", timeDetails().getProperty("UNZIP_UNPACK_PARALLELTASK_STATUS"));
	}

	@Test
	void failingUnzipEndsTheRunWithItsCode() throws Exception {
		tasks(4, 0);

		assertEquals(4, start(), output);

		Properties props = timeDetails();
		assertEquals("FAILED", props.getProperty("UNZIP_UNPACK_PARALLELTASK_STATUS"));
		assertEquals("4", props.getProperty("UNZIP_UNPACK_PARALLELTASK_ERRORCODE"));
		assertEquals("unzipPgsql.bat", props.getProperty("UNZIP_UNPACK_PARALLELTASK_FAILEDTASK"));
	}

	@Test
	void tasksThatCannotStartFailTheRun() throws Exception {
		tasks(0, 0);
		// This machine has no cmd of its own
		cmdOnPath = false;

		// Without the ../stubs/bin prefix the handler can't launch its scripts, and it ends with
		// 255 and records FAILED.
		assertEquals(255, start(), output);

		assertEquals("FAILED", timeDetails().getProperty("UNZIP_UNPACK_PARALLELTASK_STATUS"));
	}
}
