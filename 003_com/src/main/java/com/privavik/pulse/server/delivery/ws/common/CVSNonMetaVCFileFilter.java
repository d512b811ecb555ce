package com.privavik.pulse.server.delivery.ws.common;

import java.io.File;

/**
 * Skips the CVS bookkeeping entries and the version-control descriptors (vc.meta, vcroot.meta)
 * kept beside the version directories.
 */
public class CVSNonMetaVCFileFilter extends CVSFilesFilter {

	@Override
	public boolean accept(File file) {
		return super.accept(file) && !"vc.meta".equals(file.getName()) && !"vcroot.meta".equals(file.getName());
	}

}
