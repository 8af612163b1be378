/*
 * Stand-in for the server framework's FileAccessUtil: removes folders with commons-io.
 */
package com.adventnet.me.fileaccess;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FileAccessUtil {

	public static FileAccessUtil getFileAccessAPI() {
		return new FileAccessUtil();
	}

	/**
	 * Returns whether the folder is gone.
	 */
	public boolean deleteDirectory(String directory) {
		FileUtils.deleteQuietly(new File(directory));
		return !new File(directory).exists();
	}
}
