/*
 * Helpers for shared storage: the public Download folder, media-scanner registration of a new
 * file, and newest-first ordering of file lists.
 */
package de.talrafen.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.util.Comparator;

/**
 * Files shared with other apps: the export directory and its listing.
 */
public class AndroidHelper {

	/**
	 * The public Download directory, where export, PDF and import meet. It is created when missing.
	 */
	public static File getExportDirectory() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Has no effect when the folder is already there.
		dir.mkdirs();
		return dir;
	}

	/**
	 * Makes a new file visible to other apps and over USB. Can be called from any thread.
	 */
	public static void registerFile(Context context, File file, String mimeType) {
		// The null callback means the caller is never told when the scan ends.
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { mimeType }, null);
	}

	/**
	 * Newest file first.
	 */
	public static Comparator<File> getFileComparatore() {
		return new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Swapping the arguments gives descending order, so a file modified at 2000 ms
				// sorts before one at 1000 ms; Long.compare avoids the overflow that a subtraction
				// cast to int could hit.
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		};
	}
}
