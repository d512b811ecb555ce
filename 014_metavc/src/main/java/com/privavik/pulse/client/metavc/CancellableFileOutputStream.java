package com.privavik.pulse.client.metavc;

import com.privavik.pulse.common.delivery.model.CancellableOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file output stream that allows cancellation with roll back of the file.
 * This class allocates a temporary file alongside the final file being written.
 * The temporary file is used so that the state of the last copy of the file is
 * maintained in case the write is cancelled. When completed, the temp file will
 * be renamed to the final file name to emulate atomic directory operations.
 */
public class CancellableFileOutputStream extends CancellableOutputStream {

	/*
	 * The final file we are adjusting.
	 */
	private File targetFile;

	/*
	 * The temp file for this change. This is where we'll actually be writing. If
	 * cancelled, then we'll have to delete this file. Otherwise, when we are
	 * done, we'll rename it after deleting the original.
	 */
	private File tempFile;

	/*
	 * If we cancelled or completed, then don't rename or delete anything again.
	 */
	private boolean done = false;

	/**
	 * Create a cancellableFileOutputStream
	 * 
	 * @param targetFile
	 * @throws FileNotFoundException
	 */
	public CancellableFileOutputStream(File targetFile) throws FileNotFoundException {
		// The stream writes to "<name>.new" in the same directory as the target. makeTempFile is
		// called again below to record that same path, because super must be called first.
		super(new FileOutputStream(makeTempFile(targetFile)));
		this.targetFile = targetFile;
		this.tempFile = makeTempFile(targetFile);
	}

	/*
	 * Make the temporary file for this file.
	 */
	private static File makeTempFile(File fileToHandle) {
		// Keeping the same parent directory keeps the later rename inside one directory. For
		// example, "data.xml" is written through "data.xml.new".
		return new File(fileToHandle.getParentFile(), fileToHandle.getName() + ".new");
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Closes the file and renames the temp file to the specified file name, after
	 * clearing it.
	 */
	@Override
	public void close() throws IOException {
		super.close();
		// If already done, then ignore this.
		if (done)
			return;
		// Set before the rename so a second close does nothing, even when the rename below fails
		// and throws.
		done = true;
		// The original is removed first because File.renameTo may not replace an existing file on
		// some platforms. From here on, only the temp file holds content until the rename
		// succeeds.
		targetFile.delete();
		// Sometimes there's a time delay until the file is ready to be renamed.
		// Try up to 4 times, waiting 3 seconds after each failed attempt.
		int lives = 4;
		while (true) {
			if (tempFile.renameTo(targetFile)) {
				return;
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ie) {
				// The world is ending, but ignore and try again.
			}
			// There are four attempts with a 3 second sleep after each failure, so it waits about
			// 12 seconds before throwing.
			lives--;
			if (lives == 0)
				break;
		}
		throw new IOException("Unable to successfully rename " + tempFile + " to " + targetFile);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Closes the file and deletes the temporary file. The original file is
	 * untouched.
	 */
	@Override
	public void cancel() {
		// If already cancelled or completed, then ignore this.
		if (done)
			return;
		done = true;
		try {
			super.close();
			tempFile.delete();
		} catch (IOException e) {
		}
	}
}
