package com.privavik.pulse.installer.processor.offline.copybundled;

import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse2.common.util.NoCloseOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * A version of {@link JarOutputStream} that is capable of on-the-fly unpacking
 * of JAR files. This JAR writer assumes that any file ending in '.pack.gz' is
 * intended to be decompressed and unpacked during the write process.
 * 
 */
public class InlineUnpackingJarOutputStream extends JarOutputStream {
	private OutputStream unpackingStream = null;

	private final JarOutputStream realJarOut;

	public InlineUnpackingJarOutputStream(OutputStream src) throws IOException {
		// The inherited stream state is never written to. Every write and entry call goes to
		// realJarOut, so the superclass only gets a sink that discards bytes.
		super(new NullOutputStream());

		realJarOut = new JarOutputStream(src);

		/* this is only needed for the delegation case */
		updateForJava17();
	}

	/**
	 * Starts a new entry. Any open unpacking stream is closed first, so the previous entry's
	 * background unpack has finished writing before this entry begins.
	 */
	public void putNextEntry(ZipEntry ze) throws IOException {
		if (unpackingStream != null) {
			unpackingStream.close();
			unpackingStream = null;
		}

		/*
		 * If we find something .pack.gz, then we replace it with the unpacked
		 * bits as we go
		 */
		if (ze.getName().endsWith(".pack.gz")) {
			String origName = ze.getName();
			// For example, "lib/a.jar.pack.gz" becomes "lib/a.jar".
			String destName = origName.substring(0, origName.length()
					- ".pack.gz".length());
			ZipEntry newJarEntry = new ZipEntry(destName);

			// We need to keep everything except the length of the entry,
			// since we are decompressing it.
			if (ze.getComment() != null)
				newJarEntry.setComment(ze.getComment());
			if (ze.getExtra() != null)
				newJarEntry.setExtra(ze.getExtra());
			// -1 means no time is set, so the new entry then gets none.
			if (ze.getTime() != -1)
				newJarEntry.setTime(ze.getTime());

			/*
			 * Duplicate entries are dropped; the first one written is kept.
			 */
			try {
				// A name that was already written makes the underlying stream throw ZipException.
				realJarOut.putNextEntry(newJarEntry);

				// The unpacked jar bytes become this entry's content. Any .pack.gz entries inside
				// that jar are unpacked again by the background job.
				unpackingStream = new UnpackingOutputStream(
						new NoCloseOutputStream(realJarOut));
			} catch (ZipException e) {
				InstallLog
						.io()
						.log(
								Level.WARNING,
								"Jar has duplicate entries of "
										+ destName
										+ " when unpacked; ignoring extra entries.");
				// Data for the dropped duplicate goes to a discard stream until the next entry.
				unpackingStream = new NullOutputStream();
			}
		} else {
			try {
				realJarOut.putNextEntry(ze);
			} catch (ZipException e) {
				InstallLog
						.io()
						.log(Level.WARNING,
								"Jar has duplicate entries of " + ze.getName()
										+ "; ignoring extra entries.");
				// Writes for the duplicate are discarded until the next putNextEntry, closeEntry,
				// finish or close.
				unpackingStream = new NullOutputStream();
			}
		}
	}

	/**
	 * All unpacked bytes must be written before the entry is closed, so the unpacking stream is
	 * closed first. Closing it can throw an unpacking failure.
	 */
	public void closeEntry() throws IOException {
		if (unpackingStream != null) {
			unpackingStream.close();
			unpackingStream = null;
		}

		realJarOut.closeEntry();
	}

	public synchronized void write(byte[] b, int off, int len)
			throws IOException {
		if (unpackingStream != null)
			unpackingStream.write(b, off, len);
		else
			realJarOut.write(b, off, len);
	}

	public void write(int b) throws IOException {
		if (unpackingStream != null)
			unpackingStream.write(b);
		else
			realJarOut.write(b);
	}

	public void write(byte[] b) throws IOException {
		if (unpackingStream != null)
			unpackingStream.write(b);
		else
			realJarOut.write(b);
	}

	public void flush() throws IOException {
		if (unpackingStream != null)
			unpackingStream.flush();
		else
			realJarOut.flush();
	}

	public void finish() throws IOException {
		if (unpackingStream != null) {
			unpackingStream.close();
			unpackingStream = null;
		}
		realJarOut.finish();
	}

	public void close() throws IOException {
		if (unpackingStream != null) {
			unpackingStream.close();
			unpackingStream = null;
		}
		realJarOut.close();
	}

	/**
	 * OutputStream that throws all data away.
	 */
	private static final class NullOutputStream extends OutputStream {
		public void write(byte[] b) throws IOException {
		}

		public void write(byte[] b, int off, int len) throws IOException {
		}

		public void write(int b) throws IOException {
		}
	}

	public void setComment(String comment) {
		realJarOut.setComment(comment);
	}

	public void setMethod(int method) {
		realJarOut.setMethod(method);
	}

	public void setLevel(int level) {
		realJarOut.setLevel(level);
	}

	/**
	 * Clears the UTF-8 flag of realJarOut's ZipCoder through reflection. If the class is absent,
	 * nothing changes. If the field is absent or inaccessible, a warning is logged and output
	 * continues with the default coder.
	 */
	private void updateForJava17() {
		Class zipCoder;
		try {
			zipCoder = Class.forName("java.util.zip.ZipCoder");
		} catch (Exception e) {
			/* if we can't find this class, we don't care */
			return;
		}

		try {
			Field zcField = ZipOutputStream.class.getDeclaredField("zc");
			zcField.setAccessible(true);
			Object zipCoderInstance = zcField.get(realJarOut);
			Field isUTF8Field = zipCoder.getDeclaredField("isUTF8");
			isUTF8Field.setAccessible(true);
			isUTF8Field.set(zipCoderInstance, new Boolean(false));
		} catch (Exception e) {
			Logger.getLogger(InlineUnpackingJarOutputStream.class.getName())
					.log(Level.WARNING,
							"Unable to override charset encoding for output Jars",
							e);
		}
	}
}
