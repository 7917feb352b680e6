package com.alvonia.insight.rssapp.util;

import android.util.Log;

import com.alvonia.insight.rssapp.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtils implements AppConstants{
	
	/**
	 * Copies the content of one file into another.
	 */
	public static void copyFile(final File from, final File to) throws IOException {
		final FileInputStream inStream = new FileInputStream(from);
		// Creates the target file or truncates an existing one before anything is copied. If the
		// target can't be opened, the source is closed before the error is passed on.
		final FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(to);
		} catch (final IOException ex) {
			inStream.close();
			throw ex;
		}
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		// Ziel-Datei kopieren
		try {
			inChannel = inStream.getChannel();
			outChannel = outStream.getChannel();
			// Copies from position 0 for the source size measured at this moment.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (final IOException ex) {
			throw ex;
		} finally {
			// The channels are closed before their streams. An IOException from the copy is
			// rethrown only after this cleanup.
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
			inStream.close();
			outStream.close();
		}
	}

	/**
	 * Loescht alle Dateien von dem Ordner mit dem übergebenen Pfad
	 */
	public static void deleteAllFilesInFolder(final String pathToFolder) {
		try {
			// Nur wenn es ein existierendes Verzeichnis gibt
			final File dir = new File(pathToFolder);
			// A missing path or a plain file is ignored. Only direct children are deleted, a
			// non-empty subdirectory stays, and failed deletions are not reported.
			if (dir.isDirectory()) {
				// Alle enthaltenen Dateien ermitteln und loeschen
				final String[] children = dir.list();
				for (final String element : children) {
					new File(dir, element).delete();
				}
			}
		} catch (final Exception e) {
			Log.e(TAG,
					"[FileUtils] deleteAllFilesInFolder(): " + e.getMessage());
		}
	}
	
}
