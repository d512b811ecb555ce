package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.metavc.Directory;

import java.io.File;
import java.util.List;

/**
 * The context in which a walker should operate.
 */
public class DirectoryWalkerContext {
	
	/**
	 * The root directory to be walked.
	 */
	public File rootDirectory;
	
	/**
	 * The directory with the state to walk against.
	 */
	public Directory directory;
	
	/**
	 * The handler to be notified of differences.
	 */
	public DifferenceHandler handler;
	
	/**
	 * <code>true</code> if the walker should walk against checksums (optional).
	 */
	public boolean validateChecksums = true;
	
	/**
	 * Patterns to be used for filtering what files are included.
	 */
	public List<String> patterns;
	
	/**
	 * Create a normalized (using <code>/</code>) relative path for the give file.
	 * 
	 * @param f the file for which to calculate the relative path
	 * @return the relative path of the file
	 */
	public String makeRelative(File f) {
		// The +1 skips the separator after the root. This assumes f lies under rootDirectory. For
		// example, root "/data" (length 5) and "/data/a/b.txt" give "a/b.txt".
		final int relativeIndex = rootDirectory.getAbsolutePath().length()+1;
		return f.getAbsolutePath().substring(relativeIndex).replace('\\', '/');
	}

}
