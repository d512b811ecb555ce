/*
 * Unpacks per-OS archives into the artifacts tree. processArtifacts visits each
 * JetbrainsPackBuildProcessor and takes the destination from a component parameter chosen by OS.
 * Linux and macOS archives go through extractTgz, which gathers the modes of owner-executable
 * entries, and writePermissionsFile then saves those modes. Every other OS value is treated as a
 * zip and goes through unzip. Both extractors can strip the first path segment and check each
 * entry with resolveInside before writing it. The instance map is not touched by this static path;
 * callers fill it through getTargets.
 */
package com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.internal.p2.core.helpers.TarEntry;
import org.eclipse.equinox.internal.p2.core.helpers.TarException;
import org.eclipse.equinox.internal.p2.core.helpers.TarInputStream;

/**
 * Extracts the per-OS artifacts of a software pack into the artifacts directory.
 */
public class JetbrainsPackBuilder {
	
	/**
	 * Maps a component id to its executables; this class never adds entries, so it holds only what
	 * callers put into the live map returned by getTargets.
	 */
	private final Map<String, Set<JetbrainsPackComponentExecutable>> componentIds = new HashMap<>();
	private final File artifactsRootPath;

	public JetbrainsPackBuilder(final File artifactsRootPath) {
		this.artifactsRootPath = artifactsRootPath;
	}
	
	public Map<String, Set<JetbrainsPackComponentExecutable>> getTargets() {
		return componentIds;
	}
	
	public File getArtifactsRootPath() {
		return artifactsRootPath;
	}

	/**
	 * If the component has no entry, get yields null and Collections.unmodifiableSet throws
	 * NullPointerException.
	 */
	public Set<JetbrainsPackComponentExecutable> getExecPaths(final String component) {
		return Collections.unmodifiableSet(componentIds.get(component));
	}
	
	public static void processArtifacts(final File artifactsPath, final Set<JetbrainsPackBuildProcessor> artifacts) throws IOException, TarException {
		for (JetbrainsPackBuildProcessor processor : artifacts) {
			
			Logger.getLogger(JetbrainsPackBuilder.class.getName()).log(Level.INFO, MessageFormat.format("Processing os: {0} file: {1}", processor.getOs(), processor.getTarget().getName()));
			
			// The OS match is exact and case-sensitive, so any other value, including null, falls
			// through to the zip branch.
			if ("linux".equals(processor.getOs())) {
				final File updatePath = new File(artifactsPath, processor.getComponent().getParameter("intellij.linux.bin"));
				updatePath.mkdirs();
				final Map<String, Long> permissions = new HashMap<>();
				extractTgz(processor.getTarget(), updatePath, permissions, processor.isRemoveFirstEntry());
				// The chmod file sits beside the destination, not inside it: a parameter of a/bin
				// gives updatePath artifactsPath/a/bin and the file
				// artifactsPath/a/chmod-linux.txt. The zip branch writes no permissions file.
				writePermissionsFile(permissions, new File(updatePath.getParentFile(), "chmod-linux.txt"));
				
			} else if ("macosx".equals(processor.getOs())) {
				final File updatePath = new File(artifactsPath, processor.getComponent().getParameter("intellij.macosx.bin"));
				updatePath.mkdirs();
				final Map<String, Long> permissions = new HashMap<>();
				extractTgz(processor.getTarget(), updatePath, permissions, processor.isRemoveFirstEntry());
				writePermissionsFile(permissions, new File(updatePath.getParentFile(), "chmod-macosx.txt"));
				
			} else {
				final File updatePath = new File(artifactsPath, processor.getComponent().getParameter("intellij.win32.bin"));
				updatePath.mkdirs();
				unzip(processor.getTarget(), updatePath, processor.isRemoveFirstEntry());
			}
		}
	}

	/**
	 * One 1 MiB buffer is reused for every entry; the zip stream is closed in finally even if an
	 * entry fails.
	 */
	private static void unzip(final File zipFile, final File outputDir, boolean removeFirstEntry)
			throws IOException {
		final byte[] data = new byte[1024 * 1024];
		ZipInputStream fis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry ze;
			while ((ze = fis.getNextEntry()) != null) {
				String tmpFileName = ze.getName();
				if (removeFirstEntry) {
					// Stripping turns app/bin/x into bin/x, and turns the top entry app/ into an
					// empty name, which the next check skips.
					tmpFileName = new Path(tmpFileName).removeFirstSegments(1).toString();
				}
				if ("".equals(tmpFileName)) {
					continue;
				}
				
				// An entry that escapes outputDir throws here, before any file or directory is
				// created for it.
				File toFile = resolveInside(outputDir, tmpFileName);
				if (ze.isDirectory()) {
					toFile.mkdirs();
					continue;
				}

				// Zips may list files without their directory entries, so the parents are created
				// for each file.
				toFile.getParentFile().mkdirs();
				unzipToFile(ze, fis, data, toFile);
			}
		} finally {
			fis.close();
		}
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links, so an entry such as ../x resolves outside and
	 * fails. The trailing separator on the prefix stops /out2 from passing as a child of /out. A
	 * name that resolves to outputDir itself is allowed.
	 */
	private static File resolveInside(final File outputDir, final String entryName) throws IOException {
		final File out = new File(outputDir, entryName);
		final String base = outputDir.getCanonicalPath();
		final String path = out.getCanonicalPath();
		final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException(MessageFormat.format("Entry is outside of the target directory: {0}", entryName));
		}
		return out;
	}
	
	/**
	 * Reading returns -1 at the end of the current entry, so only this entry is copied; only the
	 * output stream is closed here.
	 */
	private static void unzipToFile(final ZipEntry ze, final ZipInputStream zipInputStream, final byte[] data, File toFile)
			throws FileNotFoundException, IOException {
		final FileOutputStream fos = new FileOutputStream(toFile);
		BufferedOutputStream dest = new BufferedOutputStream(fos, data.length);
		try {
			int numRead;
			while ((numRead = zipInputStream.read(data)) != -1) {
				dest.write(data, 0, numRead);
			}
		} finally {
			dest.flush();
			dest.close();
		}
		toFile.setLastModified(ze.getTime());
	}

	/**
	 * Writes one path,mode line per entry, with no newline after the last. The order follows
	 * HashMap iteration, and an empty map still creates an empty file.
	 */
	private static void writePermissionsFile(final Map<String, Long> permissions, final File permissionsFile) throws IOException {
		final Iterator<String> it = permissions.keySet().iterator();
		BufferedWriter bf = null;
		try {
			bf = new BufferedWriter(new FileWriter(permissionsFile));
			while (it.hasNext()) {
				final String fileName = it.next();
				bf.write(fileName);
				bf.write(",");
				// The mode is written as a decimal Long, so octal 0755 appears as 493.
				bf.write(permissions.get(fileName).toString());
				if (it.hasNext()) {
					bf.newLine();
				}
			}
		} finally {
			if (bf != null) {
				bf.close();
			}
		}
	}

	/**
	 * Directory entries are skipped, because each file creates its own parent folders. Names are
	 * normalised, optionally stripped, then checked against outputDir.
	 */
	private static void extractTgz(final File tgzFile, final File outputDir, final Map<String, Long> permissions, final boolean removeFirstEntry) throws IOException, TarException {
		InputStream in = new BufferedInputStream(new FileInputStream(tgzFile));
		try {
			byte[] buffer = new byte[16384];
			TarInputStream tarIn = new TarInputStream(new GZIPInputStream(in));
			TarEntry entry;
			while ((entry = tarIn.getNextEntry()) != null) {
				if (entry.getFileType() == TarEntry.DIRECTORY) {
					continue;
				}
				String tmpFileName = entry.getName();
				//Skip first slash if absolute paths
				if (tmpFileName.startsWith("/")) {
					// Together with the ./ check, /./a becomes ./a and then a.
					tmpFileName = tmpFileName.substring(1);
				}
				// Skip "current path" for relative paths.
				if (tmpFileName.startsWith("./")) {
					tmpFileName = tmpFileName.substring(2);
				}
				if (removeFirstEntry) {
					tmpFileName = new Path(tmpFileName).removeFirstSegments(1).toString();
				}
				final File out = resolveInside(outputDir, tmpFileName);
				// The AppleDouble check runs after resolveInside, so even a skipped ._ entry must
				// lie inside outputDir.
				if (out.getName().startsWith("._")) {
					// Skip AppleDouble metadata files
					continue;
				}
				//If the owner execute bit is set create a permission entry
				if ((entry.getMode() & 0x40) == 0x40) {
					permissions.put(tmpFileName, entry.getMode());
				}
				if (!out.getParentFile().isDirectory()) {
					out.getParentFile().mkdirs();
				}
				final OutputStream output = new FileOutputStream(out);
				try {
					int count;
					while ((count = tarIn.read(buffer)) >= 0) {
						output.write(buffer, 0, count);
					}
				} finally {
					output.close();
				}
			}
		} finally {
			in.close();
		}
	}
	
}
