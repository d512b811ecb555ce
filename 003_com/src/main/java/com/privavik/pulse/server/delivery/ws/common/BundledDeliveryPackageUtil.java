package com.privavik.pulse.server.delivery.ws.common;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads the promoted packages as the installers see them: the metadata each promotion writes to
 * <data dir>/artifacts/promoted-packages/<package id>/<version>/site/metadata.xml.
 */
public class BundledDeliveryPackageUtil {

	/**
	 * The package as promoted last, or null when it was never promoted.
	 */
	public static BundledDeliveryPackage getDeliveryPackage(String packageGuid) {
		return getDeliveryPackage(packageGuid, null);
	}

	/**
	 * The package as promoted at the version (the latest one when version is null), or null when
	 * there is no such promotion. The version is compared as a version: the marketplace's URLs
	 * write the promotion "1.0" as "1.0.0".
	 */
	public static BundledDeliveryPackage getDeliveryPackage(String packageGuid, String version) {
		File packageDir = getPackageDirectory(packageGuid);
		File versionDir = version == null ? DirectoryStructureServices.getLastestChildDirectory(packageDir)
				: new File(packageDir, version);
		File[] versionDirs = version == null || versionDir.isDirectory() ? null : packageDir.listFiles(new CVSFilesFilter());
		for (int i = 0; versionDirs != null && i < versionDirs.length; i++) {
			if (DirectoryStructureServices.isVersionDirectory(versionDirs[i])
					&& new Version(versionDirs[i].getName()).toString().equals(version)) {
				versionDir = versionDirs[i];
			}
		}
		return versionDir == null ? null : readPackage(versionDir);
	}

	/**
	 * Every promoted version of the package, in version order.
	 */
	public static SortedSet<BundledDeliveryPackage> getAllPackages(String packageGuid) {
		SortedSet<BundledDeliveryPackage> packages = new TreeSet<BundledDeliveryPackage>(new Comparator<BundledDeliveryPackage>() {
			@Override
			public int compare(BundledDeliveryPackage p1, BundledDeliveryPackage p2) {
				return Version.parseVersion(p1.getPackageVersion()).compareTo(Version.parseVersion(p2.getPackageVersion()));
			}
		});
		File[] versionDirs = getPackageDirectory(packageGuid).listFiles(new CVSFilesFilter());
		if (versionDirs != null) {
			for (File versionDir : versionDirs) {
				BundledDeliveryPackage bdp = DirectoryStructureServices.isVersionDirectory(versionDir) ? readPackage(versionDir) : null;
				if (bdp != null) {
					packages.add(bdp);
				}
			}
		}
		return packages;
	}

	private static File getPackageDirectory(String packageGuid) {
		return new File(ModelTransaction.getDataDirectory(), "artifacts/promoted-packages/" + packageGuid);
	}

	private static BundledDeliveryPackage readPackage(File versionDir) {
		File metadata = new File(versionDir, "site/metadata.xml");
		if (!metadata.isFile()) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputStream input = new BufferedInputStream(new FileInputStream(metadata));
			try {
				Document document = factory.newDocumentBuilder().parse(new InputSource(new InputStreamReader(input, "UTF-8")));
				return BundledDeliveryPackage.fromXML(document.getDocumentElement());
			} finally {
				input.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
