/*
 * Stand-in for the server framework's SevenZipUtils: extracts a password archive with zip4j
 * instead of 7-Zip.
 */
package com.zoho.framework.utils.archive;

import java.io.File;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class SevenZipUtils {

	/**
	 * Leaves out every entry under a folder of an excluded name and, unless includes is null, every
	 * entry under none of the included names. Returns 0 on success, 1 on a wrong password or a broken archive.
	 */
	public static int unZip(File archive, File destination, List includes, List<String> excludes, String password) {
		try (ZipFile zip = new ZipFile(archive, password.toCharArray())) {
			for (FileHeader header : zip.getFileHeaders()) {
				String entryName = header.getFileName();
				if ((excludes != null && isUnder(entryName, excludes)) || (includes != null && !isUnder(entryName, includes))) {
					continue;
				}
				zip.extractFile(header, destination.getPath());
			}
			return 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 1;
		}
	}

	private static boolean isUnder(String entryName, List names) {
		for (String part : entryName.split("/")) {
			if (names.contains(part)) {
				return true;
			}
		}
		return false;
	}
}
