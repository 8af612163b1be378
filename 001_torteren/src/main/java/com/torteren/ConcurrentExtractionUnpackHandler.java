/*
 * Runs a fixed set of batch scripts from the working directory at the same time, each through cmd
 * /c with the home directory as its argument, and records the outcome in
 * installationTimeDetails.properties in the home directory. main reads the arguments and checks
 * for the fallback marker, then startProcessAndWait starts every process first. After that it
 * gives each process a waiter thread, and every waiter counts down one shared latch. A non-zero
 * exit from a required script records FAILED and ends the JVM with that script's code. When the
 * optional plugin script succeeds, its waiter runs two more scripts in turn; any plugin failure is
 * only logged and cleaned up. The static fields homeDir, workingDir, st and apmTaskThread are set
 * before the worker threads read them.
 */
package com.torteren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

public class ConcurrentExtractionUnpackHandler {
    static final String UNZIP_LIB = "unzipLib.bat";
    static final String UNZIP_CLASS = "unzipClasses.bat";
    static final String UNZIP_PGSQL = "unzipPgsql.bat";
    static final String UNZIP_OTHERS = "unzipRemainFoldersAndFiles.bat";
    static final String UNPACK_LIB = "unpackLib.bat";
    static final String UNPACK_CLASSES = "unpackClasses.bat";
    static final String APM_PLUGIN_BAT = "apmplugin.bat";
    static final String APM_MANAGER_DIR = "AppManager";
    /**
     * These paths are relative: runApmSecondStage and deleteAppManagerFolder resolve them against
     * homeDir, while the plugin script itself is looked up in workingDir.
     */
    static final String APM_UNPACK_DIR = APM_MANAGER_DIR + File.separator + "unpack";
    static final String APM_UNZIP_CLASSES = APM_UNPACK_DIR + File.separator + "unzipClasses.bat";
    static final String APM_UNZIP_OTHERS = APM_UNPACK_DIR + File.separator + "unzipOthers.bat";
    static final String APM_WORKING_DIR = APM_MANAGER_DIR + File.separator + "working";
    static final String APM_ERROR_LOG = "apmplugin_extraction_error.log";
    /**
     * DateTimeFormatter is immutable, so the waiter, reader and main threads can all share this
     * one instance.
     */
    static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static String homeDir;
    static String workingDir;
    /**
     * Start time in milliseconds, set just before any process starts; the failure paths subtract
     * it to report elapsed time.
     */
    static long st;
    /**
     * Waiter thread of the plugin script; it stays null when the plugin is not included.
     */
    static Thread apmTaskThread;

    public static void main(String[] args) {
        try {
			// The working directory comes first and the home directory second; a third argument,
			// the edition, is optional.
			if (args.length < 2) {
				logIt("USAGE: ConcurrentExtractionUnpackHandler <Working directory> <Home directory> ");
				System.exit(1);
			}

			homeDir = args[1];
			workingDir = args[0];
			String edition = args.length >= 3 ? args[2] : "";

			// A marker file from an earlier failed run forces the caller to fall back to sequential extraction
			if (checkAndProceedNormalExtractionMode(workingDir)) {
				logIt("[INFO] || Proceeding for normal extraction and unpacking..");
				// Passing 0 records "0ms" as the time; exit code 5555 tells the caller to run the
				// sequential extraction instead.
				writeToTheFile(0, "FAILED", 5555, "Proceeding directly for Normal Extraction because of problem in previous installation");
				System.exit(5555);
			}

			logIt("[INFO] || Parallel extraction and unpacking started..");
			// The plugin runs only when the edition matches and its script exists in workingDir;
			// otherwise four tasks run.
			boolean includeApmPlugin = "OPMNexus".equals(edition)
					&& new File(workingDir, APM_PLUGIN_BAT).exists();

			st = System.currentTimeMillis();

			startProcessAndWait(includeApmPlugin);

            long timeTaken = System.currentTimeMillis() - st;
			logIt("[INFO] || Execution completed. Time taken: " + timeTaken / 1000 + " seconds");

			// This is reached only after the latch hits zero: every required script exited 0 and
			// the plugin waiter finished, whatever its outcome.
			writeToTheFile(timeTaken, "SUCCESS", 0, "ConcurrentExtractionAndUnpacking");

        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    private static void startProcessAndWait(boolean includeApmPlugin) {
        // With the plugin included there are five tasks, so the latch starts at 5 and the plugin
        // script sits at index 4.
        String[] unzipTasks = includeApmPlugin ? new String[]{UNZIP_LIB, UNZIP_CLASS, UNZIP_PGSQL, UNZIP_OTHERS, APM_PLUGIN_BAT}
        		: new String[]{UNZIP_LIB, UNZIP_CLASS, UNZIP_PGSQL, UNZIP_OTHERS};
        Process[] unzipProcesses = new Process[unzipTasks.length];
        CountDownLatch unzipLatch = new CountDownLatch(unzipTasks.length);
        try {
            for (int i = 0; i < unzipTasks.length; i++) {
                // All processes are started before any waiter exists, so the scripts run
                // concurrently while main sets up the waiters.
                unzipProcesses[i] = startProcess(unzipTasks[i]);
            }
            // The APM task is the last one, so going backwards stores its thread before any other
            // task's waiter starts and can fail.
            for (int j = unzipProcesses.length - 1; j >= 0; j --){
                // A copy of j is taken because the lambda can only capture an effectively final
                // variable.
                final int i =j;
                Thread taskThread = new Thread(() -> {
                    try {
                    	int exitValue = unzipProcesses[i].waitFor();
                        String completedTask = unzipTasks[i];
                        logIt("[INFO] || " + completedTask + " completed. Exit value:" + exitValue);
                        // APM plugin failures are tolerated; the installation continues without it
                        if (APM_PLUGIN_BAT.equals(completedTask)) {
                            if (exitValue != 0) {
                            	handleApmFailure(APM_PLUGIN_BAT, exitValue);
                            } else {
                            	// The second stage runs on this same waiter thread, so the latch
                            	// drops only after both follow-up scripts end, and main keeps
                            	// waiting for them.
                            	runApmSecondStage();
                            }
                        	// The latch drops whether the plugin succeeded or failed, so a plugin
                        	// failure never blocks the SUCCESS record.
                        	unzipLatch.countDown();
                        	return;
                        }
                        if (exitValue != 0){
                            logIt("[ERROR] || " + completedTask +" file execution failed.");
                            writeToTheFile(System.currentTimeMillis()-st, "FAILED", exitValue, completedTask);
                            // The plugin waiter is joined first so that its error log and folder
                            // cleanup can finish before System.exit stops every thread.
                            joinApmTaskThreadQuietly();
                            // Exiting from a worker thread ends the JVM even though main is
                            // blocked in await, so SUCCESS is never written; the process exit code
                            // is the script's own, for example 2.
                            System.exit(exitValue);
                        }
                        // The count is dropped only after the exit check, so the main thread
                        // never writes SUCCESS over a failing task.
                        unzipLatch.countDown();
                        logIt("INFO || "+completedTask+" file execution successfully");
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                });
                // The thread reference is stored before any waiter starts, so joinApmTaskThreadQuietly
                // can find it even when another task fails right away.
                if (APM_PLUGIN_BAT.equals(unzipTasks[i])) {
                	apmTaskThread = taskThread;
                }
                taskThread.start();
            }
            logIt("[INFO] || Waiting for unzip to complete...");
            unzipLatch.await();
            logIt("[INFO] || Exctaction completed ");
        } catch (Exception e) {
        	e.printStackTrace();
        	// A task that could not be started or waited for fails the run; -1 marks an exception
        	// rather than a script exit code.
        	writeToTheFile(System.currentTimeMillis()-st, "FAILED", -1, "ConcurrentExtractionAndUnpacking");
        	System.exit(-1);
        }
    }

    private static Process startProcess(String task) throws Exception {
        logIt("[INFO] || Starting " + task);
        // cmd /c runs the batch file, and homeDir becomes its single argument.
        ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c", workingDir + File.separator + task, homeDir);
        // Merging stderr into stdout lets one reader thread drain all the output; a process whose
        // pipe is never read can block once the buffer fills.
        processBuilder.redirectErrorStream(true);
        Process p = processBuilder.start();
        new Thread(() -> readStream(p.getInputStream(), task)).start();
        logIt("[INFO] || Started " + task);
        return p;
    }

	private static void runApmSecondStage() {
		try {
			// Both second-stage scripts receive the AppManager working directory under homeDir as
			// their argument, not homeDir.
			String apmWorkingDirArg = homeDir + File.separator + APM_WORKING_DIR;
			Process apmClassesProcess = startApmProcess(homeDir + File.separator + APM_UNZIP_CLASSES, apmWorkingDirArg, "AppManager-unzipClasses.bat");
			// The scripts run in sequence: unzipOthers starts only after unzipClasses exits with
			// 0.
			int apmClassesExitCode = apmClassesProcess.waitFor();
			logIt("[INFO] || AppManager unzipClasses.bat completed. Exit value:" + apmClassesExitCode);
			if (apmClassesExitCode != 0) {
				handleApmFailure("AppManager\\unpack\\unzipClasses.bat", apmClassesExitCode);
				return;
			}

			Process apmOthersProcess = startApmProcess(homeDir + File.separator + APM_UNZIP_OTHERS, apmWorkingDirArg, "AppManager-unzipOthers.bat");
			int apmOthersExitCode = apmOthersProcess.waitFor();
			logIt("[INFO] || AppManager unzipOthers.bat completed. Exit value:" + apmOthersExitCode);
			if (apmOthersExitCode != 0) {
				handleApmFailure("AppManager\\unpack\\unzipOthers.bat", apmOthersExitCode);
				return;
			}
			logIt("[INFO] || ApmPlugin extraction completed successfully.");
		} catch (Exception e) {
			logIt("[ERROR] || Unexpected error while extracting ApmPlugin: " + e.getMessage());
			e.printStackTrace();
			// An exception counts as a failure with code -1, so the partial folder is still
			// removed.
			handleApmFailure("AppManager second-stage unpacking", -1);
		}
	}

	/**
	 * Delegates straight to startTask, which differs from startProcess in that it runs the script
	 * path directly without cmd /c and takes its own argument and log label.
	 */
	private static Process startApmProcess(String scriptPath, String argument, String taskLabel) throws Exception {
		return startTask(scriptPath, argument, taskLabel);
	}

	private static Process startTask(String scriptPath, String argument, String taskLabel) throws Exception {
		logIt("[INFO] || Starting " + taskLabel);
		ProcessBuilder processBuilder = new ProcessBuilder(scriptPath, argument);
		processBuilder.redirectErrorStream(true);
		Process p = processBuilder.start();
		new Thread(() -> readStream(p.getInputStream(), taskLabel)).start();
		logIt("[INFO] || Started " + taskLabel);
		return p;
	}

	/**
	 * Logs to the console, appends to the error log in workingDir and removes the AppManager
	 * folder under homeDir; the latch and the properties file are left to the caller.
	 */
	private static void handleApmFailure(String stage, int exitCode) {
		String message = "WARNING: " + LocalDateTime.now().format(formatter)
				+ " - ApmPlugin extraction failed at " + stage + " with code " + exitCode
				+ " (possibly blocked by a code-integrity/Device Guard/AppLocker policy on this machine)."
				+ " The APM Plugin will be unavailable; continuing the OPM installation.";
		logIt("[WARN] || " + message);
		writeApmErrorLog(message);
		deleteAppManagerFolder();
	}

	private static void writeApmErrorLog(String message) {
		Path logFile = Paths.get(workingDir, APM_ERROR_LOG);
		try {
			// CREATE with APPEND keeps earlier lines, so each failure adds one line to the same
			// log.
			Files.write(logFile, (message + System.lineSeparator()).getBytes(),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ioe) {
			logIt("[ERROR] || Failed writing to " + logFile + ": " + ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	private static void deleteAppManagerFolder() {
		Path appManagerDir = Paths.get(homeDir, APM_MANAGER_DIR);
		if (!Files.exists(appManagerDir)) {
			return;
		}
		// Files.walk returns the root and every descendant, and sorting them in reverse order puts
		// each path before its parent.
		try (Stream<Path> walk = Files.walk(appManagerDir)) {
			logIt("[INFO] || Removing partially extracted APM Plugin folder " + appManagerDir);
			// Reverse order deletes children before their parent directories
			walk.sorted(Comparator.reverseOrder())
					.forEach(path -> {
						try {
							Files.delete(path);
						} catch (IOException ioe) {
							logIt("[ERROR] || Failed deleting " + path + ": " + ioe.getMessage());
						}
					});
		} catch (IOException ioe) {
			logIt("[ERROR] || Failed removing AppManager folder " + appManagerDir + ": " + ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	private static void joinApmTaskThreadQuietly() {
		// The field is read once, so the null check and the join use the same reference.
		Thread currentApmTaskThread = apmTaskThread;
		// Joining the current thread would never return, so the call is skipped in that case and
		// also when no plugin task exists.
		if (currentApmTaskThread == null || currentApmTaskThread == Thread.currentThread()) {
			return;
		}
		try {
			currentApmTaskThread.join();
		} catch (InterruptedException ie) {
			// The interrupt flag is restored so that later blocking calls on this thread still see
			// it.
			Thread.currentThread().interrupt();
			ie.printStackTrace();
		}
	}

    private static void readStream(InputStream inputStream, String task) {
        String line;
        logIt("[LOG] || ["+task + "] | Reading stream...");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            // The loop ends when the process closes its output; lines are decoded with the
            // platform default charset.
            while ((line = reader.readLine()) != null) {
                logIt("[LOG] || [" + task + "] | " + line);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    private static void logIt(String message) {
        // Each message goes out in one println call, so lines from concurrent threads stay whole.
        System.out.println("[" + LocalDateTime.now().format(formatter) + "] | " + message);
    }

	private static boolean checkAndProceedNormalExtractionMode(String workingDir) {
		try {
			File markerFile = new File(workingDir + File.separator + "normalInstallationProcess");
			boolean fileExists = markerFile.exists();
			logIt("normalInstallationProcess file exists ? " + fileExists);
			return fileExists;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private static void writeToTheFile(long timeTaken, String status, int exitValue, String task) {
		FileOutputStream fos = null;
		String fileName = homeDir + File.separator + "installationTimeDetails.properties";
		try {
			Properties propertyToUpdate = new Properties();
			File propsFile = new File(fileName);
			// Existing keys are loaded first so that entries written by other steps survive the
			// rewrite below.
			if (propsFile.exists()) {
				try (FileInputStream fs = new FileInputStream(propsFile)) {
					propertyToUpdate.load(fs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				propsFile.createNewFile();
			}
            String time = "";
			// For example, 850 gives "850ms" and 12345 gives "12s", because integer division drops
			// the remainder.
			if (timeTaken < 1000) {
				time = timeTaken + "ms";
			} else {
				time = timeTaken / 1000 + "s";
			}
			propertyToUpdate.setProperty("UNZIP_UNPACK_PARALLELTASK_TIMETAKEN", time);
			propertyToUpdate.setProperty("UNZIP_UNPACK_PARALLELTASK_STATUS", status);
			// The error code and failed task are written only for FAILED; the 5555 path stores the
			// marker explanation as the task.
			if ("FAILED".equals(status)) {
				propertyToUpdate.setProperty("UNZIP_UNPACK_PARALLELTASK_ERRORCODE", "" + exitValue);
				propertyToUpdate.setProperty("UNZIP_UNPACK_PARALLELTASK_FAILEDTASK", task);
			}
			// Opening the stream truncates the file, and store then rewrites every loaded and
			// updated key along with a timestamp comment.
			fos = new FileOutputStream(propsFile);
			propertyToUpdate.store(fos, null);
			logIt("[INFO] | Time updated to installationTimeDetails.properties");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
