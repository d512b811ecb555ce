/*
 * Presents a directory as a JarOutputStream so that a jar writer, such as the Pack200 unpacker,
 * expands entries straight into files under destinationDirectory. The superclass writes only to a
 * discarding stream. Each putNextEntry closes the previous file and opens a new one, and writes go
 * to that file until the next entry, closeEntry, finish or close. Names ending in .pack.gz lose
 * that suffix, and their bytes pass through an UnpackingOutputStream.
 */
package com.privavik.pulse.installer.processor.offline.copybundled;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

@SuppressWarnings("deprecation")
public class DirectoryOutputStream extends JarOutputStream
{
	private final File destinationDirectory;
	private OutputStream currentOut = null;
	private ZipEntry currentEntry;
	private File currentFile;

	public DirectoryOutputStream(File destinationDirectory) throws IOException
	{
		super(new NullOutputStream());
		this.destinationDirectory = destinationDirectory;
	}

	public void close() throws IOException
	{
		closeCurrentIfNeeded();
	}

	public void closeEntry() throws IOException
	{
		closeCurrentIfNeeded();
	}

	public void finish() throws IOException
	{
		closeCurrentIfNeeded();
	}

	public void flush() throws IOException
	{
		if (currentOut != null)
			currentOut.flush();
	}

	/**
	 * A directory entry only creates the folder and leaves no current file, so writes are expected
	 * only after a file entry. All names pass through entryFile, which keeps them inside
	 * destinationDirectory.
	 */
	public void putNextEntry(ZipEntry entry) throws IOException
	{
		closeCurrentIfNeeded();

		if (entry.isDirectory())
		{
			entryFile(destinationDirectory, entry.getName()).mkdirs();
			return;
		}

		currentEntry = entry;
		String name = entry.getName();
		boolean packed = false;
		if (name.endsWith(".pack.gz"))
		{
			packed = true;
			name = name.substring(0, name.length() - 8);
		}
		currentFile = entryFile(destinationDirectory, name);
		currentFile.getParentFile().mkdirs();
		currentOut = new BufferedOutputStream(new FileOutputStream(currentFile),
				65536);
		if (packed)
			currentOut = new UnpackingOutputStream(currentOut);
	}

	private static File entryFile(File base, String name) throws IOException
	{
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
		{
			throw new IOException("Entry is outside of the target folder: "
					+ name);
		}
		return file;
	}

	/**
	 * Applies the entry's time after closing when it has one; with nothing open, the call does
	 * nothing.
	 */
	private void closeCurrentIfNeeded() throws IOException
	{
		if (currentOut != null)
		{
			currentOut.close();
			if (currentEntry.getTime() != -1L)
			{
				currentFile.setLastModified(currentEntry.getTime());
			}
			currentOut = null;
			currentEntry = null;
			currentFile = null;
		}
	}

	/**
	 * Compression settings have no effect, since entries are written as plain files.
	 */
	public void setComment(String comment)
	{
	}

	public void setLevel(int level)
	{
	}

	public void setMethod(int method)
	{
	}

	public synchronized void write(byte[] b, int off, int len)
			throws IOException
	{
		currentOut.write(b, off, len);
	}

	public void write(int b) throws IOException
	{
		currentOut.write(b);
	}

	/**
	 * Target for the superclass, so any output it writes itself is discarded.
	 */
	private static final class NullOutputStream extends OutputStream
	{
		public void write(byte[] b)
		{
			// do nothing
		}

		public void write(byte[] b, int off, int len)
		{
			// do nothing
		}

		public void write(int b)
		{
			// do nothing
		}
	}
}
