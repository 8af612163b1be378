/*
 * Runs a one-time database pre-population. It starts the server with its own scripts, waits for
 * set lines in its logs, and then checks the database files on disk once the server has stopped.
 * main creates one instance and calls initiateDBPrePopulation, which runs each step in a fixed
 * order and ends the JVM with -1 at the first failure through exitProcess. The home and dbHome
 * fields are set in the first step, and every later path is built from them, so that step must run
 * first. The wrapper line and the temp file added before the start are removed at the end.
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
	 * Canonical server directory. It stays null until initialDoAndChecks sets it, and the bin,
	 * conf and logs paths are built from it.
	 */
	private String home = null;
	/**
	 * Canonical database directory. Its data subfolder holds postmaster.pid, pg_log, pg_wal and
	 * the cleanup status file that are checked later.
	 */
	private String dbHome = null;
	
	/**
	 * The order matters: the wrapper line must be in place before the start, population is
	 * confirmed before the stop, and the WAL cleanup runs only after the database is seen to be
	 * down. Each step either returns or ends the JVM, so reaching the banner means every check
	 * passed.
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
			// CleanupPGWal is given the server home, and any exception it throws ends the run
			// before isPgWalExecuted checks the result.
			CleanupPGWal cleanupPgWal = new CleanupPGWal(home);
			cleanupPgWal.startProcess();
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while executing pg_wal cleanup. "+ex.getMessage());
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
			// If either system property is missing, new File(null) throws a NullPointerException
			// and the run ends here.
			home = new File(System.getProperty("server.home")).getCanonicalPath();
			dbHome = new File(System.getProperty("db.home")).getCanonicalPath();
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception while getting product home & DB path.");
		}
		try {
			// The empty prePopulatorTemp file is only created here and deleted in postDPPHandling;
			// if it already exists it is left as it is.
			File tempFile = new File(home + File.separator + "prePopulatorTemp");
			if (!tempFile.exists()) {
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
			// Any port other than 13306 is written into database_params.conf; when the random pick
			// happens to be 13306, the file needs no change.
			int dbPort = getRandomFreePort();
			println("DBPrePopulator.initialDoAndChecks() :: Proceeding with DB port: " + dbPort);
			if (dbPort != 13306) {
				FileWriter fileWriter = null;
				try (BufferedReader buffer = new BufferedReader(new FileReader(databaseParams))) {
					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = buffer.readLine()) != null) {
						// Every 13306 on a matching line is replaced, so with port 40123 the line
						// "url=localhost:13306" becomes "url=localhost:40123". Other lines are
						// copied unchanged, and each line is written back ending in \n.
						if (line.contains("localhost:13306")) {
							line = line.replace("13306", String.valueOf(dbPort));
						}
						builder.append(line).append("\n");
					}
					String paramsStr = builder.toString();
					// The whole file is already in the builder before the FileWriter truncates it,
					// so nothing is lost by overwriting the file that was read.
					fileWriter = new FileWriter(databaseParams);
					fileWriter.write(paramsStr);
					fileWriter.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
					exitProcess("Exception occurred while checking for DB port "
							+ "occupy & updating database_params.conf file.");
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
			exitProcess("Exception occurred while checking for DB port occupy "
					+ "& updating database_params.conf file.");
		}
		// Updating conf/netflow/nfa.properties file
		String nfaPropeties = home + File.separator + "conf" + File.separator + "netflow"
				+ File.separator + "nfa.properties";
		// The file is loaded and its stream closed before the output stream reopens and truncates
		// it. Properties.store writes a comment and timestamp header and does not keep the file's
		// original comments or key order.
		Properties nfaProps = new Properties();
		try (FileInputStream input = new FileInputStream(nfaPropeties)) {
			nfaProps.load(input);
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
	 * Picks a random port from 1024 to 65534, since nextInt(64511) yields 0 to 64510. It keeps
	 * drawing new ports until an SSL server socket can bind one. The socket is closed at once by
	 * try-with-resources, so the port is only known to have been free at that moment.
	 */
	private int getRandomFreePort() {
		SecureRandom random = new SecureRandom();
        int port = 1024 + random.nextInt(64511);
		SSLServerSocketFactory sslFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        boolean stop = false;
        while (!stop) {
        	try (SSLServerSocket sslServerSocket = (SSLServerSocket) sslFactory.createServerSocket(port)) {
				stop = true;
			} catch (Exception ex) {
				port = 1024 + random.nextInt(64511);
				println("DBPrePopulator.getFreePort() :: Exception msg: "+ex.getMessage());
			}
		}
        return port;
	}
	
	private void updateItomWrapper() {
		String itomWrapperConf = home + File.separator 
				+ "conf" + File.separator + "itom_wrapper.conf";
		File wrapperFile = new File(itomWrapperConf);
		if (!wrapperFile.exists()) {
			exitProcess("\"conf/itom_wrapper.conf\" file doesn't exist.");
		}
		// FileWriter in append mode adds one line at the end of the file. The leading \n keeps it
		// off the last existing line, and postDPPHandling removes exactly this text, including
		// that \n.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(wrapperFile,true))) {
			// wrapperaddnumber defaults to 3970 and must have the same value here and in
			// postDPPHandling, or the removal will not match.
			String wrapperaddnumber = System.getProperty("wrapperaddnumber", "3970");
			bw.append("\nwrapper.java.additional."+wrapperaddnumber+"=-DisDataPrePopulationStart=true");
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while adding property in itom_wrapper.conf file.");
		}
		println("DBPrePopulator.updateItomWrapper() :: isDataPrePopulationStart=true "
				+ "property updated in \"conf\\itom_wrapper.conf\" file.");
	}

	private void startService() {
		println("DBPrePopulator.startService() :: Going to start OpManager..");
		// The script runs on its own thread, so this call returns at once; the fixed 60 s sleep
		// gives the server time before wrapper.log is polled for the start text.
		invokeStartStopThread(true);
		try {
			Thread.sleep(60000L);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		checkForLogPrints("wrapper.log","Connect to:",null,null);// No I18N
		println("DBPrePopulator.startService() :: OpManager started successfully..!");
	}

	private void stopService() {
		println("DBPrePopulator.stopService() :: Going to stop OpManager..");
		// After the 30 s sleep, only lines from "Stopping Module processors" on are kept for the
		// printed trace, and a "Shutdown failed" line ends the run.
		invokeStartStopThread(false);
		try {
			Thread.sleep(30000L);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		checkForLogPrints("wrapper.log","Wrapper Stopped","Stopping Module processors","Shutdown failed");// No I18N
		println("DBPrePopulator.stopService() :: OpManager stopped successfully..!");
	}

	/**
	 * Runs run.bat or shutdown.bat from home/bin on a new named thread that is never joined,
	 * appending both output and errors to DPPStartStopProcess.txt in home. An exception inside the
	 * thread calls exitProcess, which ends the whole JVM, not just that thread.
	 */
	private void invokeStartStopThread(boolean isStart) {
		final String threadName = isStart? "StartThread" : "ShutdownThread"; // No I18N
		try {
			Runnable runnable = () -> {
				String fileToExecute = isStart? "run.bat" : "shutdown.bat"; // No I18N
				Process process = null;
				try {
					File file = new File(home + File.separator + "bin" + File.separator + fileToExecute); // No I18N
					println("DBPrePopulator.invokeStartStopThread() :: "+threadName+" :: "
							+ file.getCanonicalPath()+ " file exist: " + file.exists()); // No I18N
					ProcessBuilder processBuilder = new ProcessBuilder(file.getCanonicalPath());
					processBuilder.directory(new File(home + File.separator + "bin")); // No I18N
					// Errors go to the same file, so a script that writes much to them never blocks
					// on a full pipe.
					processBuilder.redirectErrorStream(true);
					processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home + File.separator + "DPPStartStopProcess.txt"))); // No I18N   
					process = processBuilder.start();
					int exitCode = process.waitFor();
					println("DBPrePopulator.invokeStartStopThread() :: "+threadName+" exit code: " + exitCode); // No I18N
				} catch (Exception ex) {
					ex.printStackTrace();
					exitProcess("Exception while invoking " + fileToExecute + " with ProcessBuilder."); // No I18N
				} finally {
					if (process != null) {
						try {
							process.destroy();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};
			Thread startThread = new Thread(runnable, threadName);// No I18N
			startThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception while invoking " + threadName); // No I18N
		}
	}

	/**
	 * Waits through up to 180 one-second checks for logs/logFileToCheck to exist, then reads it
	 * from the beginning, sleeping one second whenever no new line is ready. It returns at the
	 * first line holding strToCheck and ends the run at a line holding errMsgStr; each line is
	 * tested for the error text first.
	 */
	private void checkForLogPrints(String logFileToCheck, String strToCheck, String skipStr, String errMsgStr) {
		File fileToCheck = new File(home + File.separator 
				+ "logs" + File.separator + logFileToCheck);// No I18N
		boolean doSkip = false;
		if (skipStr != null) {
			doSkip = true;
		}
		int count = 180;
		while (count != 0) {
			if (fileToCheck.exists()) {
				break;
			}
			count--;
			try {
				Thread.sleep(1000L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// count only reaches 0 when all 180 checks missed the file; a file found on the last check
		// leaves count at 1.
		if (count == 0) {
			exitProcess("\"" + fileToCheck.getName()
					+ "\" file not created after a waiting period of 3mins.");
		}
		// waitCount goes up only on idle reads, so time spent reading lines does not count toward
		// the limit of 600 one-second waits.
		int waitLimit = 600;
		int waitCount = 0;
		String steps = "";
		try (BufferedReader br = new BufferedReader(new FileReader(fileToCheck))) {
			String line;
			while (true) {
				// readLine returns null at the current end of the file, and a later call picks up
				// any lines the server has appended since, so the loop follows the file as it
				// grows.
				if ((line = br.readLine()) != null) {
					// While doSkip is set, lines are left out of the printed trace up to and
					// including the one holding skipStr; strToCheck and errMsgStr are still
					// matched on the skipped lines.
					if (doSkip == false) {
						steps = steps + line + "\n";
					} else if (line.contains(skipStr)) {
						doSkip = false;
					}
					if (errMsgStr != null && line.contains(errMsgStr)) {
						println("DBPrePopulator.checkForLogPrints() :: Trace: \n" + steps);
						exitProcess(errMsgStr);
					} else if (line.contains(strToCheck)) {
						println("DBPrePopulator.checkForLogPrints() :: String match "
								+ "found for \"" + strToCheck + "\"\nFull trace: \n" + steps);
						break;
					}
				} else {
					if (waitCount == waitLimit) {
						println("DBPrePopulator.checkForLogPrints() :: String match "
								+ "not found for \"" + strToCheck + "\"\nFull trace: \n" + steps);
						exitProcess("Waiting for around 10mins, \"" + strToCheck
								+ "\" trace not found in \"" + fileToCheck.getName() + "\" log file.");
					}
					try {
						Thread.sleep(1000L);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					waitCount++;
				}
			}
		} catch (Exception ex) {
			if (steps.isEmpty() == false) {
				println("DBPrePopulator.checkForLogPrints() :: Trace: \n" + steps);
			}
			ex.printStackTrace();
			exitProcess("Exception occurred while checking for \"" + strToCheck
					+ "\" trace in \"" + fileToCheck.getName() + "\" log file.");
		}
	}
	
	private void checkForDBPopulateCompletion() {
		println("DBPrePopulator.checkForDBPopulateCompletion() :: Going to check for DB Populate completion.");
		// No error text is given here, so a run that never logs the completion line ends only
		// after the 600 idle waits.
		checkForLogPrints("prepopulationlog_0.txt", "DYNAMIC TABLE CREATION COMPLETED",null, null);
		println("DBPrePopulator.checkForDBPopulateCompletion() :: DB Population done well.");
	}
	
	/**
	 * First checks every 10 s, for up to 120 s, until data/postmaster.pid is gone. It then scans
	 * the .csv and .log files in data/pg_log and returns at the first line holding "database
	 * system is shut down"; if no such line turns up within 120 s, the run ends.
	 */
	private void isPgSQLProperlyShutDown() {
		try {
			File postMasterFile = new File(dbHome + File.separator + "data" + File.separator + "postmaster.pid");
			long exitTime = System.currentTimeMillis() + 120000;
			while (System.currentTimeMillis() < exitTime) {
				if (postMasterFile.exists() == false) {
					break;
				}
				Thread.sleep(10000);
			}
			if (postMasterFile.exists()) {
				exitProcess("PgSQL not stopped properly. "
						+ "\"postmaster.pid\" file still exist.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while checking for PgSQL "
					+ "shutdown with postmater.pid file.");
		}
		try {
			File directory = new File(dbHome + File.separator
					+ "data" + File.separator + "pg_log");
			File[] files = directory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String fileName) {
					return fileName.endsWith(".csv") || fileName.endsWith(".log");
				}
			});
			String line = null;
			long exitTime = System.currentTimeMillis() + 120000;
			while (System.currentTimeMillis() < exitTime) {
				// The file list is taken once before the loop, so log files created after that are
				// not scanned; each pass rereads every listed file from its start.
				for (File file : files) {
					try (BufferedReader input = new BufferedReader(new FileReader(file))) {
						while ((line = input.readLine()) != null) {
							if (line.contains("shutting down")) {
								println("DBPrePopulator.isPgSQLProperlyShutDown() :: "+file.getName()+":: PgSQL shutdown invoked.");
							}
							if (line.contains("database system is shut down")) {
								println("DBPrePopulator.isPgSQLProperlyShutDown() :: "+file.getName()+":: PgSQL is shutdown.");
								return;
							}
						}
					}
				}
			}
			exitProcess("PgSQL not stopped properly. Shutdown trace not found in pg_log file.");
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while checking for PgSQL "
					+ "shutdown with trace in pg_logs.");
		}
	}
	
	/**
	 * Checks the outcome of CleanupPGWal in two ways: the sizes of the regular files in pg_wal,
	 * and the status properties file. With 3 files the total must be exactly 50331648 bytes; with
	 * 2 or fewer files the size is not checked.
	 */
	private void isPgWalExecuted() {
		File pgWalFile = new File(dbHome +  File.separator + "data" + File.separator + "pg_wal");
		if (pgWalFile.exists() == false || pgWalFile.isDirectory() == false) {
			exitProcess("pgsql/data/pg_wal folder doesn't exist.");
		}
		File[] files = pgWalFile.listFiles();
		long totalSizeInBytes = 0L;
		int totalFiles =0;
		for (File file : files) {
			if (file.isFile()) {
				totalFiles++;
				totalSizeInBytes += file.length();
			}
		}
		// Each WAL segment is expected to be 16 MB
		if (totalFiles > 2 && totalSizeInBytes != totalFiles * 16L * 1024 * 1024) {
			exitProcess("pg_wal cleanup not executed properly. Files count: "
					+ totalFiles + " :: Folder size (in Bytes): " + totalSizeInBytes);
		}
		String statusPropFile = dbHome + File.separator + "data" 
				+ File.separator + "dbprepopulation_status.properties";//No I18N
		Properties statusProps = new Properties();
		try (FileInputStream input = new FileInputStream(statusPropFile)) {
			statusProps.load(input);
			String version = statusProps.getProperty("pgcleanup_tool_version","").trim();// No I18N
			String status = statusProps.getProperty("pgcleanup_tool_status","").trim(); // No I18N
			// Both keys must hold pgcleanup_tool_version 1.0 and pgcleanup_tool_status true after
			// trimming; a missing key reads as an empty string and fails the check.
			if (!version.equals("1.0") || !status.equals("true")) {
				exitProcess("pg_wal cleanup not executed properly. Version: "
						+ version + " :: Status: " + status);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while checking pg_wal proper execution.");
		}
		println("DBPrePopulator.isPgWalExecuted() :: pg_wal cleanup execution check completed..!");
	}

	/**
	 * Runs last, after every check has passed, so the temp file and the wrapper line stay in place
	 * whenever the run ended early.
	 */
	private void postDPPHandling() {
		File tempFile = new File(home + File.separator + "prePopulatorTemp");
		if (tempFile.exists() && !tempFile.delete()) {
			exitProcess("Unable to delete the temp file created for DBPrePopulation.");
		}
		// Removes the line that updateItomWrapper appended, so a later start of the server does
		// not populate again.
		String itomWrapperConf = home + File.separator
				+ "conf" + File.separator + "itom_wrapper.conf";
		try {
			String wrapperaddnumber = System.getProperty("wrapperaddnumber", "3970");
			// The file is read and written back with the platform charset. replace removes every
			// copy of the appended line, and a file without it is written back unchanged.
			String wrapperConf = new String(Files.readAllBytes(Paths.get(itomWrapperConf)));
			Files.write(Paths.get(itomWrapperConf), wrapperConf.replace("\nwrapper.java.additional."
					+ wrapperaddnumber + "=-DisDataPrePopulationStart=true", "").getBytes());
		} catch (Exception ex) {
			ex.printStackTrace();
			exitProcess("Exception occurred while removing property from itom_wrapper.conf file.");
		}
		println("DBPrePopulator.postDPPHandling() :: Temp file deleted and isDataPrePopulationStart=true "
				+ "property removed from \"conf\\itom_wrapper.conf\" file.");
	}
	
	private void println(String msg) {
		// A new SimpleDateFormat is made on each call, so the main thread and the script threads,
		// which both log through here, never share one.
		String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		ConsoleOut.println(currentTime + " :: " + msg);
	}

	private void exitProcess(String msg) {
		println("Exiting DBPrePopulator process. Reason: " + msg);
		// System.exit does not return, so code after any exitProcess call never runs; when called
		// from a script thread it still ends the whole JVM.
		System.exit(-1);
	}

	public static void main(String[] args) {
		DBPrePopulator dbPrePopulator = new DBPrePopulator();
		dbPrePopulator.initiateDBPrePopulation();
		// Needed to end the JVM with status 0 even while a script thread is still running, because
		// threads started from main are non-daemon.
		System.exit(0);
	}
}
