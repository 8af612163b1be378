package com.torteren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

public class ConcurrentExtractionUnpackHandler{

	//batch files name
	static final String UNZIP_LIB = "unzipLib.bat";
	static final String UNZIP_CLASS = "unzipClasses.bat";
	static final String UNZIP_PGSQL = "unzipPgsql.bat";
	static final String UNZIP_OTHERS = "unzipRemainFoldersAndFiles.bat";
	static final String UNPACK_LIB = "unpackLib.bat";
	static final String UNPACK_CLASSES = "unpackClasses.bat";


	static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static String homeDir;
	static String workingDir;
	static long st;

	/**
	 * The arguments are passed from the other process: the working directory first, then the home directory.
	 * If fewer than two are given, the usage is printed and the application exits.
	 * @param args commandline arguments
	 */
	public static void main(String[] args) {
		try{
			if(args.length < 2){
				logIt("USAGE: ConcurrentExtractionUnpackHandler <Working directory> <Home directory> ");
				System.exit(1);
			}

			// Arguments are read in reverse order: args[0] is the working directory, args[1] the
			// home directory.
			homeDir = args[1];
			workingDir = args[0];

			// When the marker file exists, the run is marked FAILED with code 5555 and exits with
			// that code, so the caller runs normal extraction instead.
			if(checkAndProceedNormalExtractionMode(workingDir)){
				logIt("[INFO] || Proceeding for normal extraction and unpacking..");		
				writeToTheFile(0, "FAILED", 5555,"Proceeding directly for Normal Extraction because of problem in previous installation");
				System.exit(5555);	
			}
			logIt("[INFO] || Parallel extraction and unpacking started..");
			st = System.currentTimeMillis();
			startProcessAndWait();
			long timeTaken = System.currentTimeMillis()-st;			
			logIt("[INFO] || Execution completed. Time taken: "+timeTaken/1000+" seconds");
			writeToTheFile(timeTaken, "SUCCESS", 0,"ConcurrentExtractionAndUnpacking");

		}catch(Exception e){
			e.printStackTrace();		
		}
	}


	/**
	 * Start the process of batch files and unpack
	 */
	private static void startProcessAndWait(){
		String[] unzipTasks = {UNZIP_LIB, UNZIP_CLASS, UNZIP_PGSQL, UNZIP_OTHERS};
		String[] unpackTasks = {UNPACK_LIB, UNPACK_CLASSES};

		Process[] unzipProcesses = new Process[unzipTasks.length];

		CountDownLatch unzipLatch = new CountDownLatch(unzipTasks.length);
		CountDownLatch unpackLatch = new CountDownLatch(unpackTasks.length);

		//Start all unzip tasks
		try{
			for (int i = 0; i < unzipTasks.length; i++) {
				unzipProcesses[i] = startProcess(unzipTasks[i]);			
			}

			//start thread to check for unzip file and start unpacking
			for (int j = 0; j < unzipProcesses.length; j++) {
				final int i = j;
				new Thread(() -> {
					try {
						final int exitValue = unzipProcesses[i].waitFor();
						final String completedTask = unzipTasks[i];
						logIt("[INFO] || "+completedTask+" completed. Exit value:" + exitValue);
						// Counted down before any unpack starts, so the main thread's unzip wait
						// ends once every unzip has succeeded; a failed unzip leaves it waiting
						// while this thread records FAILED and exits.
						if (exitValue == 0) {
							unzipLatch.countDown();
						}


						// The unpack step runs only after its own unzip succeeds, so each unpack
						// starts as soon as its input is ready, without waiting for the other
						// unzips.
						if ( completedTask.matches(UNZIP_LIB+"|"+UNZIP_CLASS) && exitValue  == 0){
							// Index i is shared by both arrays, so only the first two unzip tasks
							// (lib and classes) have unpack batch files; their order in the two
							// arrays must match.
							Process unpackProcess = startProcess(unpackTasks[i]);
							final int exitVal = unpackProcess.waitFor();
							logIt("[INFO] || "+unpackTasks[i] + " completed. Exit value:" + exitVal);
							if (exitVal != 0 ){
								logIt("[ERROR] || "+unpackTasks[i] + " file execution failed");
								writeToTheFile(System.currentTimeMillis()-st, "FAILED", exitVal, unpackTasks[i]);
								// System.exit ends every thread, including the other running batch
								// files' readers; the failure is recorded in the properties file
								// first.
								System.exit(exitVal);

							}
							// Counted down only when an unpack succeeded, so the main thread never
							// writes SUCCESS over a failure; if lib or classes unzip fails, the
							// process exits before the main thread could block forever on this latch.
							unpackLatch.countDown();
							logIt("[INFO] || "+unpackTasks[i] + " file execution successfully");

						}else if (exitValue != 0){
							//File failed to execute
							logIt("[ERROR] || "+completedTask + " file execution failed.");
							writeToTheFile(System.currentTimeMillis()-st, "FAILED", exitValue, completedTask);
							// A non-zero exit from any unzip ends the whole run with that same
							// code, after recording which batch file failed.
							System.exit(exitValue);
						}
						logIt("INFO || "+completedTask + " file execution successfully");

					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}catch (Exception e1) {
						e1.printStackTrace();
					}
				}).start();

			} 

			//wait for both unzip and unpack to complete			
			logIt("[INFO] || Waiting for unzip to complete...");
			unzipLatch.await();	
			logIt("[INFO] || Exctaction completed ");
			logIt("[INFO] || Waiting for unpack to complete...");
			// Returns only after both unpack tasks finish, so the success record written by main
			// covers extraction and unpacking.
			unpackLatch.await();
			logIt("[INFO] || Unpacking completed ");	

		}catch(Exception e){
			e.printStackTrace();		
			// A task that could not be started or waited for fails the run with -1 instead of
			// letting main write SUCCESS.
			writeToTheFile(System.currentTimeMillis()-st, "FAILED", -1, "ConcurrentExtractionAndUnpacking");
			System.exit(-1);
		}		 
	}

	/**
	 * Method to start the process
	 * @param task
	 * @return
	 * @throws Exception
	 */
	private static Process startProcess(String task) throws Exception {
		logIt("[INFO] || Starting "+task);
		ProcessBuilder processBuilder = new ProcessBuilder(
				"cmd", "/c", workingDir + File.separator + task ,homeDir
				);
		// Stderr is merged into stdout so a single reader thread logs everything.
		processBuilder.redirectErrorStream(true);
		Process p = processBuilder.start();

		// The merged output is drained on its own thread so a batch file cannot stall on a full
		// output pipe while waitFor blocks.
		new Thread(() -> readStream (p.getInputStream(), task)).start();
		logIt("[INFO] || Started "+task);
		return p;
	}


	/**
	 * Method to read the inputStream of the process batch file(s) 
	 * @param inputStream
	 * @param task
	 */
	private static void readStream(InputStream inputStream, String task) {
		logIt("[LOG] || "+"["+task+"] | Reading stream...");

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
		{
			String line;

			while ((line = reader.readLine()) != null) {
				logIt("[LOG] || "+"["+task+"] | "+line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}

	/**
	 * logIt info
	 * @param message
	 */
	private static void logIt (String message){
		System.out.println("["+LocalDateTime.now().format(formatter)+"] | "+ message);
	}


	/**
	 * Check and proceed normal installation mode if pre-installation mode was unable to run /faulty. 
	 * If file exists then proceed directly to normal installation advanced mode.
	 *
	 * @param workingDir
	 * @return
	 */
	private static boolean checkAndProceedNormalExtractionMode(String workingDir){
		boolean fileExists = false;
		try{
			File markerFile = new File(workingDir + File.separator +"normalInstallationProcess");

			fileExists = markerFile.exists();
			logIt("normalInstallationProcess file exists ? " + fileExists);
			return fileExists;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return fileExists;
	}


	/**
	 * Method to write time taken to 'installationTimeDetails.properties'
	 * @param timeTaken
	 */
	private static void writeToTheFile(long timeTaken, String status, int exitValue, String task){
		FileOutputStream fos = null;
		String fileName = homeDir + File.separator + "installationTimeDetails.properties";
		try{

			Properties propertyToUpdate = new Properties();
			File propsFile = new File(fileName);

			// Existing entries are loaded first so keys written by other steps are kept when the
			// file is rewritten.
			if (propsFile.exists()) {    
				try (FileInputStream fs = new FileInputStream(propsFile)) {
					propertyToUpdate.load(fs);
				}catch(Exception e){
					e.printStackTrace();
				}
			} else{
				propsFile.createNewFile();
			}
			String time ="";
			// Example: 850 gives "850ms" and 12500 gives "12s"; whole seconds are truncated.
			if(timeTaken < 1000){
				time = timeTaken + "ms";
			}else{
				time = timeTaken / 1000 +"s";
			}
			propertyToUpdate.setProperty("UNZIP_UNPACK_PARALLELTASK_TIMETAKEN", time);
			propertyToUpdate.setProperty("UNZIP_UNPACK_PARALLELTASK_STATUS", status);
			// Error code and failed task are written only for failures; a later SUCCESS leaves old
			// failure keys in place.
			if("FAILED".equals(status)){
				propertyToUpdate.setProperty("UNZIP_UNPACK_PARALLELTASK_ERRORCODE", exitValue+"");
				propertyToUpdate.setProperty("UNZIP_UNPACK_PARALLELTASK_FAILEDTASK", task);
			}


			fos = new FileOutputStream(propsFile);
			propertyToUpdate.store(fos, null);

			logIt("[INFO] | Time updated to installationTimeDetails.properties");

		}catch(Exception e){
			e.printStackTrace();

		}finally {
			try{
				if (fos != null) {
					fos.close(); // releases file
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}   

	}



}
