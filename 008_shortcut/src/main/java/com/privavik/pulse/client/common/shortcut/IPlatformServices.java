package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.client.common.fileutil.IDiskspace;
import com.privavik.pulse.client.common.fileutil.IProcessSpawn;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * File, process and machine services whose work differs per operating system. Each OS fragment
 * provides the class PlatformServices; PlatformServices.getInstance() hands out this interface.
 */
public interface IPlatformServices {

	/**
	 * Called by {@link IPlatformServices#depthFirstVisit} once for every file and directory of a
	 * tree, children before their parent.
	 */
	public interface FileVisitor {
		public void handle(File file, IProgressMonitor monitor) throws InterruptedException;
	}

	/**
	 * Deletes the file, or the directory with everything under it. Symbolic links are deleted, not
	 * followed.
	 * 
	 * @return the result of deleting the given file itself: false also when it did not exist
	 */
	public boolean deleteAll(File file, IProgressMonitor monitor);

	/**
	 * Hands every file and directory under root, then root itself, to the visitor; the entries of
	 * a directory come before the directory. A root that does not exist is not visited.
	 * 
	 * @throws InterruptedException when the monitor is canceled or the visitor throws it
	 */
	public void depthFirstVisit(File root, FileVisitor visitor, IProgressMonitor monitor) throws InterruptedException;

	/**
	 * Copies the contents of one file to another, creating the target's parent directories and
	 * replacing the target.
	 */
	public void copyFile(File from, File to, IProgressMonitor monitor) throws IOException;

	/**
	 * Copies a file, or a directory tree into the directory to. With a filter, only the entries
	 * below from that it accepts are copied (a rejected directory with all of its contents).
	 * 
	 * @return OK, or an ERROR whose exception is the IOException that stopped the copy
	 */
	public IStatus copyAll(File from, File to, FileFilter filter, IProgressMonitor monitor);

	/**
	 * Starts the command in the given working directory and returns without waiting for it. Its
	 * output is discarded.
	 */
	public IProcessSpawn exec(File directory, List<String> command) throws IOException;

	/**
	 * As {@link #exec(File, List)}.
	 */
	public IProcessSpawn exec(File directory, String[] command) throws IOException;

	/**
	 * @return the size in bytes of the file, or of all files under the directory
	 */
	public long calculateDiskUsage(File file);

	/**
	 * @return the space on the volume that holds location, or would hold it once created
	 */
	public IDiskspace calculateDiskspace(File location) throws IOException;

	/**
	 * Creates the directory with its missing parents.
	 * 
	 * @throws IOException when it is not a directory afterwards
	 */
	public void makeDirectory(File directory) throws IOException;

	/**
	 * Extracts a tar.gz archive into the destination, dropping the first stripComponents segments
	 * of every entry's path (0 keeps the paths whole). File modes and links are kept.
	 */
	public IStatus extractTGZ(File archive, File destination, int stripComponents);

	/**
	 * Extracts a 7z archive, or the length bytes of one that start at offset start inside file, into
	 * destination. With start 0 the whole file is extracted.
	 */
	public IStatus extract7z(File archive, long start, long length, File destination, IProgressMonitor monitor);

	/**
	 * @return a text that identifies this machine, the same on every call
	 */
	public String getMachineFingerprint();

	/**
	 * @return the system's shared folders (Windows' common folders such as the common desktop and
	 *         programs), where a product is not installed directly; none on other systems
	 */
	public List<File> getCommonDirectories();

	/**
	 * @return the Java installations found on this machine, ordered by version
	 */
	public SortedSet<JREDescription> getAvailableSystemJREs(IProgressMonitor monitor);
}
