/*
 * Holds a delivery package from an import file, together with its folder's other files, and
 * supplies the processor that brings the package in.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItemProcessor;
import com.privavik.pulse.server.delivery.ws.api.importpackage.processor.DeliveryPackageImportProcessor;

import java.util.List;

/**
 * A delivery package of an import file (packages/&lt;id&gt;/package.xml and its files).
 */
public class DeliveryPackageImportItem extends AbstractImportItem<DeliveryPackage> {

	/**
	 * The name is the package's folder, and with the class it decides equality, so two items from
	 * one folder count as the same item.
	 */
	public DeliveryPackageImportItem(String name, boolean promote) {
		super(name, promote);
	}

	@Override
	protected IImportItemProcessor<DeliveryPackage> createProcessor(List<IImportItem<? extends VersionedModelObject>> importedItems) {
		return new DeliveryPackageImportProcessor(this, promote, importedItems);
	}
}
