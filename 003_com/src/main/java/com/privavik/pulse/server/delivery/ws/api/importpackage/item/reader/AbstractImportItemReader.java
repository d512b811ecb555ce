/*
 * Turns the entries of an import zip that lie under one type's prefix into import items, one item
 * per folder directly below that prefix. readImportItems walks the entries in zip order and
 * creates an item by reflection the first time its folder appears. It hands each entry to
 * populateItem, which either unmarshals the entry as the item's model object or keeps its bytes as
 * an extra file. Subclasses supply only the prefix and the main file name.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.PackageImportReadException;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public abstract class AbstractImportItemReader<T extends VersionedModelObject, K extends IImportItem<T>> {

	/**
	 * Class the main file of each item is unmarshalled into.
	 */
	private Class<T> objectClass;
	/**
	 * Instantiated through a (String, boolean) constructor taking the folder name and the promote
	 * flag; a class without that constructor makes the first matching entry throw
	 * NoSuchMethodException.
	 */
	private Class<K> itemClass;

	protected abstract String getPrefix();

	protected abstract Object getFileName();

	public AbstractImportItemReader(Class<T> clazz, Class<K> iclazz) {
		this.objectClass = clazz;
		this.itemClass = iclazz;
	}

	public Collection<K> readImportItems(File packFile, boolean promote,
			List<IImportItem<? extends VersionedModelObject>> existingImportItems)
			throws PackageImportReadException, IOException,
			DeliverySerializationException, InstantiationException,
			IllegalAccessException, SecurityException, NoSuchMethodException,
			IllegalArgumentException, InvocationTargetException {

		Map<String, IImportItem<T>> result = new HashMap<String, IImportItem<T>>();

		ZipInputStream zis = new ZipInputStream(new FileInputStream(packFile));

		try {
			ZipEntry zipEntry = null;
			while ((zipEntry = zis.getNextEntry()) != null) {
				if (zipEntry.isDirectory()) {
					continue;
				}

				String path = zipEntry.getName();

				if (path.startsWith(getPrefix())) {
					// Names are split as prefix, folder, rest. For "<prefix>/alpha/sub/a.txt" the
					// first segment is dropped, packName becomes "alpha", and the item receives
					// "sub/a.txt".
					IPath entryPath = new Path(path);
					entryPath = entryPath.removeFirstSegments(1);
					String packName = entryPath.segment(0);
					entryPath = entryPath.removeFirstSegments(1);
					// Entries from the same folder all fold into one item, in whatever order the
					// zip lists them.
					IImportItem<T> importItem = result.get(packName);
					if (importItem == null) {
						importItem = (itemClass.getConstructor(
								String.class, boolean.class).newInstance(
								packName, promote));
						result.put(packName, importItem);
					}

					populateItem(zis, entryPath, importItem, objectClass,
							existingImportItems);

				}
			}

		} finally {
			zis.close();
		}
		// These are the values of a HashMap, so the order of the items is unspecified.
		return (Collection<K>) result.values();
	}

	private void populateItem(ZipInputStream zis, IPath relativePath,
			IImportItem<T> importItem, Class<T> objectClass,
			List<IImportItem<? extends VersionedModelObject>> importedList)
			throws IOException, DeliverySerializationException {
		String fileName = relativePath.lastSegment();
		// The whole current entry is buffered in memory before the code decides what kind of file
		// it is.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			StreamServices.copy(zis, os);
		} finally {
			os.close();
		}

		if (fileName.equals(getFileName())) {
			importItem.setModelObject(DeliveryMarshaller.getInstance()
					.unmarshalFromByteArray(objectClass, os.toByteArray(),
							false), importedList);
		} else {
			// Any other file keeps its bytes under its path relative to the folder, written with
			// forward slashes, for example "sub/a.txt".
			importItem.getExtraFiles().put(relativePath.toPortableString(),
					os.toByteArray());
		}
	}

}
