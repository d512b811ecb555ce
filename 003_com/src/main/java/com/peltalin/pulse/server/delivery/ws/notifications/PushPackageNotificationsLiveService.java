/*
 * Publishes a package's current notifications to its live promotion site by comparing them with
 * the revision last synced and rewriting the site's metadata.xml, the images and custom jars it
 * references, and promotion.xml. invokeAuthenticated sorts notifications into delete, change and
 * add sets, applies them to the parsed metadata, and lets mapNotification copy files into the site
 * while recording their artifact names in the add and change sets. New files are written straight
 * to their final names, and replacements are staged with a ".new" suffix. Only after
 * metadata.xml.new and promotion.xml.new are both written are the staged files swapped in and the
 * caches flushed; any earlier failure calls cleanup to remove what was written.
 */
package com.peltalin.pulse.server.delivery.ws.notifications;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationDisplayInterval;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationScope;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.notifications.PushPackageNotificationsLiveRequest;
import com.privavik.pulse.common.delivery.ws.notifications.PushPackageNotificationsLiveResponse;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotification;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationCustomJar;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationDisplayInterval;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationFrequency;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationScope;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationSeverity;
import com.privavik.pulse.installer.model.delivery.BundledImageSize;
import com.privavik.pulse.installer.model.delivery.BundledSizedImage;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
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

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PushPackageNotificationsLiveService extends
		AuthenticatedAdminWebService<PushPackageNotificationsLiveRequest, PushPackageNotificationsLiveResponse> {

	private static final long serialVersionUID = 3611993561215341763L;

	public PushPackageNotificationsLiveService() {
		super(PushPackageNotificationsLiveRequest.class);
	}

	/**
	 * Tries the push-live restriction on the request alone first, and only if that is not
	 * AUTHORIZED retries it scoped to the request's package GUID, returning that second answer as
	 * is.
	 */
	@Override
	protected ClientAuthorization getAuthorization(PushPackageNotificationsLiveRequest request, AuthenticationKey authenticationKey) {
		ClientAuthorization authorization = authenticationKey.isAuthorized(
				AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACKAGE_PUSH_NOTIFICATIONS_LIVE, request);
		if (authorization == ClientAuthorization.AUTHORIZED)
			return authorization;
		authorization = authenticationKey.isAuthorized(
				AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACKAGE_PUSH_NOTIFICATIONS_LIVE, request.getPackageGUID(), request);	
		return authorization;
	}

	@Override
	protected PushPackageNotificationsLiveResponse invokeAuthenticated(PushPackageNotificationsLiveRequest request)
			throws Exception {
		// The status starts as OK and may be turned to ERROR by mapNotification, which does not
		// throw, so later steps check it rather than relying on exceptions.
		PushPackageNotificationsLiveResponse response = new PushPackageNotificationsLiveResponse();
		response.setStatus(Status.OK_STATUS);

		ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		try {
			//get package to promote
			DeliveryPackage pkg = transaction.getVersioned(DeliveryPackage.class, request.getPackageGUID(), false);
			Version pkgVersion = new Version(pkg.getContentProvider().getVCVersion());
			// The promotion is keyed by the major version with ".0", e.g. a package at 3.2.1 gives
			// "3.0" and the key "<guid>/3.0".
			String minorVersion = new StringBuilder(String.valueOf(pkgVersion.getMajor())).append(".0").toString();
			
			PackagePromotion promotion = transaction.getImmutable(PackagePromotion.class, request.getPackageGUID() + "/" + minorVersion );
			
			// The sync version records which revision was last pushed; when none has been pushed
			// yet, the "<major>.0" revision is the baseline for the comparison.
			String revisionVersion = promotion.getNotificationsSyncVersion();
			if (revisionVersion == null)
				revisionVersion = minorVersion;

			//revision 
			DeliveryPackage revisionPkg = transaction.getVersionedForRevision(DeliveryPackage.class, request.getPackageGUID(), revisionVersion);
			
			//promotion.xml
			File newPromotionFile, promotionFile = promotion.getContentProvider().getFileFor("promotion.xml");
			
			//gather all artifacts to be added, removed and changed, 
			//using package revision as comparison 
			File promotionRoot = promotionFile.getParentFile();
			// Site files sit in "site" beside promotion.xml, so artifact names are kept relative
			// to the promotion root with a "site/" prefix.
			File sitePath = new File(promotionRoot, "site");
			
			Set<DeliveryPackageNotification> notificationsAdd = new HashSet<DeliveryPackageNotification>();
			Set<DeliveryPackageNotification> notificationsDelete = new HashSet<DeliveryPackageNotification>();
			Set<DeliveryPackageNotification> notificationChange = new HashSet<DeliveryPackageNotification>();
			
			Set<DeliveryPackageNotification> pkgNotifications = pkg.getNotifications();
			Set<DeliveryPackageNotification> revisionNotifications = revisionPkg.getNotifications();
			
			// Null sets are treated as empty so the diff below needs no null checks.
			if (pkgNotifications == null)
				pkgNotifications = new TreeSet<DeliveryPackageNotification>();
			if (revisionNotifications == null)
				revisionNotifications = new TreeSet<DeliveryPackageNotification>();
			
			//by default everything needs to be removed
			notificationsDelete.addAll(revisionNotifications);
			
			
			// Example: current ids {1,2,3} and revision ids {2,4} give add {1,3}, delete {4}, and
			// change {2} only when compareTo reports the two id-2 notifications as different.
			for(DeliveryPackageNotification revNotification : pkgNotifications) {
				boolean exists = false;
				for(DeliveryPackageNotification resNotification : revisionNotifications) {
					if (revNotification.getId() == resNotification.getId()) {
						//remove from delete set
						notificationsDelete.remove(resNotification);
						exists = true;
						
						//is it changed?
						if (revNotification.compareTo(resNotification) != 0)
							notificationChange.add(revNotification);
						
						break;
					}
				}
				
				if (!exists)
					notificationsAdd.add(revNotification);
			}
			
			//delete = revisionNotifications - pkgNotifications
			//add = pkgNotficiations - revivisionNotifications
			//change = itersection(pkgNotifications, revisionNotifications)
			
			//begin update, start by updating metadata.xml 
			
			File metadataFile = new File(sitePath, "metadata.xml");
			File newMetadataFile = new File(sitePath, "metadata.xml.new");
			
			BundledDeliveryPackage srcMetadataFile = null;
			
			//read current metadata.xml
			try {
				// A failed read returns before anything has been written, so no cleanup is needed
				// here.
				srcMetadataFile = readBundledDeliveryPackage(metadataFile);
			} catch (Exception ee) {
				response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID,
						"Unable to read " + metadataFile.getAbsolutePath(), ee));
				return response;
			}
			
			// A missing set is replaced so the remove and add calls below have a collection to
			// work on.
			if (srcMetadataFile.getNotifications() == null)
				srcMetadataFile.setNotifications(new TreeSet<BundledDeliveryPackageNotification>());
			
			// These hold "site/..." names relative to the promotion root; sorted sets keep each
			// name once even when several notifications share a file.
			SortedSet<String> fileAdd = new TreeSet<String>();
			SortedSet<String> fileChange = new TreeSet<String>();
			SortedSet<String> fileDelete = new TreeSet<String>();
			
			// Removed notifications are matched to bundled entries by id, and the image path comes
			// from the revision's notification, which is what the site last received.
			for(DeliveryPackageNotification deleteNotification : notificationsDelete) {
				for(BundledDeliveryPackageNotification bundledNotification : srcMetadataFile.getNotifications()) {
					if (bundledNotification.getId() == deleteNotification.getId()) {
						//delete
						SizedImage image = deleteNotification.getImage();
						if (image != null) {
							fileDelete.add("site/" + image.getPath());
						}
						// Breaking right after the remove ends the iteration over the set that was
						// just modified, so the loop never continues over it.
						srcMetadataFile.getNotifications().remove(bundledNotification);
						break;
					}
				}
			}
			
			// Each changed notification is remapped onto its existing bundled entry. Ids with no
			// bundled entry in metadata.xml are skipped. An image removed from the notification is
			// dropped from the entry and its file deleted.
			for(DeliveryPackageNotification deleteNotification : notificationChange) {
				for(BundledDeliveryPackageNotification bundledNotification : srcMetadataFile.getNotifications()) {
					if (bundledNotification.getId() == deleteNotification.getId()) {
						//change
						if (deleteNotification.getImage() == null && bundledNotification.getImage() != null) {
							fileDelete.add("site/" + bundledNotification.getImage().getPath());
							bundledNotification.setImage(null);
						}
						// mapNotification may copy files and set an ERROR status; the loops keep
						// going and the status is checked once they finish.
						mapNotification(deleteNotification, bundledNotification, pkg, fileAdd, fileChange, sitePath,  response);
						break;
					}
				}
			}			
			
			// Added notifications get a fresh bundled entry with the same id, filled by
			// mapNotification.
			for(DeliveryPackageNotification addedNotification : notificationsAdd) {
				BundledDeliveryPackageNotification bundledNotification = new BundledDeliveryPackageNotification();
				bundledNotification.setId(addedNotification.getId());				
				mapNotification(addedNotification, bundledNotification, pkg, fileAdd, fileChange, sitePath, response);

				//add to source
				srcMetadataFile.getNotifications().add(bundledNotification);
			}
			
			// A copy failure inside mapNotification shows up only here; cleanup removes the files
			// newly written under their final names, the staged ".new" copies of changed files,
			// and metadata.xml.new.
			if (!response.getStatus().isOK()) {
				this.cleanup(promotionRoot, newMetadataFile, fileAdd, stagedNames(fileChange));
				return response;
			}

			try {
				// The updated metadata goes to metadata.xml.new, leaving the live metadata.xml
				// untouched until every step has succeeded.
				writeBundledDeliveryPackage(newMetadataFile, srcMetadataFile);
			} catch (Exception ex) {
				response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID,
						"Error writting " + newMetadataFile.getAbsolutePath(), ex));
				this.cleanup(promotionRoot, newMetadataFile, fileAdd, stagedNames(fileChange));
				return response;
			}
			
			newPromotionFile = new File(promotionRoot, "promotion.xml.new");
			
			try {
				//update checksumn & size for metdata.xml
				for(PackagePromotionArtifact artifact : promotion.getArtifacts()) {
					//check for metadata.xml
					if (artifact.getFileName().equals("site/metadata.xml")) {
						// The artifact entry must describe the metadata about to be swapped in, so
						// its checksum and size are taken from the staged file.
						artifact.setChecksum(BinarySignatureService.calculateBinarySignature(newMetadataFile));
						artifact.setFileSize(newMetadataFile.length());
						break;
					}
				}
				
				//add to delete/change to artifacts, add all to artifacts 
				for(String delete : fileDelete) {
					for(PackagePromotionArtifact artifact : promotion.getArtifacts()) {
						if (artifact.getFileName().equals(delete)) {
							// Breaking straight after removing keeps iteration from continuing
							// over the modified artifact list.
							promotion.getArtifacts().remove(artifact);
							break;
						}
					}						
				}
				
				for(String change : fileChange) {
					for(PackagePromotionArtifact artifact : promotion.getArtifacts()) {
						if (artifact.getFileName().equals(change)) {
							// Changed files are still staged under ".new" at this point, so their
							// checksum and size are read from the staged copy.
							File thisFile = new File(promotionRoot, change + ".new");
							artifact.setChecksum(BinarySignatureService.calculateBinarySignature(thisFile));
							artifact.setFileSize(thisFile.length());
							break;
						}
					}		
				}
				
				for(String add : fileAdd) {
					// Added files were written directly to their final path by mapNotification, so
					// that path is hashed.
					File thisFile = new File(promotionRoot, add);

					String checksum = BinarySignatureService.calculateBinarySignature(thisFile);
					
					PackagePromotionArtifact artifact = new PackagePromotionArtifact();
					artifact.setChecksum(checksum);
					artifact.setFileName(add);
					artifact.setFileSize(thisFile.length());
					artifact.setType(PackagePromotionArtifact.ArtifactType.META_SITE);
					
					promotion.getArtifacts().add(artifact);
				}			
				
				//update notifcation revision version to point to revision being sync to
				promotion.setNotificationsSyncVersion(new StringBuilder(String.valueOf(pkgVersion.getMajor())).append(".").append(pkgVersion.getMinor()).toString());
				
				//update promotion.xml
				DeliveryMarshaller.getInstance().marshalToFile(promotion, newPromotionFile);
			} catch (Exception ee){
				// Any failure while updating artifacts or writing promotion.xml.new undoes the
				// staged and added files the same way as the earlier failures.
				response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID,
						"Error updating promotion.xml", ee));
				this.cleanup(promotionRoot, newMetadataFile, fileAdd, stagedNames(fileChange));
				return response;
			}
				
			//swap 
			metadataFile.delete();
			newMetadataFile.renameTo(metadataFile);

			promotionFile.delete();
			newPromotionFile.renameTo(promotionFile);
			
			//delete files, swap in changed files
			for(String delete: fileDelete) {
				// Deleted artifact names carry the "site/" prefix, so they resolve against the
				// promotion root.
				File existingFile = new File(promotionRoot, delete);
				existingFile.delete();
			}
				
			for(String change: fileChange) {
				File existingFile = new File(promotionRoot, change);
				File newFile = new File(promotionRoot, change + ".new");
				
				// Each changed file's staged ".new" copy replaces the live one.
				existingFile.delete();
				newFile.renameTo(existingFile);
			}
			
			// Caches are cleared only after the files on disk have been swapped, so a reload sees
			// the new content.
			ModelCache.getInstance().clearCache();
			PackageUpdatesCache.getInstance().flushCacheForPackage(promotion.getPackageID());

			//trigger new scan job
			new ScanAndPublishJob(null, new String[] {"artifacts"}).schedule();
			
			return response;
		} finally {
			// Runs on every path, including the early error returns, so the transaction is always
			// unlocked.
			transaction.unlock();
		}
	}
	
	/**
	 * Copies the notification's fields onto the bundled entry and places its image and custom jar
	 * under sitePath, adding each written file's "site/" name to fileAdd or fileChange. On a copy
	 * failure it sets an ERROR status on the response and returns, leaving the rest of the entry
	 * unmapped.
	 */
	private void mapNotification(DeliveryPackageNotification notification, BundledDeliveryPackageNotification bundledNotification,
			DeliveryPackage deliveryPackage,
			SortedSet<String> fileAdd, SortedSet<String> fileChange,
			File sitePath,
			PushPackageNotificationsLiveResponse response) {
		bundledNotification.setValidUntil(notification.getValidUntil());
		bundledNotification.setShowAfter(notification.getShowAfter());
		bundledNotification.setMessage(notification.getMessage());
		// The severity's name is upper-cased to look up the bundled constant; valueOf throws
		// IllegalArgumentException if no constant has that name.
		bundledNotification.setSeverity(BundledDeliveryPackageNotificationSeverity.valueOf(notification.getSeverity().name().toUpperCase()));
		bundledNotification.setLink(notification.getLink());
		bundledNotification.setTitle(notification.getTitle());
		// Only WORKSPACE maps to WORKSPACE; any other scope, null included, becomes INSTALL.
		bundledNotification.setScope(DeliveryPackageNotificationScope.WORKSPACE.equals(notification.getScope()) ?
						BundledDeliveryPackageNotificationScope.WORKSPACE : BundledDeliveryPackageNotificationScope.INSTALL);
		
		bundledNotification.setTags(notification.getTags());
		bundledNotification.setDelayedDisplay(notification.isDelayedDisplay());
		
		//copy image
		SizedImage image = notification.getImage();
		BundledSizedImage bundledImage = null;
		
		if (image != null) {
			bundledImage = new BundledSizedImage();
				
			File src = deliveryPackage.getContentProvider().getFileFor(image.getPath());
			try {
				File dest = new File(sitePath, image.getPath());
				// A file not yet in the site is written under its final name and counted as added;
				// an existing one gets a ".new" copy, e.g. image path "img/n.png" writes
				// "site/img/n.png.new" and records "site/img/n.png" as changed.
				if (!dest.isFile()) {
					//add
					PlatformServices.getInstance().copyFile(src, dest, new NullProgressMonitor());
					fileAdd.add("site/" + image.getPath());
				} else {
					File destNew = new File(sitePath, image.getPath() + ".new");
					PlatformServices.getInstance().copyFile(src, destNew, new NullProgressMonitor());
					fileChange.add("site/" + image.getPath());
				}
			} catch (Exception ex) {
				response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID,
						"Error copying image for notification", ex));
				return;
			}
		
			// The size is always set to 48x48, whatever size the source image has.
			bundledImage.setSize(BundledImageSize.SIZE_48x48);
			bundledImage.setPath(image.getPath());
			bundledImage.setChecksum(image.getChecksum());
			
			bundledNotification.setImage(bundledImage);
		}
		
		//custom jar
		if (notification.getCustomJar() != null) {
			BundledDeliveryPackageNotificationCustomJar bundledJar = null;
			String jarPath = notification.getCustomJar().getPath();
			
			File src = deliveryPackage.getContentProvider().getFileFor(jarPath);			
			// If the jar is missing from the package content, nothing is copied and the bundled
			// entry keeps whatever jar it already had.
			if (src != null && src.isFile()) {
				//site copy
				try {
					File dest = new File(sitePath, jarPath);
					if (!dest.isFile()) {
						//add
						PlatformServices.getInstance().copyFile(src, dest, new NullProgressMonitor());
						fileAdd.add("site/" + jarPath);
					} else {
						File destNew = new File(sitePath, jarPath + ".new");
						PlatformServices.getInstance().copyFile(src, destNew, new NullProgressMonitor());
						fileChange.add("site/" + jarPath);
					}
				} catch (Exception ex) {
					response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID,
							"Error copying custom jar for notification", ex));
					return;
				}
				
				bundledJar = new BundledDeliveryPackageNotificationCustomJar();
				bundledJar.setChecksum(notification.getCustomJar().getChecksum());
				bundledJar.setPath(jarPath);
				
				bundledNotification.setCustomJar(bundledJar);
			}		
		}
		
		DeliveryPackageNotificationDisplayInterval interval = notification.getDisplayInterval();		
		// An interval that is null or disabled clears the bundled interval.
		if (interval != null && !interval.hasDisabled()) {
			BundledDeliveryPackageNotificationDisplayInterval intervalBundled = new BundledDeliveryPackageNotificationDisplayInterval();
			
			intervalBundled.setLimitDisplays(interval.isLimitDisplays());
			intervalBundled.setNumberOfDisplays(interval.getNumberOfDisplays());
		
			// Only DAILY and WEEKLY are mapped; any other frequency leaves the bundled frequency
			// unset.
			switch(interval.getFrequency()) {
				case DAILY:
					intervalBundled.setFrequency(BundledDeliveryPackageNotificationFrequency.DAILY);
					break;
								

				case WEEKLY:
					intervalBundled.setFrequency(BundledDeliveryPackageNotificationFrequency.WEEKLY);
					break;
			}
		
			bundledNotification.setDisplayInterval(intervalBundled);
		} else {
			bundledNotification.setDisplayInterval(null);
		}
	}
	
	/**
	 * Deletes every named file relative to the given root, then the staged metadata file; only a
	 * failure on that last delete is logged, and file deletes in the sets are not checked.
	 */
	private void cleanup(File sitePath, File metadataFile, SortedSet<String> ... filesList) {
		for(SortedSet<String> files : filesList) {
			for(String fileName : files) {
				File file = new File(sitePath, fileName);
				file.delete();
			}		
		}
		
		if (metadataFile != null) {
			if (!metadataFile.delete())
				DeliveryLog.io().log(Level.WARNING, "Unable to remove " + metadataFile.getAbsolutePath());
		}
	}
	
	/**
	 * Maps each artifact name to its staged form, e.g. "site/img/n.png" becomes
	 * "site/img/n.png.new", so cleanup can remove the ".new" copies.
	 */
	private SortedSet<String> stagedNames(SortedSet<String> files) {
		SortedSet<String> staged = new TreeSet<String>();
		for (String fileName : files)
			staged.add(fileName + ".new");
		return staged;
	}
	
	protected BundledDeliveryPackage readBundledDeliveryPackage(File infile) throws FileNotFoundException,
			SAXException, IOException, ParserConfigurationException, UnsupportedEncodingException {
		// The stream is closed in the finally block whether parsing succeeds or throws.
		InputStream ins = new BufferedInputStream(new FileInputStream(infile));
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			//do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The bytes are decoded explicitly as UTF-8 rather than relying on the parser to
			// detect the encoding.
			Document doc = builder.parse(new InputSource(new InputStreamReader(ins, "UTF-8")));

			return BundledDeliveryPackage.fromXML(doc.getDocumentElement());
		} finally {
			ins.close();
		}
	}
	
	/**
	 * Builds a fresh DOM with a "package" root that the bundled package fills through toXML, then
	 * serializes it to the file.
	 */
	protected void writeBundledDeliveryPackage(File outfile, BundledDeliveryPackage pkg)
			throws ParserConfigurationException, TransformerConfigurationException, TransformerFactoryConfigurationError,
			TransformerException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element root = doc.createElement("package");
		doc.appendChild(root);
		
		pkg.toXML(root);
		
		DOMSource source = new DOMSource(doc);
		StreamResult output = new StreamResult(outfile);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Output is indented four spaces and has no XML declaration.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.transform(source, output);
 	}
}
