package com.privavik.pulse.common.delivery.ws;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads a temporary file and deletes it once the stream is closed.
 */
public class DeleteFileOnCloseInputStream extends FilterInputStream {

	private final File file;

	public DeleteFileOnCloseInputStream(File file) throws IOException {
		super(new BufferedInputStream(new FileInputStream(file)));
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			file.delete();
		}
	}
}
