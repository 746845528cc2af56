package com.zenlevik.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the given files into a zip written to the given stream, one entry per file under its
 * file name. Null paths and missing files are skipped. The stream is closed when zip() ends.
 */
public class CompressZip {
	private static final String Tag = "CompressZip";
	private String[] mPaths;
	private FileOutputStream mOut;

	public CompressZip(String[] paths, FileOutputStream out) {
		mPaths = paths;
		mOut = out;
	}

	public void zip() {
		ZipOutputStream zos = new ZipOutputStream(mOut);
		try {
			byte[] buf = new byte[4096];
			for (String path : mPaths) {
				if (path == null) continue;
				File f = new File(path);
				if (!f.isFile()) continue;
				FileInputStream in = new FileInputStream(f);
				try {
					zos.putNextEntry(new ZipEntry(f.getName()));
					int n;
					while ((n = in.read(buf)) > 0) {
						zos.write(buf, 0, n);
					}
					zos.closeEntry();
				} finally {
					IOUtils.closeIO(in);
				}
			}
		} catch (IOException e) {
			Log.e(Tag, "Failed to zip: " + e.getMessage());
		} finally {
			// Closing the zip stream also closes the file stream it wraps.
			IOUtils.closeIO(zos);
		}
	}
}
