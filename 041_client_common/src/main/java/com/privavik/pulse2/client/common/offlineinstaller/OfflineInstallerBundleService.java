/*
 * Reads an offline installer's bundle. The path comes from a property each time it is needed, and
 * isEnabled checks that a file is there. getMaynstallContentToInject parses index.xml into entries
 * with their match criteria, and openEntry reads any named entry from the zip into memory. The
 * entries created here later reopen their response through openEntry.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * The content an offline installer carries (the branded installer's
 * configuration/install-content.bin, named by com.privavik.pulse.client.offline.installer.bundle.path
 * relative to the working directory): a zip whose index.xml lists the server responses it holds
 * (maynstall-entry elements with their match criteria) and the files they are kept in.
 */
public class OfflineInstallerBundleService {

	public static final String BUNDLE_PATH_PROPERTY = "com.privavik.pulse.client.offline.installer.bundle.path";

	/**
	 * Created eagerly; the instance holds no state, since the bundle path is read from the
	 * property on every call.
	 */
	private static final OfflineInstallerBundleService instance = new OfflineInstallerBundleService();

	private OfflineInstallerBundleService() {
	}

	public static OfflineInstallerBundleService getInstance() {
		return instance;
	}

	private File getBundle() {
		String path = DelegatingPropertyService.getInstance().getStringProperty(BUNDLE_PATH_PROPERTY, null);
		return path == null ? null : new File(path);
	}

	/** True when the installer carries an offline bundle. */
	public boolean isEnabled() {
		File bundle = getBundle();
		// False when the property is unset or names a folder or a missing file.
		return bundle != null && bundle.isFile();
	}

	/** The cached responses the index lists, in its order. */
	public List<OfflineMaynstallEntry> getMaynstallContentToInject() {
		List<OfflineMaynstallEntry> result = new ArrayList<OfflineMaynstallEntry>();
		try (InputStream in = openEntry("index.xml")) {
			Element index = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			for (Element entry : MaynstallElements.findChildren(index, "maynstall-entry")) {
				// RootLevelAttributeMatchCriterion defines no equals, so two identical
				// root-attribute elements still give two members of this set.
				Set<IMaynstallRequestMatchCriterion> criteria = new HashSet<IMaynstallRequestMatchCriterion>();
				for (Element criterion : MaynstallElements.findChildren(entry, "root-attribute"))
					criteria.add(new RootLevelAttributeMatchCriterion(criterion.getAttribute("name"), criterion.getAttribute("value")));
				for (Element criterion : MaynstallElements.findChildren(entry, "user-attribute"))
					criteria.add(new UserAttributeMatchCriterion(criterion.getAttribute("name"), criterion.getAttribute("value")));
				for (Element criterion : MaynstallElements.findChildren(entry, "scope")) {
					ScopeCriterion scope = ScopeCriterion.createGeneralScope(criterion.getAttribute("type"));
					// Absent attributes become null through attribute, rather than the empty
					// string that DOM getAttribute gives for them.
					scope.setRealmId(attribute(criterion, "realm-id"));
					scope.setBlueprintId(attribute(criterion, "blueprint-id"));
					scope.setUserId(attribute(criterion, "user-id"));
					scope.setProduct(attribute(criterion, "product"));
					criteria.add(scope);
				}
				// An entry with no criteria gets null rather than an empty set; a missing action
				// or response attribute reads as an empty string.
				result.add(new OfflineMaynstallEntry(entry.getAttribute("action"), entry.getAttribute("response"), criteria.isEmpty() ? null : criteria));
			}
		} catch (Exception e) {
			// Any failure is rethrown as an IllegalStateException naming the bundle path,
			// including an unset path, a missing index or bad XML.
			throw new IllegalStateException("Unable to read the offline bundle " + getBundle(), e);
		}
		return result;
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** An entry of the offline bundle, read whole. */
	InputStream openEntry(String name) throws IOException {
		// The zip is opened and closed again on every call.
		try (ZipFile zip = new ZipFile(getBundle())) {
			ZipEntry entry = zip.getEntry(name);
			if (entry == null)
				throw new IOException("The offline bundle has no " + name);
			try (InputStream in = zip.getInputStream(entry)) {
				// The entry is copied into memory so the stream stays readable after the zip is
				// closed; the whole entry must fit in memory.
				return new ByteArrayInputStream(in.readAllBytes());
			}
		}
	}
}
