package com.zenlevik.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole text files (UTF-8).
 */
public class FileUtils {
	/**
	 * The file's text, or null when the file is missing or cannot be read.
	 */
	public static String readStringFromFile(String path) {
		File file = new File(path);
		if (!file.isFile()) return null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.closeIO(in);
		}
	}

	/**
	 * Replaces the file's content with the text.
	 */
	public static void writeString2File(String text, String path) {
		if (text == null) return;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeIO(out);
		}
	}
}
