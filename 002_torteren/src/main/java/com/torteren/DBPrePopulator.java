/*
 * Runs a single database pre-population pass on an installed server, then ends the JVM with status
 * 0, or with -1 through exitProcess on most failures. initialDoAndChecks must run first: it sets
 * the two path fields that every later step builds on and rewrites the config files. The server is
 * then started by its script on a background thread, and its logs are watched until population
 * finishes. It is stopped the same way, and the steps wait until PostgreSQL has really shut down
 * before WAL cleanup runs and is verified. The last step reverts the config marker and deletes the
 * temp file.
 */
package com.torteren;

import com.adventnet.mfw.ConsoleOut;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class DBPrePopulator {
	
	/**
	 * Canonical server.home, set in initialDoAndChecks; the bin, conf and logs paths all derive
	 * from it, so it is null until that step has run.
	 */
	private String home = null;
	/**
	 * Canonical db.home; its data folder holds postmaster.pid, pg_log, pg_wal and the cleanup
	 * status file checked later.
	 */
	private String dbHome = null;

	/**
	 * Each step blocks until its check passes or the JVM exits, so the order is the contract: the
	 * completion marker comes before the stop, and the confirmed PostgreSQL shutdown comes before
	 * the WAL directory is touched.
	 */
	private void initiateDBPrePopulation() {
		println("DBPrePopulator.initiateDBPrePopulation() :: DB PrePopulation Invoked..!");
		initialDoAndChecks();
		updateItomWrapper();
		startService();
		checkForDBPopulateCompletion();
		stopService();
		isPgSQLProperlyShutDown();
		try {
			// Any exception from the cleanup ends the run here, so isPgWalExecuted only runs after
			// a cleanup that returned normally.
			CleanupPGWal cleanupPgWal = new CleanupPGWal(home);
			cleanupPgWal.startProcess();
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while executing pg_wal cleanup. " + ex.getMessage());
		}
		isPgWalExecuted();
		postDPPHandling();
		println("\n*****************************************************************************");
		println("* DBPrePopulator.initiateDBPrePopulation() :: DB PrePopulation Completed..! *");
		println("*****************************************************************************\n");
	}
	
	private void initialDoAndChecks() {
		println("DBPrePopulator.initialDoAndChecks() :: Initial Do's and checks started.");
		try {
			// If either property is unset, new File(null) throws NullPointerException, which is
			// caught below and ends the process.
			home = new File(System.getProperty("server.home")).getCanonicalPath();
			dbHome = new File(System.getProperty("db.home")).getCanonicalPath();
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception while getting product home & DB path.");
		}
		try {
			// Marker file kept for the whole run; postDPPHandling deletes it, and nothing here
			// reads it.
			File tempFile = new File(home + File.separator + "prePopulatorTemp");
			if ( !tempFile.exists() ) {
				tempFile.createNewFile();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception while creating temp file for DBPrePopulation.");
		}
		try {
			File databaseParams = new File(home + File.separator + "conf" + File.separator + "database_params.conf").getCanonicalFile();
			if (!databaseParams.exists()) {
				exitProcess(databaseParams + " file doesn't exist.");
			}
			// Only lines containing "localhost:13306" are rewritten, and every "13306" on such a
			// line is replaced; for example, with port 45012 the text "localhost:13306/db" becomes
			// "localhost:45012/db". If the random pick happens to be 13306, the file is left as it
			// is.
			int dbPort = getRandomFreePort();
			println("DBPrePopulator.initialDoAndChecks() :: Proceeding with DB port: "+dbPort);
			if ( dbPort != 13306 ) {
				FileWriter fileWriter = null;
				try (BufferedReader buffer = new BufferedReader(new FileReader(databaseParams))) {
					StringBuilder builder = new StringBuilder();
					String str;
					// Lines are rejoined with "\n", so the rewritten file always ends with a
					// newline and uses "\n" endings.
					while ((str = buffer.readLine()) != null) {  
						if (str.contains("localhost:13306")) {
							str = str.replace("13306", String.valueOf(dbPort));
						}
						builder.append(str).append("\n");
					}
					String paramsStr = builder.toString();
					// The whole file is already held in the builder, because opening the
					// FileWriter truncates it.
					fileWriter = new FileWriter(databaseParams);
					fileWriter.write(paramsStr);
					fileWriter.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
					exitProcess("Exception occurred while checking for DB port occupy & updating database_params.conf file.");
				} finally {
					if (fileWriter != null) {
						try {
							fileWriter.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while checking for DB port occupy & updating database_params.conf file.");
		}
		String nfaPropeties = home + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties";
		Properties nfaProps =  new Properties();
		try (FileInputStream input = new FileInputStream(nfaPropeties)) {
			nfaProps.load(input);
			// Sets the key to the literal text NETFLOW_PORT; store then rewrites the whole file
			// with a comment header, and the original comments are not kept.
			nfaProps.setProperty("NETFLOW_LISTENER_PORT", "NETFLOW_PORT");
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while loading conf/netflow/nfa.properties file");
		}
		try (FileOutputStream output = new FileOutputStream(nfaPropeties)) {
			nfaProps.store(output, "Updated for Data PrePopulation");
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while updating conf/netflow/nfa.properties file");
		}
		println("DBPrePopulator.initialDoAndChecks() :: Initial Do's and checks completed.");
	}

	/**
	 * 1024 + nextInt(64511) spans 1024 to 65534, because the bound is exclusive. A port counts as
	 * free when an SSL server socket can bind to it, and the loop retries with new random ports
	 * without any attempt limit.
	 */
	private int getRandomFreePort() {
		SecureRandom random = new SecureRandom();
		// Generating random port number within the specified range
		int port = 1024 + random.nextInt(64511);
		SSLServerSocketFactory sslFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
		while ( true ) {
			// The socket is closed at once by try-with-resources; only the successful bind
			// matters.
			try (SSLServerSocket sslServerSocket = (SSLServerSocket) sslFactory.createServerSocket(port)) {
				break;
			} catch (Exception ex) {
				port = 1024 + random.nextInt(64511);
				println("DBPrePopulator.getFreePort() :: Exception msg: " + ex.getMessage());
			}
		}
		return port;
	}

	/**
	 * Appends a JVM option whose index comes from the wrapperaddnumber property, for example
	 * "wrapper.java.additional.3970=-DisDataPrePopulationStart=true" with the default.
	 * postDPPHandling removes this exact text, so both must see the same property value.
	 */
	private void updateItomWrapper() {
		String itomWrapperConf = home + File.separator + "conf" + File.separator + "itom_wrapper.conf";
		File wrapperFile = new File(itomWrapperConf);
		if (wrapperFile.exists()) {
		    try (BufferedWriter bw = new BufferedWriter(new FileWriter(wrapperFile, true))) {
				// Appending last wrapper.java.additional number to add new property
				String wrapperaddnumber = System.getProperty("wrapperaddnumber","3970");
				bw.append("\nwrapper.java.additional."+wrapperaddnumber+"=-DisDataPrePopulationStart=true");
			} catch (Exception ex) {
				ex.printStackTrace();
				exitProcess("Exception occurred while adding property in itom_wrapper.conf file.");
			}
		} else {
			exitProcess("\"conf/itom_wrapper.conf\" file doesn't exist.");
		}
		println("DBPrePopulator.updateItomWrapper() :: isDataPrePopulationStart=true property updated in \"conf\\itom_wrapper.conf\" file.");
	}

	/**
	 * invokeStartStopThread returns as soon as the script is launched, so readiness is judged only
	 * by "Connect to:" appearing in logs/wrapper.log after a fixed 60 s pause.
	 */
	private void startService() {
		println("DBPrePopulator.startService() :: Going to start OpManager..");
		invokeStartStopThread(true);
		try {
			Thread.sleep(60000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		checkForLogPrints("wrapper.log", "Connect to:", null, null);
		println("DBPrePopulator.startService() :: OpManager started successfully..!");
	}

	/**
	 * "Shutdown failed" anywhere in wrapper.log ends the run; "Stopping Module processors" only
	 * limits which lines are printed as the trace.
	 */
	private void stopService() {
		println("DBPrePopulator.stopService() :: Going to stop OpManager..");
		invokeStartStopThread(false);
		try {
			Thread.sleep(30000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		checkForLogPrints("wrapper.log", "Wrapper Stopped", "Stopping Module processors", "Shutdown failed");
		println("DBPrePopulator.stopService() :: OpManager stopped successfully..!");
	}

	/**
	 * The script runs on a non-daemon thread, so the caller does not wait for it. If the thread
	 * calls exitProcess, the whole JVM still ends.
	 */
	private void invokeStartStopThread(boolean isStart) {
		String threadName = isStart ? "StartThread" : "ShutdownThread";
		try {
			// Define a Runnable object for the thread
			Runnable runnable = () -> {
				String fileToExecute = isStart ? "run.bat" : "shutdown.bat";
				Process process = null;
				try {
					File file = new File(home + File.separator + "bin" + File.separator + fileToExecute);
					println("DBPrePopulator.invokeStartStopThread() :: " + threadName + " :: " + file.getCanonicalPath() + " file exist: " + file.exists());
					ProcessBuilder processBuilder = new ProcessBuilder(file.getCanonicalPath());
					processBuilder.directory(new File(home + File.separator + "bin"));
					// Errors go to the same file, so a script that writes much to them never blocks on a full pipe
					processBuilder.redirectErrorStream(true);
					// Appending keeps the output of both the start and the stop script in one
					// file.
					processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home + File.separator + "DPPStartStopProcess.txt")));
					process = processBuilder.start();
					// Wait for the process to complete
					int exitCode = process.waitFor();
					// Log the exit code
					println("DBPrePopulator.invokeStartStopThread() :: " + threadName + " exit code: " + exitCode);
				} catch (Exception ex) {
					ex.printStackTrace();
					exitProcess("Exception while invoking " + fileToExecute + " with ProcessBuilder.");
				} finally {
					// Destroy the process to release system resources
					if (process != null) {
						try {
							process.destroy();
						} catch ( Exception ex ) {
							ex.printStackTrace();
						}
					}
				}
			};
			Thread startThread = new Thread(runnable, threadName);
			startThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception while invoking " + threadName);
		}
	}
	
	/**
	 * First waits up to 180 one-second checks for the file to exist, then reads it from its first
	 * line as it grows. For each line, the error string is checked before the target, so a line
	 * containing both ends the run. skipStr only holds lines back from the printed trace, not from
	 * matching.
	 */
	private void checkForLogPrints(String logFileToCheck, String strToCheck, String skipStr, String errMsgStr) {
		File fileToCheck = new File(home + File.separator + "logs" + File.separator + logFileToCheck);
		boolean doSkip = false;
		if ( skipStr != null ) {
			doSkip = true;
		}
		// 3mins waiting for the file to create
		int count = 180;
		while ( count != 0 ) {
			if ( ! fileToCheck.exists() ) {
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				count--;
			} else {
				break;
			}
		}
		if ( count == 0 ) {
			exitProcess("\"" + fileToCheck.getName() + "\" file not created after a waiting period of 3mins.");
		}
		// 600 waits of 1s = 10mins
		int waitLimit = 600;
		int waitCount = 0;
		String steps = "";
		try (BufferedReader br = new BufferedReader(new FileReader(fileToCheck))) {
			String line;
			while ( true ) {
				// A null here only means the end of what has been written so far; later reads
				// return lines appended afterwards.
				if ( (line = br.readLine()) != null ) {
					if ( ! doSkip ) {
						steps += line + "\n";
					} else {
						if ( line.contains(skipStr) ) {
							doSkip = false;
						}
					}
					if( errMsgStr != null && line.contains(errMsgStr) ) {
						println("DBPrePopulator.checkForLogPrints() :: Trace: \n" + steps);
						exitProcess(errMsgStr);
					} else if ( line.contains(strToCheck) ) {
						println("DBPrePopulator.checkForLogPrints() :: String match found for \"" + strToCheck + "\"\nFull trace: \n" + steps);
						break;
					}
				} else {
					if ( waitCount == waitLimit ) {
						println("DBPrePopulator.checkForLogPrints() :: String match not found for \"" + strToCheck + "\"\nFull trace: \n" + steps);
						exitProcess("Waiting for around 10mins, \"" + strToCheck + "\" trace not found in \"" + fileToCheck.getName() + "\" log file.");
					}
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					waitCount++;
				}
			}
		} catch (Exception ex) {
			if( ! steps.isEmpty() ) {
				println("DBPrePopulator.checkForLogPrints() :: Trace: \n" + steps);
			}
			ex.printStackTrace();
			exitProcess("Exception occurred while checking for \"" + strToCheck + "\" trace in \"" + fileToCheck.getName() + "\" log file.");
		}
	}
	
	/**
	 * No error string is given, so only the 10-minute idle limit in checkForLogPrints can fail
	 * this check.
	 */
	private void checkForDBPopulateCompletion() {
		println("DBPrePopulator.checkForDBPopulateCompletion() :: Going to check for DB Populate completion.");
		checkForLogPrints("prepopulationlog_0.txt", "DYNAMIC TABLE CREATION COMPLETED", null, null);
		println("DBPrePopulator.checkForDBPopulateCompletion() :: DB Population done well.");
	}

	/**
	 * Two phases: first, postmaster.pid is polled every 10 s for up to 120000 ms. Then the .csv
	 * and .log files in pg_log are scanned for the shutdown message until another 2 minutes pass.
	 * If pg_log is missing, listFiles returns null and the loop's NullPointerException ends the
	 * run.
	 */
	private void isPgSQLProperlyShutDown() {
		try {
			File postMasterFile = new File(dbHome + File.separator + "data" + File.separator + "postmaster.pid");
			long exitTime = System.currentTimeMillis() + (2 * 60 * 1000);  // exit time 2min
			while ( System.currentTimeMillis() < exitTime && postMasterFile.exists() ) {
				Thread.sleep(10000);
			}
			if( postMasterFile.exists() ) {
				exitProcess("PgSQL not stopped properly. \"postmaster.pid\" file still exist.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while checking for PgSQL shutdown with postmater.pid file.");
		}
		try {
			File directory = new File(dbHome + File.separator + "data" + File.separator + "pg_log");
			File[] files = directory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String fileName) {
					return fileName.endsWith(".csv") || fileName.endsWith(".log");
				}
			});
			String line = null;
			long exitTime = System.currentTimeMillis() + (2 * 60 * 1000);  // exit time 2min
			// Each pass rereads every file from its start, with no pause between passes; the
			// "shutting down" line is only logged.
			while ( System.currentTimeMillis() < exitTime ) {
				for( File file : files ) {
					try (BufferedReader input = new BufferedReader(new FileReader(file))) {
						while ((line = input.readLine()) != null) {
							if ( line.contains("shutting down") ) {
								println("DBPrePopulator.isPgSQLProperlyShutDown() :: " + file.getName() + ":: PgSQL shutdown invoked.");
							}
							if ( line.contains("database system is shut down") ) {
								println("DBPrePopulator.isPgSQLProperlyShutDown() :: " + file.getName() + ":: PgSQL is shutdown.");
								return;
							}
						}
					}
				}
			}
			exitProcess("PgSQL not stopped properly. Shutdown trace not found in pg_log file.");
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while checking for PgSQL shutdown with trace in pg_logs.");
		}
	}

	/**
	 * WAL segments are counted as 16 MiB each. The check passes when there are at most two files
	 * or the sizes sum exactly to count × 16 MiB; for example, 5 files must total 83,886,080
	 * bytes.
	 */
	private void isPgWalExecuted() {
		File pgWalFile = new File(dbHome + File.separator + "data" + File.separator + "pg_wal");
		if ( pgWalFile.exists() &&  pgWalFile.isDirectory() ) {
			// Subdirectories are listed too, but the isFile test leaves them out of both the count
			// and the size.
			File[] files = pgWalFile.listFiles();
			long totalSizeInBytes = 0;
			int totalFiles = 0;
			for (File file : files) {
				if (file.isFile()) {
					totalFiles++;
					totalSizeInBytes += file.length();
				}
			}
			// 16L makes the product long; in int, 128 files × 16 MiB = 2^31 would overflow.
			if( totalFiles > 2 && totalSizeInBytes != (totalFiles*16L*1024*1024) ) {
				exitProcess("pg_wal cleanup not executed properly. Files count: " + totalFiles + " :: Folder size (in Bytes): " + totalSizeInBytes );
			}
		} else {
			exitProcess("pgsql/data/pg_wal folder doesn't exist.");
		}
		String statusPropFile = dbHome + File.separator + "data" + File.separator + "dbprepopulation_status.properties";
		Properties statusProps = new Properties();
		// A missing status file or missing keys fail: the keys default to "", which matches
		// neither "1.0" nor "true".
		try (FileInputStream input = new FileInputStream(statusPropFile)) {
			statusProps.load(input);
			String version = statusProps.getProperty("pgcleanup_tool_version", "").trim();
			String status = statusProps.getProperty("pgcleanup_tool_status", "").trim();
			if ( !version.equals("1.0") || !status.equals("true") ) {
				exitProcess("pg_wal cleanup not executed properly. Version: " + version + " :: Status: " + status);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while checking pg_wal proper execution.");
		}
		println("DBPrePopulator.isPgWalExecuted() :: pg_wal cleanup execution check completed..!");
	}
	
	private void postDPPHandling() {
		File tempFile = new File(home + File.separator + "prePopulatorTemp");
		// Fails only when the file exists and cannot be deleted.
		if ( tempFile.exists() && !tempFile.delete() ) {
			exitProcess("Unable to delete the temp file created for DBPrePopulation.");
		}
		// Removes the line that updateItomWrapper appended, so a later start of the server doesn't populate again.
		String itomWrapperConf = home + File.separator + "conf" + File.separator + "itom_wrapper.conf";
		try {
			String wrapperaddnumber = System.getProperty("wrapperaddnumber","3970");
			// Both the read and the write use the platform default charset. replace removes every
			// copy of the appended text, including its leading newline; if wrapperaddnumber now
			// differs, nothing matches and the file is written back unchanged.
			String wrapperConf = new String(Files.readAllBytes(Paths.get(itomWrapperConf)));
			Files.write(Paths.get(itomWrapperConf), wrapperConf.replace("\nwrapper.java.additional."+wrapperaddnumber+"=-DisDataPrePopulationStart=true", "").getBytes());
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while removing property from itom_wrapper.conf file.");
		}
		println("DBPrePopulator.postDPPHandling() :: Temp file deleted and isDataPrePopulationStart=true property removed from \"conf\\itom_wrapper.conf\" file.");
	}
	
	private void println(String msg) {
		// A new SimpleDateFormat is made on each call, so calls from the start and stop threads
		// share no formatter.
		String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		ConsoleOut.println(currentTime + " :: " + msg);
	}
	
	private void exitProcess(String msg) {
		println("Exiting DBPrePopulator process. Reason: " + msg);
		// Called from the worker threads as well; System.exit ends the whole JVM, whichever thread
		// calls it.
		System.exit(-1);
	}
	
	public static void main(String[] args) {
		DBPrePopulator dbPrePopulator = new DBPrePopulator();
		dbPrePopulator.initiateDBPrePopulation();
		// The explicit exit ends the JVM even if a start or stop thread is still waiting on its
		// script.
		System.exit(0);
	}

}
