/*
 * Accepts only directories, so a listing filtered with it returns just subfolders.
 */
package com.privavik.pulse.client.metavc.common;

import java.io.File;
import java.io.FileFilter;

public class DirectoriesOnlyFilter implements FileFilter {

	public boolean accept(File file) {
		if(file.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}
}
