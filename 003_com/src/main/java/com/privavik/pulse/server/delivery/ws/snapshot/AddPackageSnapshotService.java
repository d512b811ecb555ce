/*
 * Creates a snapshot for one successful promotion whose installers are built, working under a
 * model transaction that a finally block unlocks on every exit. It adds the snapshot to the
 * package-level available-installers list. It then picks a base promotion from the newest version
 * folder whose promotion.xml loads without an error status, appends a matching entry to that
 * base's site/metadata.xml and refreshes the checksum recorded for it. Next it writes a
 * per-version snapshot installer descriptor and saves the snapshot on the promotion record.
 * Finally caches are cleared and an artifact scan-and-publish job is scheduled.
 */
package com.privavik.pulse.server.delivery.ws.snapshot;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSnapshot;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.snapshot.AddPackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.AddPackageSnapshotResponse;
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
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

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
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Invokes the delivery service's addPackageSnapshot service operation.
 */
public class AddPackageSnapshotService
		extends
		AuthenticatedAdminWebService<AddPackageSnapshotRequest, AddPackageSnapshotResponse> {
	private static final long serialVersionUID = 3611993561215341763L;

	/**
	 * Creates a new service operation
	 */
	public AddPackageSnapshotService() {
		super(AddPackageSnapshotRequest.class);
	}

	/**
	 * Access is granted at once if the key allows snapshot creation for the request in general.
	 * Otherwise the same restriction is checked again against the request's package guid, and
	 * whatever that second check returns is the result.
	 */
	@Override
	protected ClientAuthorization getAuthorization(
			AddPackageSnapshotRequest request, AuthenticationKey userKey) {
		ClientAuthorization result = userKey
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACKAGE_SNAPSHOT_ADD,
						request);
		if (result == ClientAuthorization.AUTHORIZED) {
			return result;
		}

		return userKey.isAuthorized(
				AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACKAGE_SNAPSHOT_ADD,
				request.getGuid(), request);
	}

	/**
	 * Each validation failure comes back as an ERROR status in the response rather than an
	 * exception. Failures in the file steps after validation propagate, except those swallowed
	 * while searching for the base promotion.
	 */
	@Override
	protected AddPackageSnapshotResponse invokeAuthenticated(
			AddPackageSnapshotRequest request) throws Exception {
		AddPackageSnapshotResponse response = new AddPackageSnapshotResponse();

		ModelTransaction tx = ModelService.getInstance()
				.beginTransaction();

		try {
			// Promotions are keyed as guid, slash, version; for example guid "abc" and version
			// "1.2.0" look up "abc/1.2.0".
			PackagePromotion promotion = tx.getImmutable(PackagePromotion.class, request.getGuid() + "/" + request.getVersion());
			if (promotion == null) {
				response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Promotion not found for " + request.getGuid() + " and version " + request.getVersion()));
				return response;
			}

			// Only ERROR severity is refused here; a promotion whose status is a warning or OK
			// passes.
			if (promotion.getStatus().matches(IStatus.ERROR)) {
				response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Promotion was not successful and contains an error; snapshot can not be created."));
				return response;
			}
				
			// A promotion carries one snapshot at a time, so a second add is rejected instead of
			// replacing the first.
			if (promotion.getSnapshot() != null) {
				response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Snapshot has already been created for this promotion."));
				return response;
			}

			if (!promotion.isInstallersBuilt()) {
				response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Promotion does not yet have installers built; snapshot can not be created."));
				return response;
			}

			// The built flag alone is not enough: the installers folder resolved through the
			// promotion's content provider must also exist as a directory.
			File installersFolder = promotion.getContentProvider().getFileFor("installers");
			if (!installersFolder.isDirectory()) {
				response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Promotion does not have installers available; unable to snapshot"));
				return response;
			}
				
			//promotion record...
			PackageSnapshot snapshot = new PackageSnapshot();
			snapshot.setDescription(request.getDescription());
			snapshot.setLabel(request.getLabel());
			snapshot.setVersion(request.getVersion());
			// This timestamp and the one set on the metadata entry below come from separate clock
			// reads, so the two can differ by a few milliseconds.
			snapshot.setWhen(System.currentTimeMillis());
			snapshot.setAdministrator(request.getAuthentication().getUser());

			File promotionDescriptor = promotion.getContentProvider()
					.getFileFor("promotion.xml");
			// The snapshot is attached and persisted to promotion.xml after the other records are
			// written. The package folder is two levels above that file.
			File packageVersionFolder = promotionDescriptor.getParentFile();
			// For example, a descriptor at <pkg>/1.2.0/promotion.xml gives the version folder
			// <pkg>/1.2.0 and the package folder <pkg>.
			File packageFolder = packageVersionFolder.getParentFile();

			//available installers...
			File availableInstallersFile = new File(packageFolder, "available-installers-description.xml");
			AvailableInstallersDescription availableInstallers = DeliveryMarshaller.getInstance().unmarshalFromFile(AvailableInstallersDescription.class, availableInstallersFile, false);

			// A missing snapshot set is created and attached before adding, so the first snapshot
			// of a package starts a new sorted set.
			SortedSet<PackageSnapshot> versionSet = availableInstallers.getAvailableSnapshots();
			if (versionSet == null) {
				versionSet = new TreeSet<PackageSnapshot>();
				availableInstallers.setAvailableSnapshots(versionSet);
			}
			versionSet.add(snapshot);
			// This write has to come before the same object is reshaped for the per-version
			// descriptor below; otherwise the package-level file would lose its snapshot list.
			DeliveryMarshaller.getInstance().marshalToFile(availableInstallers, availableInstallersFile);

			//generate base promotion modifications...
			PackagePromotion basePromotion = null;
			File basePromotionVersionFolder = null;
			// The reversing comparator makes iteration over the map's values visit the newest
			// version folder first.
			SortedMap<Version, File> versionDirectories = new TreeMap<Version, File>(
					new VersionComparator());
			// The call is made only for the filter's side effect of filling the map. The returned
			// array is discarded because the filter accepts nothing.
			packageFolder.listFiles(new VersionedDirectoryVisitor(versionDirectories));
			// The first folder whose promotion.xml loads and has a non-null status without ERROR
			// severity becomes the base, and folders whose file fails to load are skipped. For
			// example, with 2.0.0 (error), 1.5.0 (ok) and 1.0.0, the base is 1.5.0.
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

			// The snapshot entry goes into the base promotion's metadata, which can belong to a
			// different version than the promotion being snapshotted.
			File promotionMetadataFile = new File(basePromotionVersionFolder, "site/metadata.xml");
			BundledDeliveryPackage deliveryPackage = readBundledDeliveryPackage(promotionMetadataFile);
			SortedSet<BundledDeliveryPackageSnapshot> snaps = deliveryPackage
					.getSnapshots();
			if (snaps == null) {
				snaps = new TreeSet<BundledDeliveryPackageSnapshot>();
				deliveryPackage.setSnapshots(snaps);
			}

			// The installer-model entry copies description, label and version from the request but
			// records no administrator.
			BundledDeliveryPackageSnapshot snap = new BundledDeliveryPackageSnapshot();
			snap.setDescription(request.getDescription());
			snap.setLabel(request.getLabel());
			snap.setVersion(request.getVersion());
			snap.setWhen(System.currentTimeMillis());
			snaps.add(snap);
			// The metadata file is regenerated in full from the model rather than patched in
			// place.
			writeBundledDeliveryPackage(promotionMetadataFile, deliveryPackage);

			// The digest is taken after the rewrite so the checksum stored below matches the bytes
			// now on disk.
			String metadataDigest = BinarySignatureService.calculateBinarySignature(promotionMetadataFile);

			//snapshot installer descriptor...
			File descriptor = new File(
					packageVersionFolder,
					"snapshot-installers-description.xml");
			// The already-loaded description is reused. This per-version copy carries only this
			// snapshot and no snapshot list.
			availableInstallers.setSnapshot(snapshot);
			availableInstallers.setAvailableSnapshots(null);
			DeliveryMarshaller.getInstance().marshalToFile(availableInstallers,
					descriptor);
			
			//update the signature of the content page metadata
			for (PackagePromotionArtifact artifact : basePromotion.getArtifacts()) {
				if (artifact.getFileName().equals("site/metadata.xml")) {
					artifact.setChecksum(metadataDigest);
					artifact.setFileSize(promotionMetadataFile.length());
					break;
				}
			}
			
			promotion.setSnapshot(snapshot);
			DeliveryMarshaller.getInstance().marshalToFile(promotion,
					promotionDescriptor);
			// When the base is the snapshotted version itself, both objects write the same
			// promotion.xml. The base is written second, so it must carry the snapshot too or it
			// would overwrite it.
			if (packageVersionFolder.equals(basePromotionVersionFolder)) {
				basePromotion.setSnapshot(snapshot);
			}

			DeliveryMarshaller.getInstance().marshalToFile(basePromotion,
					new File(basePromotionVersionFolder, "promotion.xml"));

			//success...
			response.setStatus(Status.OK_STATUS);
			// Caches are cleared only on success; every earlier return leaves them untouched.
			ModelCache.getInstance().clearCache();
			// The package-update cache is flushed by the base promotion's package ID.
			PackageUpdatesCache.getInstance().flushCacheForPackage(basePromotion.getPackageID());
			new ScanAndPublishJob(null, new String[] { "artifacts" }).schedule();
			return response;
		} finally {
			// This runs on every return and on exceptions, so the method does not leave the
			// transaction locked.
			tx.unlock();
		}
	} 

	/**
	 * The file is parsed as UTF-8, because the Reader overrides any declared encoding, with
	 * external general and parameter entities turned off. The model is built from the root
	 * element, and closing the buffered stream in finally also closes the file stream it wraps.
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
	 * Builds a fresh DOM with a root element named package and lets the model fill it. It then
	 * overwrites the file with four-space indentation and no XML declaration; the indent-amount
	 * key is an Apache Xalan output property.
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
	 * A FileFilter used only to collect entries. Each entry whose name parses as an OSGi Version,
	 * directory or not, is put into the map; names that fail to parse, such as installers, are
	 * ignored, and accept always returns false.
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
	 * Reverses natural Version order, so for example 2.0.0 sorts before 1.10.0 and the map's first
	 * value is the newest version.
	 */
	private class VersionComparator implements Comparator<Version> {

		public int compare(Version first, Version second) {
			return second.compareTo(first);
		}

	}

}
