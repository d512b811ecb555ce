// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip whose entries are named once: a second entry of a name already written is skipped.
 */
public class ZipOutputWrapper {

	private final ZipOutputStream out;
	private final Set<String> names = new HashSet<String>();

	public ZipOutputWrapper(OutputStream stream) {
		out = new ZipOutputStream(stream);
	}

	public void zipEntry(ZipEntry entry, InputStream in) throws IOException {
		if (!names.add(entry.getName())) {
			return;
		}
		ZipEntry copy = new ZipEntry(entry.getName());
		copy.setTime(entry.getTime());
		out.putNextEntry(copy);
		if (!entry.isDirectory()) {
			in.transferTo(out);
		}
		out.closeEntry();
	}

	public void zipBytes(String name, ByteArrayOutputStream bytes) throws IOException {
		if (names.add(name)) {
			out.putNextEntry(new ZipEntry(name));
			bytes.writeTo(out);
			out.closeEntry();
		}
	}

	public void zipFile(String name, File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			ZipEntry entry = new ZipEntry(name);
			entry.setTime(file.lastModified());
			zipEntry(entry, in);
		}
	}

	/**
	 * Ends the zip without closing the stream under it.
	 */
	public void finish() throws IOException {
		out.finish();
	}
}
