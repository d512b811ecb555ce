/*
 * Provides the platform-neutral half of the platform services: recursive delete, visit, copy and
 * disk usage over java.io.File, process launch, tar.gz and 7z extraction, and a SHA-1 machine
 * fingerprint. Subclasses supply free-space measurement through calculateDiskFreeNatively and
 * loadLibraries. calculateDiskspace calls loadLibraries at most once per instance, under the
 * instance lock, before the first native measurement. The recursive methods divide an
 * IProgressMonitor with SubMonitor, one unit per child. copyAll, extractTGZ and extract7z report
 * failure as an IStatus carrying PLUGIN_ID rather than throwing. extract7z uses copyPartialFile to
 * cut an embedded archive out of a larger file.
 */
package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.client.common.fileutil.IDiskspace;
import com.privavik.pulse.client.common.fileutil.IProcessSpawn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The file and process services every platform shares. An OS fragment's PlatformServices adds the
 * native pieces: free disk space, the libraries that needs and the JRE list, and may replace the
 * 7z extraction and the machine fingerprint given here.
 */
public abstract class AbstractPlatformServices implements IPlatformServices {

	/**
	 * Plug-in id put in every error Status built here.
	 */
	private static final String PLUGIN_ID = "com.privavik.pulse2.common";

	/**
	 * Copies move one buffer at a time, and progress counts one unit per buffer: a 200 KB file
	 * gives 204800 / 65536 = 3, plus 1, so 4 units.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Guarded by the instance lock in calculateDiskspace and set only after loadLibraries returns,
	 * so a load that throws is tried again on the next call.
	 */
	private boolean librariesLoaded;

	/**
	 * @return the space on the volume holding the existing location
	 */
	protected abstract IDiskspace calculateDiskFreeNatively(File location) throws IOException;

	/**
	 * Loads the native libraries calculateDiskFreeNatively needs; called once, before its first use.
	 */
	public abstract void loadLibraries();

	public boolean deleteAll(File file, IProgressMonitor monitor) {
		// A symbolic link is deleted as a link and never listed, so the target it points to is
		// left intact. The result reflects only the deletion of file itself; a failed child shows
		// up as a non-empty directory that cannot be deleted.
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		SubMonitor subMonitor = SubMonitor.convert(monitor, children == null ? 1 : children.length + 1);
		if (children != null) {
			for (File child : children) {
				deleteAll(child, subMonitor.newChild(1));
			}
		}
		return file.delete();
	}

	/**
	 * Children are handled before their parent, so a visitor sees every entry of a directory
	 * before the directory itself. A missing root is skipped without calling the visitor.
	 */
	public void depthFirstVisit(File root, FileVisitor visitor, IProgressMonitor monitor) throws InterruptedException {
		if (!root.exists())
			return;
		File[] children = root.listFiles();
		SubMonitor subMonitor = SubMonitor.convert(monitor, children == null ? 1 : children.length + 1);
		if (children != null) {
			for (File child : children) {
				depthFirstVisit(child, visitor, subMonitor.newChild(1));
			}
		}
		// Cancellation is checked after the children and before the node is handled, and it
		// surfaces as InterruptedException.
		if (subMonitor.isCanceled())
			throw new InterruptedException();
		visitor.handle(root, subMonitor.newChild(1));
	}

	public void copyFile(File from, File to, IProgressMonitor monitor) throws IOException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Copying " + from.getName(), (int) (from.length() / BUFFER_SIZE) + 1);
		// Missing parent directories of the target are created first; an existing target is
		// overwritten.
		File parent = to.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				subMonitor.worked(1);
			}
		}
	}

	/**
	 * A failed copy returns an ERROR status and may leave part of the tree already copied.
	 */
	public IStatus copyAll(File from, File to, FileFilter filter, IProgressMonitor monitor) {
		try {
			copyTree(from, to, filter, monitor);
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Unable to copy [" + from + "] to [" + to + "]", e);
		}
	}

	/**
	 * A non-directory source is copied as a single file; a directory is recreated, and each child
	 * is copied under its own name. Children the filter rejects are counted as done. The filter
	 * applies to children at every depth, but never to the top-level source.
	 */
	private void copyTree(File from, File to, FileFilter filter, IProgressMonitor monitor) throws IOException {
		if (!from.isDirectory()) {
			copyFile(from, to, monitor);
			return;
		}
		File[] children = from.listFiles();
		if (children == null)
			throw new IOException("Unable to list " + from);
		makeDirectory(to);
		SubMonitor subMonitor = SubMonitor.convert(monitor, children.length);
		for (File child : children) {
			if (filter == null || filter.accept(child))
				copyTree(child, new File(to, child.getName()), filter, subMonitor.newChild(1));
			else
				subMonitor.worked(1);
		}
	}

	public IProcessSpawn exec(File directory, List<String> command) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(directory);
		// Output and error are merged and discarded, so the child cannot stall on a full pipe. The
		// returned object exposes only exitValue, which throws IllegalThreadStateException while
		// the process is still running.
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		final Process process = pb.start();
		return new IProcessSpawn() {
			public int exitValue() {
				return process.exitValue();
			}
		};
	}

	public IProcessSpawn exec(File directory, String[] command) throws IOException {
		return exec(directory, Arrays.asList(command));
	}

	public long calculateDiskUsage(File file) {
		// listFiles returns null for a plain file and for an unreadable directory, and then the
		// file's own length is counted; an empty directory adds 0.
		File[] children = file.listFiles();
		if (children == null)
			return file.length();
		long total = 0;
		for (File child : children) {
			total += calculateDiskUsage(child);
		}
		return total;
	}

	public IDiskspace calculateDiskspace(File location) throws IOException {
		// A location not created yet is measured on its nearest existing parent.
		File existing = location.getAbsoluteFile();
		// For /data/new/sub where only /data exists, the loop climbs to /data and measures that
		// volume.
		while (existing != null && !existing.exists()) {
			existing = existing.getParentFile();
		}
		if (existing == null)
			throw new FileNotFoundException("No existing parent of " + location);
		synchronized (this) {
			if (!librariesLoaded) {
				loadLibraries();
				librariesLoaded = true;
			}
		}
		return calculateDiskFreeNatively(existing);
	}

	public void makeDirectory(File directory) throws IOException {
		// mkdirs also returns false when the directory already exists, so isDirectory separates
		// that case from a real failure.
		if (!directory.mkdirs() && !directory.isDirectory())
			throw new IOException("Unable to create directory " + directory);
	}

	public IStatus extractTGZ(File archive, File destination, int stripComponents) {
		// Runs the system tar into destination. With stripComponents 1 an entry top/a/b.txt lands
		// as a/b.txt; 0 or less adds no option.
		List<String> command = new ArrayList<String>(Arrays.asList("tar", "-xzf", archive.getAbsolutePath(), "-C", destination.getAbsolutePath()));
		if (stripComponents > 0)
			command.add("--strip-components=" + stripComponents);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			makeDirectory(destination);
			// tar's messages are captured so the error status can include them; catching Exception
			// also covers an interrupted wait.
			execAndReadInto(output, command.toArray(new String[command.size()]));
			return Status.OK_STATUS;
		} catch (Exception e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Unable to extract [" + archive + "] into [" + destination + "]: " + output, e);
		}
	}

	/**
	 * Extracts with commons-compress' 7z reader.
	 */
	public IStatus extract7z(File archive, long start, long length, File destination, IProgressMonitor monitor) {
		// Ten units for the whole extraction, of which only one goes to cutting out an embedded
		// archive.
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Extracting " + archive.getName(), 10);
		File source = archive;
		try {
			// A non-zero start means the archive lies inside a larger file, so the bytes from
			// start to start + length are first copied to a temporary .7z. With start 0 the file
			// is read directly and length is not used.
			if (start != 0) {
				source = File.createTempFile("pulse-extract-", ".7z");
				IStatus status = copyPartialFile(archive, start, length, source, subMonitor.newChild(1));
				if (!status.isOK())
					return status;
			}
			try (SevenZFile sevenZ = SevenZFile.builder().setFile(source).get()) {
				for (SevenZArchiveEntry entry = sevenZ.getNextEntry(); entry != null; entry = sevenZ.getNextEntry()) {
					if (subMonitor.isCanceled())
						return Status.CANCEL_STATUS;
					File target = new File(destination, entry.getName());
					// Each entry is resolved against destination; one that resolves outside it,
					// such as ../x.txt, fails the whole extraction.
					if (!target.getCanonicalFile().toPath().startsWith(destination.getCanonicalFile().toPath()))
						throw new IOException("Entry [" + entry.getName() + "] lies outside [" + destination + "]");
					if (entry.isDirectory()) {
						makeDirectory(target);
						continue;
					}
					makeDirectory(target.getParentFile());
					// Files already extracted stay in place when a later entry fails or the
					// monitor is cancelled.
					try (InputStream in = sevenZ.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
						in.transferTo(out);
					}
				}
			}
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Unable to extract [" + archive + ":" + start + ":" + length + "] into [" + destination + "]", e);
		} finally {
			// The temporary copy is deleted on every exit path, including errors and cancellation.
			if (source != archive)
				source.delete();
			subMonitor.done();
		}
	}

	public List<File> getCommonDirectories() {
		return Collections.emptyList();
	}

	/**
	 * The fallback fingerprint, for a platform that reads no machine identity of its own.
	 */
	public String getMachineFingerprint() {
		return calculateFallbackFingerprint();
	}

	/**
	 * Copies length bytes of source, from offset start on, into target.
	 */
	protected IStatus copyPartialFile(File source, long start, long length, File target, IProgressMonitor monitor) {
		// Counted in whole buffers, like copyFile, but from length rather than the size of the
		// file.
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Copying " + source.getName(), (int) (length / BUFFER_SIZE) + 1);
		try (RandomAccessFile in = new RandomAccessFile(source, "r"); OutputStream out = new FileOutputStream(target)) {
			in.seek(start);
			byte[] buffer = new byte[BUFFER_SIZE];
			long remaining = length;
			while (remaining > 0) {
				if (subMonitor.isCanceled())
					return Status.CANCEL_STATUS;
				// Reads at most what remains, so copying stops exactly at start + length: a length
				// of 100000 reads 65536 bytes, then 34464.
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				// A source that ends early yields an ERROR status and leaves a partial target.
				if (read < 0)
					return new Status(IStatus.ERROR, PLUGIN_ID, "[" + source + "] ends before " + (start + length));
				out.write(buffer, 0, read);
				remaining -= read;
				subMonitor.worked(1);
			}
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Unable to copy [" + source + ":" + start + ":" + length + "] to [" + target + "]", e);
		}
	}

	/**
	 * Runs the command, writes its output (standard and error) into out and waits for it to end.
	 * 
	 * @throws IOException also when the command exits with a code other than 0
	 */
	protected void execAndReadInto(OutputStream out, String[] command) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		try (InputStream in = process.getInputStream()) {
			// Output is read to its end before waitFor, so a command that prints a lot cannot
			// stall on a full pipe.
			in.transferTo(out);
		}
		int exit = process.waitFor();
		if (exit != 0)
			throw new IOException("[" + command[0] + "] exited with code " + exit);
	}

	/**
	 * @return the SHA-1 digest of the data, in hex
	 */
	protected String calculateMachineSignature(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				// The b & 0xff mask keeps negative bytes to two hex digits, so SHA-1 always gives
				// 40 lowercase characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The fingerprint where the platform's own machine identity cannot be read: a signature of the
	 * OS, the host name and the hardware addresses of the network interfaces.
	 */
	protected String calculateFallbackFingerprint() {
		StringBuilder data = new StringBuilder();
		data.append(System.getProperty("os.name")).append('/').append(System.getProperty("os.arch"));
		// If the host name or the interfaces cannot be read, the fingerprint holds only what was
		// appended before the failure, so it differs from the full form.
		try {
			data.append('/').append(InetAddress.getLocalHost().getHostName());
			List<String> addresses = new ArrayList<String>();
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = networkInterface.getHardwareAddress();
				// Interfaces without a hardware address, such as loopback, and virtual
				// sub-interfaces are left out.
				if (address != null && !networkInterface.isVirtual())
					addresses.add(Arrays.toString(address));
			}
			// Sorting makes the result independent of the order in which the interfaces are
			// listed.
			Collections.sort(addresses);
			data.append('/').append(addresses);
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not read the host name or network interfaces for the fingerprint", e);
		}
		return calculateMachineSignature(data.toString().getBytes(StandardCharsets.UTF_8));
	}
}
