package com.privavik.pulse.common.delivery.installer.pack;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.optimizer.UnpackRecursionFlag;
import com.privavik.pulse2.common.util.NoCloseOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Wraps any output stream containing a Jar-compatible stream of bytes and inlines any encountered
 * .pack.gz files, replacing them with the same file, but in the decompressed format.
 */
public class InlineUnpackingJarOutputStream extends JarOutputStream {

	/**
	 * Receives all real output; super only ever writes to the no-op stream passed in the
	 * constructor.
	 */
	private final JarOutputStream realJarOut;
	/**
	 * Non-null while the current entry's bytes are diverted (unpacked or discarded); null means
	 * bytes pass straight to realJarOut.
	 */
	private OutputStream unpackingStream = null;
	
	// Flag to see if we are in the middle of a recursive call
	private UnpackRecursionFlag recursionFlag;
	
	/**
	 * Jar needs the stream passed to its super() constructor, but its methods are never called as we override
	 * all functionality, so we just pass a no-op stream instead.
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public InlineUnpackingJarOutputStream(OutputStream out, UnpackRecursionFlag flag) throws IOException {
		super(new NullOutputStream());
		recursionFlag = flag;
		realJarOut = new JarOutputStream(out);
		updateForJava17();
	}

	@Override
	public void putNextEntry(ZipEntry ze) throws IOException {
		// Entry has changed; any old unpacking streams must be closed
		if (unpackingStream != null) {
			unpackingStream.close();
			unpackingStream = null;
		}
		if (ze.getName().endsWith(".pack.gz")) {
			// This is a packed file; remove the ending from its filename so it gets unpacked correctly
			recursionFlag.markRecursed();
			String originalName = ze.getName();
			// Drops the 8 characters of ".pack.gz", e.g. "a.jar.pack.gz" becomes "a.jar".
			String modifiedName = originalName.substring(0, originalName.length() - 8);

			// A fresh entry is used because sizes or CRC copied from the packed form would not
			// match the unpacked bytes; only comment, extra and time carry over.
			ZipEntry entry = new ZipEntry(modifiedName);
			if (ze.getComment() != null) {
				entry.setComment(ze.getComment());
			}
			if (ze.getExtra() != null) {
				entry.setExtra(ze.getExtra());
			}
			// -1 means no time was set on the source entry.
			if (ze.getTime() != -1) {
				entry.setTime(ze.getTime());
			}
			try {
				// The entry must be open on realJarOut before anything writes into it.
				// NoCloseOutputStream keeps realJarOut open when unpackingStream is closed at the
				// next entry change.
				realJarOut.putNextEntry(entry);
				// Provide a new, unpacking stream to write into
				unpackingStream = new UnpackingOutputStream(new NoCloseOutputStream(realJarOut), recursionFlag);
			} catch (ZipException e) {
				// Received a duplicate entry, but we had to copy due to unpacking.
				// This is ignorable; move on.
				DeliveryLog.io().log(
						Level.WARNING,
						"Jar has duplicate entries of " + modifiedName
								+ " when unpacked; ignoring extra entries.");
				// Discards the duplicate's bytes so they never reach the already written entry.
				unpackingStream = new NullOutputStream();
			}
		} else {
			// This is a normal file; pass it straight to our real JarOutputStream
			try {
				realJarOut.putNextEntry(ze);
			} catch (ZipException e) {
				// Received a duplicate entry; this is ignorable.  Move on.
				DeliveryLog.io().log(
						Level.WARNING,
						"Jar has duplicate entries of " + ze.getName()
								+ "; ignoring extra entries.");
				unpackingStream = new NullOutputStream();
			}
		}
	}

	/**
	 * The unpacking stream is closed first so its remaining output lands in this entry before
	 * realJarOut closes it.
	 */
	public void closeEntry() throws IOException {
		if (unpackingStream != null) {
			unpackingStream.close();
			unpackingStream = null;
		}
		realJarOut.closeEntry();
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (unpackingStream != null) {
			unpackingStream.write(b, off, len);
		} else {
			realJarOut.write(b, off, len);
		}
		
	}

	public void write(int b) throws IOException {
		if (unpackingStream != null) {
			unpackingStream.write(b);
		} else {
			realJarOut.write(b);
		}
	}

	public void write(byte[] b) throws IOException {
		if (unpackingStream != null) {
			unpackingStream.write(b);
		} else {
			realJarOut.write(b);
		}
	}

	public void flush() throws IOException {
		if (unpackingStream != null) {
			unpackingStream.flush();
		} else {
			realJarOut.flush();
		}
	}

	/**
	 * Same order as closeEntry: pending unpacked output is flushed into the entry before the
	 * archive is finished.
	 */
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
	 * These settings are forwarded because super only feeds the no-op stream.
	 */
	public void setComment(String comment) {
		realJarOut.setComment(comment);
	}

	public void setMethod(int method) {
		realJarOut.setMethod(method);
	}

	public void setLevel(int level) {
		realJarOut.setLevel(level);
	}
	
	private void updateForJava17() {
		Class<?> ZIP_CODER_CLASS;
	    try {
	      // the following forces ZipCoder.isUTF8 of the real output stream to false
	      ZIP_CODER_CLASS = Class.forName("java.util.zip.ZipCoder");
	    } catch (Exception unused) {
	      // not needed when ZipCoder is absent
	      return;
	    }
	    try {
	      // Reaches into JDK-internal fields; if access is refused, the exception is only logged
	      // and the jar is still written with the default coder.
	      Field zc = ZipOutputStream.class.getDeclaredField("zc");
	      zc.setAccessible(true);
	      Object zipCoder = zc.get(realJarOut);
	      Field isUTF8 = ZIP_CODER_CLASS.getDeclaredField("isUTF8");
	      isUTF8.setAccessible(true);
	      isUTF8.set(zipCoder, new Boolean(false));
	    } catch (Exception e) {
	      DeliveryLog.io().log(Level.WARNING, "Unable to override charset encoding for output Jars", e);
	    }
	}
	
	/**
	 * Discards everything; used as super's sink and for bytes of skipped duplicate entries.
	 */
	private static final class NullOutputStream extends OutputStream {

		public void write(byte[] b) throws IOException {
		}

		public void write(byte[] b, int off, int len) throws IOException {
		}

		public void write(int b) throws IOException {
		}
		
	}
}
