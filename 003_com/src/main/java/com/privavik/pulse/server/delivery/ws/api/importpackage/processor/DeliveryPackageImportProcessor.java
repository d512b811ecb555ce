/*
 * Imports one delivery package, mapping the id it had on the exporting server onto a local id
 * before committing. The package must carry a source-server property. The stored packages are
 * scanned for one with the same source server and a source-guid property equal to the incoming id,
 * and if one is found its id is reused. Otherwise the incoming id is saved as the source guid and
 * a newly generated id replaces it.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.processor;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperty;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportType;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.DeliveryPackageImportItem;
import com.privavik.pulse.server.delivery.ws.migration.GenerateID;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.text.MessageFormat;
import java.util.List;

public class DeliveryPackageImportProcessor extends
		AbstractImportProcessor<DeliveryPackage> {

	private DeliveryPackageImportItem item;
	private List<IImportItem<? extends VersionedModelObject>> sharedList;
	private boolean promote;

	public DeliveryPackageImportProcessor(DeliveryPackageImportItem item,
			boolean promote,
			List<IImportItem<? extends VersionedModelObject>> sharedList) {
		this.item = item;
		this.promote = promote;
		this.sharedList = sharedList;
	}

	@Override
	public IImportItem<DeliveryPackage> getImportItem() {
		return item;
	}

	@Override
	public List<IImportItem<? extends VersionedModelObject>> getSharedImportedList() {
		return sharedList;
	}

	@Override
	protected void processInternalImport() throws Exception {

		DeliveryPackageProperty property = getProperty(item.getModelObject(),
				"com.privavik.pulse.server.delivery.ws.api.export.package.source.server");

		if (property == null) {
			throw new IllegalArgumentException("Invalid import package"
					+ item.getModelObject().getId());
		}

		boolean alreadyExists = false;

		// The package list is read inside a ModelTransaction that is unlocked in finally, so an
		// exception from getAllVersioned still releases it.
		ModelTransaction txn = new ModelTransaction();
		List<DeliveryPackage> dplist = null;
		try {
			dplist = txn.getAllVersioned(DeliveryPackage.class);
		} finally {
			txn.unlock();
		}

		// reuse the id of a package already imported from the same source
		if (dplist != null) {
			for (DeliveryPackage dp : dplist) {
				DeliveryPackageProperty serverProperty = getProperty(dp,
						"com.privavik.pulse.server.delivery.ws.api.export.package.source.server");
				DeliveryPackageProperty guidProperty = getProperty(dp,
						"com.privavik.pulse.server.delivery.ws.api.export.package.source.guid");
				// For example, package "A" from server S finds no match on its first import, so it
				// gets a guid property of "A" and a new id G. Importing "A" from S again finds
				// that stored package and reuses G, so the commit lands in the same directory.
				if (serverProperty != null
						&& serverProperty.getValue().equals(
								property.getValue())
						&& guidProperty != null
						&& item.getModelObject().getId()
								.equals(guidProperty.getValue())) {
					item.getModelObject().setId(dp.getId());
					alreadyExists = true;
					break;
				}
			}
		}

		if (!alreadyExists) {
			DeliveryPackageProperty guidProp = new DeliveryPackageProperty();
			guidProp.setKey("com.privavik.pulse.server.delivery.ws.api.export.package.source.guid");
			guidProp.setValue(item.getModelObject().getId());
			item.getModelObject().getProperties().getProperties().add(guidProp);

			// The id is replaced only after the guid property has stored the original value, and
			// before commit, because getDirectoryPath builds the target from it.
			String newid = GenerateID.generateID();
			item.getModelObject().setId(newid);
		}

		commit(item, promote);

	}

	/**
	 * Returns the first property whose key matches, or null when none matches or the package has
	 * no property list.
	 */
	private DeliveryPackageProperty getProperty(DeliveryPackage dp,
			String propretyName) {
		if (dp.getProperties() != null
				&& dp.getProperties().getProperties() != null) {
			for (DeliveryPackageProperty property : dp.getProperties()
					.getProperties()) {
				if (property.getKey().equals(propretyName)) {
					return property;
				}
			}
		}
		return null;
	}

	@Override
	protected String getDirectoryPath() {
		return MessageFormat.format("metavc/{0}/{1}", getType().getPrefix(),
				item.getModelObject().getId());
	}

	@Override
	protected APIImportType getType() {
		return APIImportType.PACKAGES;
	}

}
