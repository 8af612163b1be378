/*
 * Replaces the database's pgsql/data folder with the content of a fresh binary backup, logging the
 * pg_wal folder's size and file count before and after. startProcess runs the steps in a fixed
 * order. startServer starts the standalone persistence layer and database and sets serverHome,
 * which every later path is built from. backup copies pgsql/data to
 * pgsql_temp/existing_beforebkp_data and then writes an encrypted archive into
 * pgsql_temp/backup_data. The database is stopped, and restoreAndTakeDataFolder deletes pgsql/data
 * and unzips the archive into it, falling back to the saved copy on failure. The archive password
 * exists only in this object, so backup and restore must run on the same instance.
 */
package com.torteren;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.fileaccess.FileAccessUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class CleanupPGWal extends StandAlonePersistence {
    /**
     * Sixteen random characters, made once per object. The same value encrypts the archive in
     * backup and decrypts it in restoreAndTakeDataFolder, and a new object gets a different
     * password.
     */
    private final String tempBackupPassword = generateRandomPassword();

    /**
     * Folder under serverHome holding the copy taken before backup (existing_beforebkp_data), the
     * archive folder (backup_data) and any rollback folders; restoreAndTakeDataFolder deletes it
     * after a successful run.
     */
    private final String tempBackupBasedir = "pgsql_temp";
    /**
     * Archive file name inside pgsql_temp/backup_data; restoreAndTakeDataFolder only restores when
     * a file with this name exists there.
     */
    private final String tempBackupZip = "tempPgsqlBackup.ezip";
    private Logger logger;

    public CleanupPGWal(String serverHome) {
        // Parent handlers are turned off, so messages go only to the file handler added below. If
        // creating that handler fails, the logger has no handlers at all and later log calls are
        // dropped.
        logger = Logger.getLogger("pg_walcleanuplog");
        logger.setUseParentHandlers(false);
        try {
            // Create an instance of FileHandler and add it to the logger
            String logName = "PgWalCleanup_" + System.currentTimeMillis() + "_" + Thread.currentThread().getId() + ".log";
            ConsoleOut.println("For complete logs check " +  (new File(serverHome + "/logs" + "/" + logName).getCanonicalPath()));
            FileHandler fh = new FileHandler(serverHome + "/logs" + "/" + logName);
            logger.addHandler(fh);            
            // Each record becomes one line, "[timestamp]|[LEVEL]|message", for example
            // "[...]|[WARNING]|Exception : ...", with the timestamp at millisecond precision.
            Formatter timeFormatter = new Formatter() {
                // Create a SimpleDateFormat instance for formatting the timestamp                
                private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                @Override
                public String format(LogRecord record) {
                    // Format the timestamp using the SimpleDateFormat
                    String timestamp = dateFormat.format(new Date(record.getMillis()));

                    // Build the log message with the timestamp
                    return "[" + timestamp + "]|[" + record.getLevel().getName() + "]|" + record.getMessage() + "\n";
                }
            };

            // Set the custom formatter for the FileHandler
            fh.setFormatter(timeFormatter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startProcess() throws Exception {
        // These properties are set before startServer so they are already present when the server
        // and database start in this flow.
        System.setProperty("skipOpmPreProcessor", "true");//flag to skip preprocessor operation
        System.setProperty("isPrepopulatedDBPgWALCleanupFlow", "true");//flag marking the pg_wal cleanup flow
        System.setProperty("gen.db.password", "false"); //Set false to disable dynamic db password generation

        // Here 1 means the backup succeeded and 0 means it failed or never ran. An exception from
        // startServer leaves status at 0, so the else branch below throws.
        // restoreAndTakeDataFolder uses the opposite convention, returning 0 for success.
        int status = 0;
        try {
            logger.info("Starting to work for pg_wal folder size reduction..\n Starting the server...");
            startServer(); //start stand alone persistence server
            logger.info("Server Started.. Taking backup...");
            status = backup(); //take backup of pgsql/data folder
            logger.info("Backup completed...status: " + status); 
        } catch (Exception e){
            e.printStackTrace();
            logger.warning("Exception in start process:" + e.getMessage());
        }
        finally{
            // Runs in finally so the database is stopped whether startup or backup failed. The
            // restore below deletes and rewrites pgsql/data, which cannot be done while the
            // database holds it.
            stopDB(); //stop database after pgsql/data folder is backed up
        } 

        if (status > 0) {
            logger.info("Restoring the backup........");
            // From here status holds the restore result, so any value above 0 now means failure.
            status = restoreAndTakeDataFolder(); // Restore the backup with excluded files and move the files to pgsql/data
            if (status > 0) {
                throw new Exception("Data folder restore failed, so unable to proceed to pg_wal folder cleanup");
            }
            // Only reached after a restore that returned 0. A failure of this write is printed and
            // does not stop the run.
            writeToTheFile(); // write file version and status to the properties file
            logger.info("The backup restored...........");
            try {
                // The handlers are closed only on this success path, which releases the log file.
                // getHandlers returns an array, so removing handlers inside the loop does not
                // disturb the iteration.
                for (Handler handler : logger.getHandlers()) {
                    handler.close();
                    logger.removeHandler(handler);
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
            
            ConsoleOut.println("CleanupPGWal.startProcess() :: pg_wal cleanup process completed..!");
        } else {
            throw new Exception("Data folder backup failed, so unable to proceed to pg_wal folder cleanup");
        }
    }  

    /**
     * Every path used later depends on this.serverHome, which is set here to the canonical form of
     * the server.home property. The constructor argument is used only for the log location.
     */
    public void startServer() throws Exception{
        try {
            Starter.loadSystemProperties();
            this.serverHome = (new File(System.getProperty("server.home"))).getCanonicalPath(); 
            
            // set system props server.dir and server.conf
            System.setProperty("server.dir", System.getProperty("server.home"));
            System.setProperty("server.conf", System.getProperty("server.home") + "/conf");
            
            logger.info("Started StandAlonePersistence...");
            startDB();
            DataObject dataObject = getModuleDO();
            // Walks the module rows and loads only the module named Persistence, stopping at the
            // first match. If no row has that name, no module is loaded and startup continues.
            Iterator    iterator = dataObject.getRows("Module");
            Row             row = null;
            String   modName = null;
                
            while( iterator.hasNext() ){
                row     = (Row) iterator.next();
                modName = row.get("MODULENAME").toString();
                if(modName.equals("Persistence")) {
                    ConsoleOut.print( modName);
                    loadModule( modName );    
                    break;
                }
            } // end of while
            
            // Runs after the module has loaded because it reads and writes through DataAccess.
            populateServerStatus(); 
            logger.info("Completed StandAlonePersistence...");
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown, so startProcess skips backup and its finally block still
            // stops the database.
            throw e;
        }
    }

    /**
     * Sets STATUS to 3 on the first ServerStatus row and writes the change back. Every other row
     * is left as it is.
     */
    public void populateServerStatus() throws Exception{
        DataObject serverStatusDO = DataAccess.get("ServerStatus", (Criteria) null);

        Row serverStatusRow = serverStatusDO.getFirstRow("ServerStatus");
        serverStatusRow.set("STATUS", new Integer(3));
        serverStatusDO.updateRow(serverStatusRow);
        DataAccess.update(serverStatusDO);
    }

    /**
     * Returns 1 only when the archive was written. It returns 0 if the copy of pgsql/data fails,
     * in which case no archive is attempted, or if the backup itself throws. The copy taken first
     * is the rollback source for both this method and restoreAndTakeDataFolder.
     */
    public int backup() throws Exception {
        String bkpBaseDir = serverHome + File.separator + tempBackupBasedir;

        if(!(new File(bkpBaseDir).getCanonicalFile().exists())){
            (new File(bkpBaseDir).getCanonicalFile()).mkdirs();
        }

        // current data folder to back up
        String existPGSQLFolder = serverHome + File.separator + "pgsql" + File.separator + "data";

        // archiver tool path set
        String bkpExistPGSQLFolder = bkpBaseDir + File.separator + "existing_beforebkp_data";
        // This gives the archiver path for the backup and restore steps; it is set before
        // doBackup.
        System.setProperty("tools.7zip.win.path", serverHome + File.separator + "tools" + File.separator + "archiver" + File.separator + "windows" + File.separator + "x86-64" + File.separator + "7za");

        // copy data folder to the temp pgsql_temp folder 
        boolean fileOrFolderCopyStatus = copyFileOrDirectory(new File(existPGSQLFolder).getCanonicalFile(), new File(bkpExistPGSQLFolder).getCanonicalFile());
        // A partial copy left by a failed copy is not removed here. It stays in pgsql_temp, and
        // the method returns 0.
        if(fileOrFolderCopyStatus){//proceed only if the data folder was copied to pgsql_temp

            // initialising backupProps and archive path
            String backupDir = bkpBaseDir + File.separator + "backup_data";
            // Leftover content in backup_data from an earlier run is removed with the folder, so
            // it never mixes with the new archive.
            if ((new File(backupDir).getCanonicalFile().exists())) {
                FileUtils.deleteDirectory(new File(backupDir).getCanonicalFile());
            }

            // creating archive path
            boolean bkpBackupFolderCreateStatus = (new File(backupDir).getCanonicalFile()).mkdirs();

            logger.info("Backup Dir created " + bkpBackupFolderCreateStatus);
            try {
                Properties backupPropsObj = null;
                BackupDBParams backupProps = new BackupDBParams();
                backupProps.zipFileName = tempBackupZip;
                backupProps.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
                backupProps.backupFolder = new File(backupDir);
                backupProps.archivePassword = tempBackupPassword; 

                RelationalAPI relAPI = RelationalAPI.getInstance();  
                
                backupPropsObj = new Properties();
                backupPropsObj.setProperty("backup.content.type", "binary");                

                // The result of the validity check is not read, so only an exception thrown by it
                // stops the backup.
                relAPI.getDBAdapter().getBackupHandler().isValid(backupPropsObj); 
                // Writes tempBackupZip into backup_data, encrypted with the per-instance password.
                relAPI.getDBAdapter().getBackupHandler().doBackup(backupProps); 
                return 1;
            }
            catch (Exception ex)
            {
                logger.warning("Exception :  "+ex);
                // The database is stopped before the folders are renamed, because the data folder
                // cannot be swapped while it is in use. startProcess calls stopDB again in its
                // finally block.
                stopDB();
                // we will restore from the exist data by renaming existing_beforebkp_data to data folder if it available
                if ((new File(bkpExistPGSQLFolder).getCanonicalFile().exists())){
                    // Example of the rollback: pgsql/data is moved to pgsql_temp/partial_data,
                    // then existing_beforebkp_data is moved back to pgsql/data. The rename results
                    // are only logged and never checked.
                    if ((new File(existPGSQLFolder).getCanonicalFile().exists())){//to rename corrupt datafolder to partial data folder like result
                        boolean dataFolderRenameStatus = (new File(existPGSQLFolder).getCanonicalFile()).renameTo(new File(bkpBaseDir + File.separator + "partial_data").getCanonicalFile());
                        logger.info("Rename partial data folder  " + dataFolderRenameStatus);
                    }
                    // rename existing_beforebkp_data to data folder
                    boolean dataFolderRenameStatus = (new File(bkpExistPGSQLFolder).getCanonicalFile()).renameTo(new File(existPGSQLFolder).getCanonicalFile());
                    logger.info("Rename data folder  : " + dataFolderRenameStatus);
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Recursively copies a file or folder and returns false on the first failure. Both canonical
     * paths must start with the expected source and target roots, pgsql/data and
     * pgsql_temp/existing_beforebkp_data, and this is checked again at every level.
     */
    private boolean copyFileOrDirectory(File sourceLocation, File targetLocation) {
        try {
            String srcWhitelistDir = serverHome + File.separator + "pgsql" + File.separator + "data";
            String descWhitelistDir = serverHome + File.separator + tempBackupBasedir + File.separator + "existing_beforebkp_data";
            
            if(!sourceLocation.getCanonicalPath().startsWith(srcWhitelistDir) || !targetLocation.getCanonicalPath().startsWith(descWhitelistDir)) {
                logger.warning("copyFileOrDirectory() :: Whitelist failed for source: " + sourceLocation.getCanonicalPath() + " or target: " + targetLocation.getCanonicalPath());
                return false;
            }

            if (sourceLocation.getCanonicalFile().isDirectory()) {
                if (!targetLocation.getCanonicalFile().exists()) {
                    targetLocation.getCanonicalFile().mkdirs();
                }
                // list() returns null when the path cannot be listed. The loop then throws, and
                // the catch below turns that into false. An empty folder produces an empty target
                // folder and returns true.
                String[] children = sourceLocation.getCanonicalFile().list();
                for (int i = 0; i < children.length; i++) {
                    boolean copyStatus = copyFileOrDirectory(new File(sourceLocation, children[i]).getCanonicalFile(),new File(targetLocation, children[i]).getCanonicalFile());
                    if(!copyStatus) {
                        // stop at the first failed copy
                        return false;
                    }
                }
            } else {
                return copyFile(sourceLocation.getCanonicalFile(), targetLocation.getCanonicalFile());
            }
        } catch(Exception e){
            logger.warning("Exception : " + e);
            return false;
        }
        return true;
    }

    /**
     * Copies one file in 1024-byte chunks after the same root checks as copyFileOrDirectory. It
     * returns true without writing anything when the source no longer exists, and any I/O error
     * returns false.
     */
    private boolean copyFile(File srcFile, File destFile) throws Exception {
        InputStream inFile = null;
        OutputStream outFile = null;
        logger.info("Going to copy file : " + srcFile.getAbsolutePath());  
        try {
            String srcWhitelistDir = serverHome + File.separator + "pgsql" + File.separator + "data";
            String descWhitelistDir = serverHome + File.separator + tempBackupBasedir + File.separator + "existing_beforebkp_data";
    
            if(!srcFile.getCanonicalPath().startsWith(srcWhitelistDir) || !destFile.getCanonicalPath().startsWith(descWhitelistDir)) {
                logger.warning("copyFile() :: Whitelist failed for source: " + srcFile.getCanonicalPath() + " or target: " + destFile.getCanonicalPath());
                return false;
            }

            if (srcFile.exists()) {
                String parentLoc = destFile.getParent();
                // Creates missing parent folders, so a file can be copied even when its folder was
                // not created by a directory step.
                if (parentLoc != null && !parentLoc.equals("")) {
                    if (!(new File(parentLoc).getCanonicalFile().exists())) {
                        new File(parentLoc).getCanonicalFile().mkdirs();
                    }
                }

                inFile = new FileInputStream(srcFile.getCanonicalFile());
                outFile = new FileOutputStream(destFile.getCanonicalFile());
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, so the loop stops there. The write uses len so
                // that a short last chunk does not copy stale buffer bytes.
                while ((len = inFile.read(buf)) > 0) {
                    outFile.write(buf, 0, len);
                }                
            }        
            return true;
     
        } catch(Exception e){
            logger.warning("Exception : " + e);
            return false;
        } finally {
            // Each stream is closed on its own, so a failure closing the input does not leave the
            // output open.
            if(inFile != null){
                try {
                    inFile.close();
                } catch (Exception ex){
                    logger.warning("Exception while closing input stream : " + ex);
                }
            }
            if(outFile != null){
                try {
                    outFile.close();
                } catch (Exception ex){
                    logger.warning("Exception while closing output stream : " + ex);
                }
            }
        }
    }

    /**
     * Returns 0 on success and 1 on any failure. If pgsql/data or the archive is missing, the
     * restore is skipped but pg_log is still created and pgsql_temp is still deleted, and the
     * result is 0. Both failure paths move pgsql/data to partialrestore_data and
     * existing_beforebkp_data back to pgsql/data, then return early so pgsql_temp is kept.
     */
    public int restoreAndTakeDataFolder(){
        try {
            String bkpBaseDir = serverHome + File.separator + tempBackupBasedir;
            String bkpDataDir = bkpBaseDir + File.separator + "backup_data";
            String actualDataDir = bkpBaseDir + File.separator + "existing_beforebkp_data";
            String partialDataDir = bkpBaseDir + File.separator + "partialrestore_data";
            String dataDir = serverHome + File.separator + "pgsql" + File.separator + "data";    

            boolean dataDirExistStatus = (new File(dataDir).getCanonicalFile().exists());
            boolean dataDirRenameStatus = false;

            if(dataDirExistStatus){
                // Logs pg_wal size and count before the folder is replaced, to compare with the
                // call at the end.
                printPgWalFolderDetails(dataDir + File.separator + "pg_wal");
                if((new File(bkpDataDir + File.separator + tempBackupZip).getCanonicalFile().exists())){
                    boolean isDeleteDirectory = FileAccessUtil.getFileAccessAPI().deleteDirectory(dataDir);
                    logger.info(" Data Directory Delete Status :  " + isDeleteDirectory);
                    // After a successful delete, the empty data folder is recreated as the unzip
                    // target. If the delete reports success but the folder still exists, neither
                    // branch runs and the unzip goes into the existing folder.
                    if (isDeleteDirectory && !((new File(dataDir).getCanonicalFile()).exists())){
                        boolean isCreateDataFolder = (new File(dataDir).getCanonicalFile()).mkdirs();
                        logger.info("Data Folder create status  " + isCreateDataFolder);
                    } else if(!isDeleteDirectory) {
                        logger.warning("Unable to delete data directory before restore. Directory might be in use. Please try again...");
                        // The half-deleted folder goes to partialrestore_data and the copy taken
                        // before backup becomes pgsql/data again, as after a failed unzip.
                        dataDirRenameStatus = (new File(dataDir).getCanonicalFile()).renameTo(new File(partialDataDir).getCanonicalFile());
                        logger.info("Data Folder with partially deleted data move Status :  " + dataDirRenameStatus);
                        dataDirRenameStatus = (new File(actualDataDir).getCanonicalFile()).renameTo(new File(dataDir).getCanonicalFile());
                        logger.info("Proper Data Folder taken before backup | Move Status :  " + dataDirRenameStatus);
                        return 1;
                    }
     
                    List<String> excludeFiles = new ArrayList<>();
                    // pg_log entries are skipped during extraction, which is why the folder is
                    // recreated after the unzip.
                    excludeFiles.add("pg_log");
  
                    int unzipStatus = SevenZipUtils.unZip(new File(bkpDataDir + File.separator + tempBackupZip).getCanonicalFile(), new File(dataDir).getCanonicalFile(), null, excludeFiles, tempBackupPassword);
                 
                    logger.info("unzipStatus :  " + unzipStatus);      
                    // Any non-zero status from the archiver counts as failure, and the data folder
                    // is rolled back.
                    if (unzipStatus != 0){
                        //rename partial data folder
                        logger.warning("Problem while unzip. Moving(Rename) partially restored data folder to Location :  " + new File(partialDataDir).getCanonicalPath());
                        dataDirRenameStatus = (new File(dataDir).getCanonicalFile()).renameTo(new File(partialDataDir).getCanonicalFile());
                        logger.info("Data Folder with partially restored data move Status :  " + dataDirRenameStatus);
    
                        //move data folder
                        logger.info("Moving existing Data Folder from :  " + new File(actualDataDir).getCanonicalPath());
                        dataDirRenameStatus = (new File(actualDataDir).getCanonicalFile()).renameTo(new File(dataDir).getCanonicalFile()); 
                        logger.info("Proper Data Folder taken before backup | Move Status :  " + dataDirRenameStatus);
                        return 1;
                    } else {
                        logger.info("Data folder with cleaned up pg_wal unzipped to pgsql" + " folder sucessfully.");
                    }
                }
            }     

            // create the pg_log folder if missing
            boolean dataPgLogExistStatus = (new File(dataDir + File.separator + "pg_log").getCanonicalFile().exists());
            // Needed because pg_log was excluded from the unzip. It also runs on the paths that
            // skipped the restore.
            if (dataPgLogExistStatus == false) {
                boolean dataPgLogCreateStatus = (new File(dataDir + File.separator + "pg_log").getCanonicalFile()).mkdirs();
                logger.info("data\\pg_log Folder create status " + " " + dataPgLogCreateStatus);
            }
    
            boolean bkpBaseDirExistStatus = (new File(bkpBaseDir).getCanonicalFile().exists());
            if(bkpBaseDirExistStatus){
                // Deleting pgsql_temp removes the copy taken before backup and the archive, so no
                // rollback source remains after this point.
                boolean isDeleteDirectory = FileAccessUtil.getFileAccessAPI().deleteDirectory(bkpBaseDir);
                ConsoleOut.println("Temp Directory Delete Status :  " + isDeleteDirectory);
            }
            printPgWalFolderDetails(dataDir + File.separator + "pg_wal");
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    /**
     * Only logs size and file count and never throws. The root check compares the raw string
     * against serverHome's pgsql/data, not a canonical path.
     */
    void printPgWalFolderDetails(String dir) {
        try {
            String pgDataDir = serverHome + File.separator + "pgsql" + File.separator + "data";
            if(!dir.startsWith(pgDataDir)) {
                logger.info("printPgWalFolderDetails() :: Whitelist failed for dir: " + dir);
                return ;
            }

            File pgWal = new File(dir).getCanonicalFile(); // path of pg_wal folder
            logger.info("pg_wal folder path: " + pgWal);
    
            // Size includes subfolders. Integer division rounds it down, for example 5000 bytes
            // logs as 4 kb.
            long size = FileUtils.sizeOfDirectory(pgWal); // size of the folder
            logger.info("pg_wal folder size: " + size / 1024 + " kb");
           
            // list of all files inside pg_wal folder
            File[] pgWalFilesList = pgWal.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
    
            logger.info("pg_wal files count : " + pgWalFilesList.length); 
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    void writeToTheFile() {
        FileOutputStream fos = null;
        // Record the cleanup tool version and status in a properties file inside the data folder
        String fileName = System.getProperty("server.home") + File.separator + "pgsql" + File.separator + "data" + File.separator + "dbprepopulation_status.properties";
        try {
            // Initialize properties object
            Properties propertyToUpdate = new Properties();
            File propsFile = new File(fileName);
            if (!propsFile.exists()) {
                propsFile.createNewFile();
            }
            
            // Setting version of the tool
            propertyToUpdate.setProperty("pgcleanup_tool_version", "1.0");
            propertyToUpdate.setProperty("pgcleanup_tool_status", "true");   
            
            // Opening the stream truncates the file, so only the two keys set above remain; any
            // earlier content is lost.
            fos = new FileOutputStream(propsFile);
            
            // Write to file
            propertyToUpdate.store(fos, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds 16 characters, each picked by SecureRandom from the 62 letters and digits in
     * CHAR_SET.
     */
    private String generateRandomPassword() {
        final String CHAR_SET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom secureRandom = new SecureRandom();
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            int index = secureRandom.nextInt(CHAR_SET.length());
            sb.append(CHAR_SET.charAt(index));
        }
        return sb.toString();
    }
}
