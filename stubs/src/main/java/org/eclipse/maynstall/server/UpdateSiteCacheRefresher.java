// Stand-in for the Maynstall control server (see ControlServer): its update site metadata caches.
package org.eclipse.maynstall.server;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Refreshes the update site metadata caches (UpdateSiteMetaCache objects) marked for it
 * (MetadataRefreshState 4): reads the site's metadata index (content.jar, content.xml,
 * compositeContent.jar or .xml), keeps the number of units found (UnitCount) and marks the cache
 * refreshed (state 1) with the error met, if any, as LastError.
 */
public class UpdateSiteCacheRefresher extends Thread {

	static final String CACHE = "com.privavik.pulse2.model.UpdateSiteMetaCache";

	private final DataStore store;

	UpdateSiteCacheRefresher(DataStore store) {
		super("Update site cache refresher");
		this.store = store;
		setDaemon(true);
	}

	public void run() {
		while (!isInterrupted()) {
			try {
				List<Element> caches = store.all(CACHE);
				for (Element cache : caches) {
					if ("4".equals(DataStore.attribute(cache, "MetadataRefreshState")))
						refresh(cache);
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void refresh(Element cache) throws Exception {
		String error = null;
		try {
			int units = countUnits(URI.create(DataStore.attribute(cache, "Id")));
			store.setAttribute(cache, "UnitCount", String.valueOf(units));
		} catch (Exception e) {
			error = e.toString();
		}
		store.setAttribute(cache, "LastError", error);
		store.setAttribute(cache, "MetadataRefreshState", "1");
		store.setAttribute(cache, "MetadataStateChangedOn", String.valueOf(new Date().getTime()));
		store.save(cache);
	}

	static int countUnits(URI site) throws Exception {
		String base = site.toString().endsWith("/") ? site.toString() : site + "/";
		Exception last = null;
		for (String name : new String[] { "content.jar", "content.xml", "compositeContent.jar", "compositeContent.xml" }) {
			try {
				URLConnection connection = URI.create(base + name).toURL().openConnection();
				try (InputStream in = connection.getInputStream()) {
					InputStream xml = in;
					if (name.endsWith(".jar")) {
						ZipInputStream zip = new ZipInputStream(in);
						ZipEntry entry;
						while ((entry = zip.getNextEntry()) != null && !entry.getName().endsWith(".xml"))
							;
						if (entry == null)
							throw new IllegalStateException(name + " holds no XML");
						xml = zip;
					}
					Element repository = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
					return repository.getElementsByTagName(name.startsWith("composite") ? "child" : "unit").getLength();
				}
			} catch (java.io.FileNotFoundException e) {
				last = e;
			}
		}
		throw new IllegalStateException("No p2 metadata at " + site, last);
	}
}
