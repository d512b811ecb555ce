/*
 * Handles an admin request that removes either one version of a third-party library or the whole
 * library. Each path first reads the library, version and software records in a model transaction
 * and unlocks it at once. A version still in use returns an ERROR status. Otherwise the path
 * updates the marketplace search index, deletes folders under the data directory and marks the
 * software record deleted through two system commits. It then schedules a rescan and publishes an
 * INFO alert. Records or folders that cannot be found count as already deleted, and the request
 * returns OK.
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionResponse;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.api.event.LibraryVersionsRemovalEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.admin.AdminLoginService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.common.SoftwareUsageServices;
import com.privavik.pulse.server.delivery.ws.eventbus.RuntimeEventBus;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.marketplace.search.MarketplaceSearchIndexUtil;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

public class DeleteLibraryVersionService
		extends
		AuthenticatedAdminWebService<DeleteLibraryVersionRequest, DeleteLibraryVersionResponse> {

	private static final long serialVersionUID = 2831323878591102640L;

	public DeleteLibraryVersionService() {
		super(DeleteLibraryVersionRequest.class);
	}

	/**
	 * The deleteAll flag selects the whole-library path; otherwise only the version named by the
	 * request's id and version is handled. An in-use version comes back as an ERROR status on the
	 * response, not as an exception.
	 */
	@Override
	protected DeleteLibraryVersionResponse invokeAuthenticated(
			DeleteLibraryVersionRequest request) throws Exception {
		DeleteLibraryVersionResponse response = new DeleteLibraryVersionResponse();
		IStatus status;
		if (request.isDeleteAll())
			status = deleteEntireLibrary(request);
		else
			status = deleteLibraryVersion(request);
		response.setStatus(status);
		return response;
	}

	/**
	 * For example, title "Foo" and version 1.2 give the message "Foo 1.2 is still in use and
	 * cannot be removed", with plug-in code 10.
	 */
	private Status createVersionIsInUseStatus(
			ThirdPartyLibraryVersion libraryVersion) {
		String message = MessageFormat.format(
				"{0} {1} is still in use and cannot be removed",
				libraryVersion.getTitle(), libraryVersion.getVersion());
		return new Status(IStatus.ERROR, Activator.PLUGIN_ID, 10, message, null);
	}

	/**
	 * Reads the library by the request id and its software by the library id. The lock is released
	 * in finally, so a failed lookup does not keep the transaction locked.
	 */
	private IStatus deleteEntireLibrary(DeleteLibraryVersionRequest request) {
		ThirdPartyLibraryVersion foundVersion = null;
		ModelTransaction transaction = ModelService.getInstance()
				.beginTransaction();
		ThirdPartyLibrary thirdPartyLibrary = null;
		ThirdPartyLibrarySoftware thirdPartyLibrarySoftware = null;
		try {
			thirdPartyLibrary = transaction.getComposite(
					ThirdPartyLibrary.class, request.getId());
			thirdPartyLibrarySoftware = transaction.getVersioned(
					ThirdPartyLibrarySoftware.class, thirdPartyLibrary.getId());
		} catch (Exception e) {
			// If getComposite throws, the library stays null and the request ends with OK below.
			// If only getVersioned throws, the library is kept and the software stays null.
			foundVersion = null;
		} finally {
			transaction.unlock();
		}
		// A library that cannot be loaded counts as already removed, so repeating the request is
		// harmless.
		if (thirdPartyLibrary == null)
			return Status.OK_STATUS;
		// One pass both finds the version that matches the request and checks usage. The loop
		// keeps going after a match, so every version is checked, and the first used one stops the
		// whole delete before anything changes.
		for (Iterator i = thirdPartyLibrary.getVersions().iterator(); i
				.hasNext();) {
			ThirdPartyLibraryVersion thirdPartyLibraryVersion = (ThirdPartyLibraryVersion) i
					.next();
			if (request.getVersion().equals(thirdPartyLibraryVersion.getVersion()))
				foundVersion = thirdPartyLibraryVersion;
			if (SoftwareUsageServices
					.thirdPartyLibraryVersionIsUsed(thirdPartyLibraryVersion)) {
				return createVersionIsInUseStatus(thirdPartyLibraryVersion);
			}
		}

		// No version matches the requested one, so nothing is touched and OK is returned.
		if (foundVersion == null) {
			StringBuffer logMsg = new StringBuffer();
			logMsg.append("Entire library [").append(foundVersion)
					.append("] has already been deleted");
			DeliveryLog.admin().log(Level.INFO, logMsg.toString());
			return Status.OK_STATUS;
		}
                // A null location means the data-dir property is unset. Both that case and a
                // missing folder end with OK.
                final File location = getLibraryLocation(foundVersion);
                if(location == null || location.exists() == false) {
                    StringBuffer logMsg = new StringBuffer();
                    logMsg.append("Entire library [").append(foundVersion)
                                    .append("] has already been deleted");
                    DeliveryLog.admin().log(Level.INFO, logMsg.toString());
                    return Status.OK_STATUS;
                }
                // Listeners hear about the removal before any index, model or file change, and
                // they get every version of the library.
                RuntimeEventBus.getInstance().preLibraryVersionsRemoval(
                        new LibraryVersionsRemovalEvent(thirdPartyLibrary.getVersions()));
		// Index failures are only logged as warnings and do not stop the delete. One exception
		// does skip the index update for the remaining versions.
		if (thirdPartyLibrary != null) {
			try {
				for (Iterator i = thirdPartyLibrary.getVersions().iterator(); i.hasNext();) {
					ThirdPartyLibraryVersion thirdPartyLibraryVersion = (ThirdPartyLibraryVersion) i
							.next();
					updateMarketplaceIndex(thirdPartyLibraryVersion,
							thirdPartyLibrary, thirdPartyLibrarySoftware);
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING,
						"Can not update marketplace index on library delete", e);
			}
		}
		// The software record is marked deleted before the folder is removed. The rescan then
		// covers both the metavc and third-party areas.
		deleteThirdPartySoftware(foundVersion);
		PlatformServices.getInstance().deleteAll(location,
				new NullProgressMonitor());
		new ScanAndPublishJob(null, new String[] { "metavc", "third-party" })
				.schedule();
		StringBuffer logMsg = new StringBuffer();
		logMsg.append("Entire library [").append(foundVersion)
				.append("] has been deleted");
		DeliveryLog.admin().log(Level.INFO, logMsg.toString());
		// The alert names the library title and the requesting user, unlike the log line above,
		// which prints the whole version object.
		StringBuffer alertMsg = new StringBuffer();
		alertMsg.append("Entire library [").append(foundVersion.getTitle())
				.append("] has been deleted");
		alertMsg.append(" by user [ ").append(request.getAuthentication().getUser())
				.append(" ]");
		sendDeleteAlert(alertMsg.toString());
		return Status.OK_STATUS;
	}

	/**
	 * Looks up the version by the key "<id>/<version>". For example, id "lib" and version "1.0"
	 * give "lib/1.0". The software is then read by the version's id.
	 */
	private IStatus deleteLibraryVersion(DeleteLibraryVersionRequest request) {
		ThirdPartyLibraryVersion libraryVersion = null;
		ThirdPartyLibrary library = null;
		ThirdPartyLibrarySoftware software = null;
		ModelTransaction transaction = ModelService.getInstance()
				.beginTransaction();
		try {
			library = transaction.getComposite(ThirdPartyLibrary.class,
					request.getId());
			libraryVersion = transaction.getImmutable(
					ThirdPartyLibraryVersion.class, request.getId()
							+ "/" + request.getVersion());
			software = transaction.getVersioned(
					ThirdPartyLibrarySoftware.class, libraryVersion.getId());
		} catch (Exception e) {
			// Any lookup failure leaves the version null, so it is reported as already deleted;
			// the library may still be set.
			libraryVersion = null;
		} finally {
			transaction.unlock();
		}
		// An in-use version stops the request with the ERROR status before any change is made.
		if (SoftwareUsageServices.thirdPartyLibraryVersionIsUsed(libraryVersion)) {
			return createVersionIsInUseStatus(libraryVersion);
		}
		if (libraryVersion == null) {
			StringBuffer logMsg = new StringBuffer();
			logMsg.append("Library [").append(libraryVersion)
					.append("] has already been deleted");
			DeliveryLog.admin().log(Level.INFO, logMsg.toString());
			return Status.OK_STATUS;
		}
		// shouldRescan records that something was removed from disk. softwareRemoved decides
		// whether the metavc area is rescanned as well.
		boolean shouldRescan = false;
		boolean softwareRemoved = false;
		final File versionLocation = getLibraryVersionLocation(libraryVersion);
		// The index is updated and the folder removed only when the version folder exists. Without
		// a library the index is left alone.
		if (versionLocation != null && versionLocation.exists()) {
			if (library != null) {
				try {
					updateMarketplaceIndex(libraryVersion, library, software);
				} catch (Exception e) {
					DeliveryLog.io().log(Level.WARNING,
							"Can not update marketplace index on library delete", e);
				}
			}
			PlatformServices.getInstance().deleteAll(versionLocation,
					new NullProgressMonitor());
			shouldRescan = true;
		}
		// remove the library itself once its last version is gone
		final File location = getLibraryLocation(libraryVersion);
		// File.list() returns null when the path is missing or not a readable directory, and that
		// case is skipped. Only an empty library folder leads to the software record being marked
		// deleted. For example, deleting 1.0 from a library that also has 2.0 leaves the 2.0
		// folder, so the library stays.
		if (location != null && location.list() != null
				&& location.list().length == 0) {
			deleteThirdPartySoftware(libraryVersion);
			PlatformServices.getInstance().deleteAll(location,
					new NullProgressMonitor());
			shouldRescan = true;
			softwareRemoved = true;
		}
		// No rescan is scheduled when nothing was deleted from disk. The metavc area is included
		// only when the software record changed.
		if (shouldRescan)
		{
			if (softwareRemoved)
				new ScanAndPublishJob(null, new String[] { "metavc",
					"third-party" }).schedule();
			else
				new ScanAndPublishJob(null, new String[] { "third-party" }).schedule();
		}
		// The log line and the alert are sent even when no folder existed to remove.
		StringBuffer logMsg = new StringBuffer();
		logMsg.append("Library [").append(libraryVersion)
				.append("] has been deleted");
		DeliveryLog.admin().log(Level.INFO, logMsg.toString());
		StringBuffer alertMsg = new StringBuffer();
		alertMsg.append("Library [").append(libraryVersion.getTitle())
				.append(" ").append(libraryVersion.getVersion())
				.append("] has been deleted");
		alertMsg.append(" by user [ ").append(request.getAuthentication().getUser())
				.append(" ]");
		sendDeleteAlert(alertMsg.toString());
		return Status.OK_STATUS;
	}

	/**
	 * Loads the software in a fresh transaction and sets its deleted flag. The record is
	 * marshalled to bytes and committed as the only stream under the base directory. A second,
	 * promote-only commit with no streams follows. Each commit failure is only logged, so the
	 * second commit runs even if the first fails. Any other exception is logged, and the lock is
	 * always released.
	 */
	private void deleteThirdPartySoftware(ThirdPartyLibraryVersion version) {
		ThirdPartyLibrarySoftware software = null;
		ModelTransaction transaction = new ModelTransaction();
		try {
			software = transaction.getVersioned(
					ThirdPartyLibrarySoftware.class, version.getId());
			if (software != null) {
				software.setDeleted(true);
				byte[] softwareContents = DeliveryMarshaller.getInstance()
						.marshalToByteArray(software);

				// commit the software marked as deleted, then commit a promotion of it
				CommitRequest commitRequest = new CommitRequest();
				// Both commits run as user "system" with a new key, not as the requesting admin.
				commitRequest.setAuthentication(new AuthenticationKey());
				commitRequest.getAuthentication().setUser("system"); //$NON-NLS-1$
				commitRequest.setComment("Delete library"); //$NON-NLS-1$
				commitRequest.setCurrentVersion("0.0.0"); //$NON-NLS-1$
				commitRequest.setDirectoryPath(getBaseDirectory(version));
				commitRequest.setStreamProvider(new ThirdPartyLibrarySoftwareStreamProvider(
						softwareContents, version.getId()));
				try {
					new CommitService(false).invokeAuthenticated(commitRequest);
				} catch (Exception e) {
					DeliveryLog
							.io()
							.log(Level.WARNING,
									"Unable to auto-commit promoted package to indicate promotion should be available again",
									e);
				}
				
				// A new request is built for the promotion. The promote flag plus EMPTY_PROVIDER
				// mean no files are sent, only the promotion.
				commitRequest = new CommitRequest();
				commitRequest.setAuthentication(new AuthenticationKey());
				commitRequest.getAuthentication().setUser("system"); //$NON-NLS-1$
				commitRequest.setComment("Delete library"); //$NON-NLS-1$
				commitRequest.setPromote(new FlagValue());
				commitRequest.setCurrentVersion("0.0.0"); //$NON-NLS-1$
				commitRequest.setDirectoryPath(getBaseDirectory(version));
				commitRequest.setStreamProvider(EMPTY_PROVIDER);
				try {
					new CommitService(false).invokeAuthenticated(commitRequest);
				} catch (Exception e) {
					DeliveryLog
							.io()
							.log(Level.WARNING,
									"Unable to auto-commit promoted package to indicate promotion should be available again",
									e);
				}
				
			}
		} catch (Exception e) {
			Logger
					.getLogger(getClass().getName())
					.log(
							Level.WARNING,
							"Can not mark software as deleted " + version.getId(), e); //$NON-NLS-1$
		} finally {
			transaction.unlock();
		}
	}
	
	/**
	 * For example, id "lib" gives "metavc/thirdparty/lib". This is the same prefix the stream
	 * provider uses for its single entry.
	 */
	private String getBaseDirectory(ThirdPartyLibraryVersion version) {
		return "metavc" + '/' + "thirdparty" +  '/' + version.getId();
	}

	/**
	 * One stateless instance is shared by every promote commit.
	 */
	private static final IBinaryStreamProvider EMPTY_PROVIDER = new EmptyStreamProvider();
	
	/**
	 * Offers no stream names, and any lookup by name throws FileNotFoundException carrying that
	 * name.
	 */
	private static final class EmptyStreamProvider implements
			IBinaryStreamProvider {
		public Set<String> getStreamNames() {
			return Collections.emptySet();
		}

		public InputStream getStreamByName(String name) throws IOException {
			throw new FileNotFoundException(name);
		}
	}
	
	/**
	 * Offers exactly one entry, metavc/thirdparty/<versionId>/thirdpartysoftware.xml, holding the
	 * marshalled software bytes. Each matching lookup returns a new stream over the same array,
	 * and an unknown name returns null instead of throwing.
	 */
	private final class ThirdPartyLibrarySoftwareStreamProvider implements
			IBinaryStreamProvider {

		private final byte[] contents;
		private final String entryName;

		private ThirdPartyLibrarySoftwareStreamProvider(byte[] contents, String versionId) {
			this.contents = contents;
			this.entryName = "metavc" + '/' + "thirdparty" +  '/' + versionId + '/' + "thirdpartysoftware.xml";
		}

		public Set<String> getStreamNames() {
			Set<String> names = new HashSet<String>();
			names.add(entryName);
			return names;

		}

		public InputStream getStreamByName(String name) throws IOException {
			if (entryName.equals(name)) {
				return new ByteArrayInputStream(contents);
			}
			return null;
		}
	}
	
	/**
	 * A null library skips the index call. The software argument may be null when its lookup
	 * failed.
	 */
	protected void updateMarketplaceIndex(
			ThirdPartyLibraryVersion thirdPartyLibraryVersion,
			ThirdPartyLibrary thirdPartyLibrary,
			ThirdPartyLibrarySoftware thirdPartyLibrarySoftware) {
		if (thirdPartyLibrary != null) {
			MarketplaceSearchIndexUtil.updateIndexLibrarySoftwareUninstall(
					thirdPartyLibrary, thirdPartyLibraryVersion,
					thirdPartyLibrarySoftware);
		}
	}

	/**
	 * For example, data dir /data, id "lib" and version 1.0 give /data/third-party/lib/1.0. A
	 * missing property is logged as a warning under the AdminLoginService logger and gives null.
	 */
	private File getLibraryVersionLocation(ThirdPartyLibraryVersion version) {
		final String baseDirProperty = System
				.getProperty("com.privavik.pulse.server.delivery.data.dir"); //$NON-NLS-1$
		if (baseDirProperty == null) {
			Logger.getLogger(AdminLoginService.class.getName()).log(
					Level.WARNING,
					"com.privavik.pulse.server.delivery.data.dir must be correctly configured."); //$NON-NLS-1$
			return null;
		}
		File baseDir = new File(baseDirProperty, "third-party/" + version.getId() + "/" + version.getVersion());
		return baseDir;
	}

	/**
	 * Returns the parent of all the version folders, e.g. /data/third-party/lib, and follows the
	 * same null rule as the version location.
	 */
	private File getLibraryLocation(ThirdPartyLibraryVersion version) {
		final String baseDirProperty = System
				.getProperty("com.privavik.pulse.server.delivery.data.dir"); //$NON-NLS-1$
		if (baseDirProperty == null) {
			Logger.getLogger(AdminLoginService.class.getName()).log(
					Level.WARNING,
					"com.privavik.pulse.server.delivery.data.dir must be correctly configured."); //$NON-NLS-1$
			return null;
		}
		File baseDir = new File(baseDirProperty, "third-party/" + version.getId());
		return baseDir;
	}

	/**
	 * Start and stop times are both now, so the INFO alert has no duration. Its id comes from
	 * Alert.assignNextID.
	 */
	protected void sendDeleteAlert(String message) {
		Alert alert = new Alert();

		alert.setId(Alert.assignNextID());
		alert.setStartedAt(System.currentTimeMillis());
		alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, message));
		alert.setStoppedAt(System.currentTimeMillis());
		AlertEvent event = new AlertEvent();
		event.setAlert(alert);
		EventsService.getInstance().publish(event);
	}

	/**
	 * The key must allow library deletion for this request.
	 */
	@Override
	protected ClientAuthorization getAuthorization(
			DeleteLibraryVersionRequest object, AuthenticationKey key) {
		return key
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_LIBRARY_DELETE,
						object);
	}
}
