/*
 * Reads the file five times, once per kind, in a fixed order: libraries, access policies, security
 * policies, environmental policies, then delivery packages. Every reader gets the same promote
 * flag and the same importedIUs list, and container indexes follow this order. Dependencies are
 * computed for every package before any processor is collected. Only package processors are
 * returned; other items are reached through each package's dependency processors.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.DeliveryPackageImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader.AccessPolicyImportItemReader;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader.DeliveryPackageImportItemReader;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader.EnvironmentalPolicyImportItemReader;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader.LibraryImportItemReader;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader.SecurityPolicyImportItemReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Reads the importable items from a file, calculates the dependencies
 * of the delivery packages and returns the processors of the delivery packages.
 *
 */
public class ImportProcessorFactory {
	
	/**
	 * Any exception, including one already of this type, is wrapped in a new
	 * PackageImportReadException. An empty result means no delivery package with a processor was
	 * read.
	 */
	public static List<IImportItemProcessor<? extends VersionedModelObject>> getPackageProcessors(File importFile, boolean promote) throws PackageImportReadException {
		// The same list object is handed to each of the five readers.
		List<IImportItem<? extends VersionedModelObject>> importedIUs = new ArrayList<IImportItem<? extends VersionedModelObject>>();
		//Read all importable items into one container
		try {
			ImportItemsContainer importItems = new ImportItemsContainer();
			importItems.setThirdPartyLibraryItems(new LibraryImportItemReader().readImportItems (importFile, promote, importedIUs));
			importItems.setAccessPolicyItems(new AccessPolicyImportItemReader().readImportItems(importFile, promote, importedIUs));
			importItems.setSecurityPolicyItems(new SecurityPolicyImportItemReader().readImportItems(importFile, promote, importedIUs));
			importItems.setEnvironmentPolicyItems(new EnvironmentalPolicyImportItemReader().readImportItems(importFile, promote, importedIUs));
			importItems.setDeliveryPackageItems(new DeliveryPackageImportItemReader().readImportItems(importFile, promote, importedIUs));
			
			//Calculate Dependencies for Delivery Packages
			for (DeliveryPackageImportItem item : importItems.getDeliveryPackageItems()) {
				ImportItemsDependencyProcessorHelper.calculateDeliveryPackageImportItemDependencies(item, importItems);
			}
			
			//Collect the package processors
			List<IImportItemProcessor<? extends VersionedModelObject>> processors = new ArrayList<IImportItemProcessor<? extends VersionedModelObject>>();
			
			for (DeliveryPackageImportItem item : importItems.getDeliveryPackageItems()) {
				// Null items and items without a processor are left out of the result.
				if(item !=null && item.getProcessor() != null) {
					processors.add(item.getProcessor());
				}
			}
			
			return processors;
		} catch (Exception e) {
			throw new PackageImportReadException("Unable to read file to import package", e);
		}
	}

}
