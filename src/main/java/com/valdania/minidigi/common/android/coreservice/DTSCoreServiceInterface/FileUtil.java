package com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtil {

	/**
	 * Makes the folders and the file where missing and returns the file.
	 */
	public static File createFile(String folder, String name) throws IOException {
		File dir = new File(folder);
		dir.mkdirs();
		File file = new File(dir, name);
		file.createNewFile();
		return file;
	}
}
