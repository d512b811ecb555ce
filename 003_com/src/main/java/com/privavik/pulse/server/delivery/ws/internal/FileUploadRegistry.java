/*
 * Allocates upload files named by the current millisecond time in a temp folder under the
 * configured data directory, and moves them to the uploads folder once finalized. An identifier's
 * key and finalized flag select its path, so the flag must change between the two location lookups
 * in finalize.
 */
package com.privavik.pulse.server.delivery.ws.internal;

import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.File;
import java.io.IOException;

public class FileUploadRegistry {
	public static UploadedFileIdentifier allocateNewFileIdentifier() {
		File file = null;
		getUploadTempDir().mkdirs();
		try {
			// Retries until createNewFile succeeds; a name already taken in the same millisecond
			// makes the loop repeat until the clock moves on.
			while (file == null || !file.createNewFile()) {
				long now = System.currentTimeMillis();
				String key = String.valueOf(now);
				file = new File(getUploadTempDir(), key);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return new UploadedFileIdentifier(
				file.getName(), false);
	}

	public static File getUploadTempDir() {
		return new File(getUploadDir(), "temp");
	}

	public static File getUploadDir() {
		return new File(getBaseDir(), "work/uploads");
	}

	/**
	 * Every path lookup calls this, so each lookup throws IllegalStateException if the property is
	 * unset or does not name an existing directory.
	 */
	private static File getBaseDir() {
		String baseDir = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
		if(baseDir == null){
			throw new IllegalStateException("com.privavik.pulse.server.delivery.data.dir must be set.");
		}
		File ret = new File(baseDir);
		if(ret.isDirectory() == false){
			throw new IllegalStateException("com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
		}
		return ret;
	}

	public static File getLocationFor(UploadedFileIdentifier id) {
		File location = new File((id.isFinalized() ? getUploadDir()
				: getUploadTempDir()), id.getKey());
		// Creates the parent folder as a side effect, so a later write or rename has a folder to
		// go into.
		location.getParentFile().mkdirs();
		return location;
	}

	public static void finalize(UploadedFileIdentifier id) throws IOException {
		File oldLocation = getLocationFor(id);
		// Setting the flag before the second lookup is what makes it resolve to the uploads folder
		// instead of temp.
		id.setFinalized(true);
		File newLocation = getLocationFor(id);
		// The rename result is not checked directly; success is judged by whether the new path
		// exists afterwards.
		oldLocation.renameTo(newLocation);
		if(!newLocation.exists()){
			throw new IOException("Could not rename " + oldLocation.getAbsolutePath() + " to " + newLocation.getAbsolutePath());
		}
	}
}
