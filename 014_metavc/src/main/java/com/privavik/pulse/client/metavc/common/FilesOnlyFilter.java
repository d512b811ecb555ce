/*
 * Accepts every entry that is not a directory, which includes paths that do not exist.
 */
package com.privavik.pulse.client.metavc.common;

import java.io.File;
import java.io.FileFilter;

public class FilesOnlyFilter implements FileFilter {

	public FilesOnlyFilter() {
	}
	
	public boolean accept(File file) {
		if(file.isDirectory()) {
			return false;
		} else {
			return true;
		}
	}
}
