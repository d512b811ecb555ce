/*
 * Removes the snapshot from one promotion and undoes its records, under a model transaction that a
 * finally block unlocks. It clears the snapshot in promotion.xml, deletes the per-version snapshot
 * installer descriptor and drops the matching version from the package-level available-installers
 * list. When a base promotion is found, it also removes the matching entry from that base's
 * site/metadata.xml and refreshes the recorded checksum. If another promotion with built
 * installers compares greater than this one, this version's installers folder is deleted. Caches
 * are then cleared and an artifact scan-and-publish job is scheduled.
 */
package com.privavik.pulse.server.delivery.ws.snapshot;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSnapshot;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.snapshot.RemovePackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.RemovePackageSnapshotResponse;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageSnapshot;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.packages.PackageUpdatesCache;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Invokes the delivery service's removePackageSnapshot service operation.
 */
public class RemovePackageSnapshotService
		extends
		AuthenticatedAdminWebService<RemovePackageSnapshotRequest, RemovePackageSnapshotResponse> {
	private static final long serialVersionUID = 3611993561215341763L;

	/**
	 * Creates a new service operation
	 */
	public RemovePackageSnapshotService() {
		super(RemovePackageSnapshotRequest.class);
	}

	/**
	 * Access is granted at once if the key allows snapshot removal in general. Otherwise the same
	 * restriction is checked against the request's package guid, and that result is returned.
	 */
	@Override
	protected ClientAuthorization getAuthorization(
			RemovePackageSnapshotRequest request, AuthenticationKey userKey) {
		ClientAuthorization result = userKey
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACKAGE_SNAPSHOT_REMOVE,
						request);
		if (result == ClientAuthorization.AUTHORIZED) {
			return result;
		}

		return userKey.isAuthorized(
				AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACKAGE_SNAPSHOT_REMOVE,
				request.getGuid(), request);
	}

	/**
	 * Validation failures come back as ERROR statuses. Unlike adding, this path tolerates no base
	 * promotion being found and simply skips the metadata work.
	 */
	@Override
	protected RemovePackageSnapshotResponse invokeAuthenticated(
			RemovePackageSnapshotRequest request) throws Exception {
		RemovePackageSnapshotResponse response = new RemovePackageSnapshotResponse();

		ModelTransaction tx = ModelService.getInstance()
				.beginTransaction();

		try {
			// Same guid-slash-version key as when adding; for example "abc/1.2.0".
			PackagePromotion promotion = tx.getImmutable(PackagePromotion.class, request.getGuid() + "/" + request.getVersion());
			if (promotion == null) {
				response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Promotion not found for " + request.getGuid() + " and version " + request.getVersion()));
				return response;
			}

			// A promotion without a snapshot is rejected, so a repeated removal reports an error
			// instead of repeating the file changes.
			if (promotion.getSnapshot() == null) {
				response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Snapshot has already been removed for this promotion or it was never created."));
				return response;
			}
				
			File promotionDescriptor = promotion.getContentProvider().getFileFor("promotion.xml");
			// The promotion record is cleared and saved first, before any other file is touched.
			promotion.setSnapshot(null);
			DeliveryMarshaller.getInstance().marshalToFile(promotion,
					promotionDescriptor);
			File packageVersionFolder = promotionDescriptor.getParentFile();

			//delete the snapshot installer descriptor
			new File(packageVersionFolder, "snapshot-installers-description.xml").delete();
			
			File packageFolder = packageVersionFolder.getParentFile();

			//available installers...
			File availableInstallersFile = new File(packageFolder, "available-installers-description.xml");
			AvailableInstallersDescription availableInstallers = DeliveryMarshaller.getInstance().unmarshalFromFile(AvailableInstallersDescription.class, availableInstallersFile, false);

			SortedSet<PackageSnapshot> versionSet = availableInstallers.getAvailableSnapshots();
			// Entries are matched by version string alone. A missing set means there is nothing to
			// remove, and then the file is not rewritten.
			if (versionSet != null) {
				for (PackageSnapshot s : versionSet) {
					if (s.getVersion().equals(request.getVersion())) {
						// Breaking right after the removal matters, because continuing the
						// for-each over the TreeSet after a removal would throw
						// ConcurrentModificationException. Only the first match is removed.
						versionSet.remove(s);
						if (versionSet.isEmpty()) {
							// An emptied set is replaced by null, so the saved description holds
							// no snapshot set at all.
							availableInstallers.setAvailableSnapshots(null);
						}
						DeliveryMarshaller.getInstance().marshalToFile(availableInstallers, availableInstallersFile);
						break;
					}
				}
			}
			
			//generate base promotion modifications...
			PackagePromotion basePromotion = null;
			File basePromotionVersionFolder = null;
			// The reversed comparator puts the newest version folder first, as when adding.
			SortedMap<Version, File> versionDirectories = new TreeMap<Version, File>(
					new VersionComparator());
			packageFolder.listFiles(new VersionedDirectoryVisitor(versionDirectories));
			// Because promotion.xml was rewritten above, a base that is this same version loads
			// already without its snapshot, so nothing here needs to clear it again.
			for (File versionDirectory : versionDirectories.values()) {
				try {
					basePromotion = DeliveryMarshaller
							.getInstance().unmarshalFromFile(
									PackagePromotion.class,
									new File(versionDirectory,
											"promotion.xml"), false);
					if (basePromotion.getStatus() != null
							&& !basePromotion.getStatus().matches(IStatus.ERROR)) {
						basePromotionVersionFolder = versionDirectory;
						break;
					} else {
						basePromotion = null;
						basePromotionVersionFolder = null;
					}
				} catch (Exception e) {
					// skip
				}
			}

			File promotionMetadataFile = new File(basePromotionVersionFolder, "site/metadata.xml");
			// With no base folder the metadata file is never read, and the steps below leave the
			// metadata and any promotion.xml alone.
			BundledDeliveryPackage deliveryPackage = basePromotionVersionFolder != null
					? readBundledDeliveryPackage(promotionMetadataFile) : null;
			SortedSet<BundledDeliveryPackageSnapshot> snaps = deliveryPackage != null
					? deliveryPackage.getSnapshots() : null;
			boolean modified = false;
			if (snaps != null) {
				for (BundledDeliveryPackageSnapshot s : snaps) {
					// As above, the break must follow the removal. The modified flag is set only
					// when an entry was removed and the file rewritten.
					if (s.getVersion().equals(request.getVersion())) {
						snaps.remove(s);
						if (snaps.isEmpty()) {
							deliveryPackage.setSnapshots(null);
						}
						
						writeBundledDeliveryPackage(promotionMetadataFile, deliveryPackage);
						modified = true;
						break;
					}
				}
			}

			// Checksum and size are refreshed only when the metadata was actually rewritten, and
			// then the base promotion.xml is saved.
			if (modified) {
				if (basePromotion != null && basePromotionVersionFolder != null) {
					String metadataDigest = BinarySignatureService.calculateBinarySignature(promotionMetadataFile);
					for (PackagePromotionArtifact artifact : basePromotion.getArtifacts()) {
						if (artifact.getFileName().equals("site/metadata.xml")) {
							artifact.setChecksum(metadataDigest);
							artifact.setFileSize(promotionMetadataFile.length());
							break;
						}
					}
					
					DeliveryMarshaller.getInstance().marshalToFile(basePromotion,
							new File(basePromotionVersionFolder, "promotion.xml"));
				}
			}
			
			//success...
			response.setStatus(Status.OK_STATUS);

			// The default is to keep the installers. If reading promotions fails, the warning is
			// logged and the installers stay.
			boolean needInstallers = true;
			
			// the installers are only kept while no newer promotion has installers built
			try {
				Iterator<PackagePromotion> iterator = tx.getPackagePromotionsFor(request.getGuid()).iterator();
				while (iterator .hasNext()) {
					PackagePromotion aPromotion = iterator.next();
					if (!aPromotion.isInstallersBuilt()) {
						continue;
					}
					// Any promotion with built installers that compares greater than this one,
					// under PackagePromotion's own ordering, is enough to drop this version's
					// installers.
					if (aPromotion.compareTo(promotion) > 0) {
						needInstallers = false;
						break;
					}
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to read promotions", e);
			}
			
			if (!needInstallers) {
				File installersDir = new File(packageVersionFolder, "installers");
				if (installersDir.isDirectory()) {
					// The installers folder is handed to the platform's deleteAll with a monitor
					// that reports nothing.
					PlatformServices.getInstance().deleteAll(installersDir, new NullProgressMonitor());
				}
			}
			
			ModelCache.getInstance().clearCache();
			// The flush uses the request guid, so it does not depend on a base promotion having
			// been found.
			PackageUpdatesCache.getInstance().flushCacheForPackage(request.getGuid());
			new ScanAndPublishJob(null, new String[] { "artifacts" }).schedule();
			return response;
		} finally {
			// This runs on every return and exception path, so the method does not leave the
			// transaction locked.
			tx.unlock();
		}
	} 

	/**
	 * The file is read as UTF-8 regardless of any declared encoding, with external general and
	 * parameter entities disabled. The model is built from the root element, and the stream is
	 * closed in finally.
	 */
	protected BundledDeliveryPackage readBundledDeliveryPackage(File file)
			throws FileNotFoundException, SAXException, IOException,
			ParserConfigurationException, UnsupportedEncodingException {
		InputStream input = new BufferedInputStream(new FileInputStream(file));

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(
					new InputStreamReader(input, "UTF-8")));

			return BundledDeliveryPackage.fromXML(document
					.getDocumentElement());
		} finally {
			input.close();
		}
	}

	/**
	 * The file is overwritten with a freshly built document rooted at a package element, indented
	 * by four spaces through the Xalan indent-amount property and written without an XML
	 * declaration.
	 */
	protected void writeBundledDeliveryPackage(File file,
			BundledDeliveryPackage pkg) throws ParserConfigurationException,
			TransformerConfigurationException,
			TransformerFactoryConfigurationError, TransformerException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element documentElement = doc.createElement("package");
		doc.appendChild(documentElement);

		pkg.toXML(documentElement);
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(file);
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.transform(source, result);
	}


	/**
	 * This filter only records entries: each name that parses as an OSGi Version is mapped to its
	 * entry, other names are ignored, and nothing is accepted.
	 */
	private class VersionedDirectoryVisitor implements FileFilter {
		private final SortedMap<Version, File> dirs;

		VersionedDirectoryVisitor(SortedMap<Version, File> dirs) {
			this.dirs = dirs;
		}

		public boolean accept(File directory) {
			try {
				dirs.put(new Version(directory.getName()), directory);
			} catch (Exception e) {
				// ignore
			}
			return false;
		}

	}

	/**
	 * Sorts Versions in descending order, for example 1.10.0 before 1.9.0.
	 */
	private class VersionComparator implements Comparator<Version> {

		public int compare(Version first, Version second) {
			return second.compareTo(first);
		}

	}

}
