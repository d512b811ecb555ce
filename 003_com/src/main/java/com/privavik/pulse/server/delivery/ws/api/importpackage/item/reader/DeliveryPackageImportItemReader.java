/*
 * Binds the generic import reader to delivery packages: entries under the package prefix become
 * DeliveryPackageImportItem objects, and their main file is unmarshalled as a DeliveryPackage.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportType;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.DeliveryPackageImportItem;

public class DeliveryPackageImportItemReader
		extends
		AbstractImportItemReader<DeliveryPackage, DeliveryPackageImportItem> {

	public DeliveryPackageImportItemReader() {
		super(DeliveryPackage.class, DeliveryPackageImportItem.class);
	}

	@Override
	protected String getPrefix() {
		return APIImportType.PACKAGES.getPrefix();
	}

	/**
	 * Compared with each entry's last path segment; every other file goes to the item's extra
	 * files.
	 */
	@Override
	protected Object getFileName() {
		return APIImportType.PACKAGES.getFileName();
	}

}
