/*
 * Exposes the regular file entries of an open zip archive as named binary streams. The constructor
 * indexes the entries by name once, skipping directories and the __requestData entry, and each
 * lookup later reads from the same ZipFile, which must still be open.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipBackedProvider implements IBinaryStreamProvider {

	private ZipFile zip;
	/**
	 * TreeMap keeps the names sorted, so getStreamNames returns them in name order; if an entry
	 * name repeats, the last one is kept.
	 */
	private Map<String, ZipEntry> zipEntries = new TreeMap<String, ZipEntry>();

	public ZipBackedProvider(ZipFile zip) {
		this.zip = zip;
		Enumeration<?> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (entry.getName().equals("__requestData"))
				continue;
			if (entry.isDirectory())
				continue;
			zipEntries.put(entry.getName(),entry);
		}
	}

	@Override
	public Set<String> getStreamNames() {
		// Returns the map's live key view rather than a separate set.
		return zipEntries.keySet();
	}

	@Override
	public InputStream getStreamByName(String name) throws IOException {
		ZipEntry entry = zipEntries.get(name);
		// Any name that was not indexed, including the skipped ones, raises FileNotFoundException
		// instead of returning null.
		if(entry==null)
			throw new FileNotFoundException(name);
		return zip.getInputStream(entry);
	}

}
