/*
 * Binds the generic import reader to libraries: entries under the library prefix become
 * LibraryImportItem objects, and their main file is unmarshalled as a ThirdPartyLibrarySoftware.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportType;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.LibraryImportItem;

public class LibraryImportItemReader
		extends
		AbstractImportItemReader<ThirdPartyLibrarySoftware, LibraryImportItem> {

	public LibraryImportItemReader() {
		super(ThirdPartyLibrarySoftware.class, LibraryImportItem.class);
	}

	@Override
	protected String getPrefix() {
		return APIImportType.LIBRARIES.getPrefix();
	}

	/**
	 * Compared with each entry's last path segment; a matching entry becomes the model object.
	 */
	@Override
	protected Object getFileName() {
		return APIImportType.LIBRARIES.getFileName();
	}

}
