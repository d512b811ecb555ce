package com.privavik.pulse.server.delivery.ws.common;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files and directories alike, skipping the CVS bookkeeping entries (CVS folders and
 * .cvsignore).
 */
public class CVSFilesFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return !"CVS".equals(file.getName()) && !".cvsignore".equals(file.getName());
	}

}
