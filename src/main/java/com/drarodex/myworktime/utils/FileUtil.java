/*
 * Finds the app's folder on external storage and reads text files whole into a string.
 */
package com.drarodex.myworktime.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * The app's folder on external storage, where exports, backups and the background image live.
 */
public class FileUtil {

	/** The MyWorkTime folder, created when missing, ending with "/". */
	public static String fileDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "MyWorkTime");
		// mkdirs does nothing when the folder already exists, so every call can make it.
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public static String getStringFromFile(File file) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Decodes with the platform's default charset. try-with-resources closes the reader when
		// reading fails too.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips "\n" and "\r\n", and each line gets one "\n" back. The result
				// therefore always ends with "\n", except for an empty file, which gives "".
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}
}
