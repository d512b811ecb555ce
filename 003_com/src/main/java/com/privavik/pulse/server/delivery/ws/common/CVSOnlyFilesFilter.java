package com.privavik.pulse.server.delivery.ws.common;

import java.io.File;

/**
 * Accepts only non-directories, skipping the CVS bookkeeping entries.
 */
public class CVSOnlyFilesFilter extends CVSFilesFilter {

	@Override
	public boolean accept(File file) {
		return !file.isDirectory() && super.accept(file);
	}

}
