/*
 * Runs this part's handler main class in a child JVM with the arguments each test gives. It checks
 * the order in which the task scripts end, the exit code and the status written to
 * home/installationTimeDetails.properties. Each script gets home as $1, so the lines of home/order
 * list the tasks by the time each ended. Tasks and cmdOnPath must be set before start, as the
 * handler runs at once.
 */
package com.torteren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
	boolean cmdOnPath = true;

	/** Starts the handler as its caller does, with the cmd stand-in first on PATH. */
	int start(String... args) throws Exception {
		// Only target/classes is on the classpath, relative to the 003_torteren folder the tests
		// run in.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"com.torteren.ConcurrentExtractionUnpackHandler"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(true);
		if (cmdOnPath) {
			processBuilder.environment().put("PATH", new File("../stubs/bin").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
		}
		Process process = processBuilder.start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	/** Each task appends its name to <home>/order when it ends. */
	void task(String name, String body) throws Exception {
		// The body runs before the echo, so a body ending in exit leaves no line: unpackClasses
		// with "exit 7" never appears in order.
		Files.writeString(working.resolve(name + ".bat"), body + "\necho " + name + " >> \"$1/order\"\n");
	}

	Properties timeDetails() throws Exception {
		Properties props = new Properties();
		try (FileInputStream input = new FileInputStream(home.resolve("installationTimeDetails.properties").toFile())) {
			props.load(input);
		}
		return props;
	}

	@Test
	void eachUnpackStartsAfterItsOwnUnzip() throws Exception {
		task("unzipLib", "");
		task("unzipClasses", "");
		task("unzipPgsql", "sleep 1");
		task("unzipRemainFoldersAndFiles", "");
		task("unpackLib", "");
		task("unpackClasses", "sleep 2");

		assertEquals(0, start(working.toString(), home.toString()), output);

		List<String> order = Files.readAllLines(home.resolve("order"));
		assertEquals(6, order.size(), "success is written only after both unpacks: " + order);
		assertTrue(order.indexOf("unzipLib") < order.indexOf("unpackLib"));
		// unzipPgsql sleeps a second, so unpackLib ending first shows it started once unzipLib
		// ended, not after all four unzips.
		assertTrue(order.indexOf("unpackLib") < order.indexOf("unzipPgsql"), "unpackLib waits for no other unzip: " + order);
		assertTrue(order.indexOf("unzipClasses") < order.indexOf("unpackClasses"));
		assertEquals("SUCCESS", timeDetails().getProperty("UNZIP_UNPACK_PARALLELTASK_STATUS"));
	}

	@Test
	void failingUnpackEndsTheRunWithItsCode() throws Exception {
		for (String name : new String[] {"unzipLib", "unzipClasses", "unzipPgsql", "unzipRemainFoldersAndFiles", "unpackLib"}) {
			task(name, "");
		}
		// It ends last, so the main thread is free to write over what it records
		task("unpackClasses", "sleep 1; exit 7");

		assertEquals(7, start(working.toString(), home.toString()), output);

		Properties props = timeDetails();
		assertEquals("FAILED", props.getProperty("UNZIP_UNPACK_PARALLELTASK_STATUS"));
		assertEquals("7", props.getProperty("UNZIP_UNPACK_PARALLELTASK_ERRORCODE"));
		assertEquals("unpackClasses.bat", props.getProperty("UNZIP_UNPACK_PARALLELTASK_FAILEDTASK"));
	}

	@Test
	void tasksThatCannotStartFailTheRun() throws Exception {
		// This machine has no cmd of its own
		cmdOnPath = false;

		// The working folder holds no scripts here, yet the run still fails with 255 and records
		// FAILED.
		assertEquals(255, start(working.toString(), home.toString()), output);

		assertEquals("FAILED", timeDetails().getProperty("UNZIP_UNPACK_PARALLELTASK_STATUS"));
	}

	@Test
	void markerOfAnEarlierFailureAsksForNormalExtraction() throws Exception {
		// An empty marker file is enough; no task scripts are written.
		Files.createFile(working.resolve("normalInstallationProcess"));

		// An exit status keeps only its low 8 bits here; the file keeps the whole code
		assertEquals(5555 & 0xFF, start(working.toString(), home.toString()), output);
		// 5555 is 21 × 256 + 179, so the process ends with 179 while the file keeps 5555.
		Properties props = timeDetails();
		assertEquals("FAILED", props.getProperty("UNZIP_UNPACK_PARALLELTASK_STATUS"));
		assertEquals("5555", props.getProperty("UNZIP_UNPACK_PARALLELTASK_ERRORCODE"));
	}

	@Test
	void fewerThanTwoArgumentsPrintTheUsage() throws Exception {
		// One argument alone gives exit code 1 and the usage line.
		assertEquals(1, start(working.toString()), output);
		assertTrue(output.contains("USAGE: ConcurrentExtractionUnpackHandler <Working directory> <Home directory>"), output);
	}
}
