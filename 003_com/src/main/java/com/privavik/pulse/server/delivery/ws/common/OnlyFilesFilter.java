/*
 * Accepts every entry that is not a directory and is not named .cvs or vc.meta.
 */
package com.privavik.pulse.server.delivery.ws.common;

import java.io.File;
import java.io.FileFilter;

public class OnlyFilesFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		if (file.isDirectory() || ".cvs".equals(file.getName()) || "vc.meta".equals(file.getName()))
			return false;
		return true;
	}

}
