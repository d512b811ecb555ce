package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Directory;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeleteFileOnCloseInputStream;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaResponse;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;
import com.privavik.pulse.server.delivery.model.PersistentMetricTypeScope;
import com.privavik.pulse.server.delivery.ws.common.ILazyDatabaseWriteWork;
import com.privavik.pulse.server.delivery.ws.common.LazyDatabaseWriteService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metrics.MetricsTrackerService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Syncs the MetaArea files between client and server. The checksums for both
 * client and server are compared via packaged metadata and only changed files
 * are zipped in the response. If there is no change the response is empty.
 */
public class SyncMetaAreaService extends AbstractActionMetaAreaService<SyncMetaAreaRequest, BinaryWebServiceResponse> {

	private static final long serialVersionUID = 4497811846324400728L;
	private static final String TO_DELETE = "toDelete";

	public SyncMetaAreaService() {
		super(SyncMetaAreaRequest.class);
	}

	@Override
	protected BinaryWebServiceResponse invokeAuthenticated(final SyncMetaAreaRequest request) throws Exception {

		SyncMetaAreaResponse response = new SyncMetaAreaResponse();
		try {

			// A null or empty sync type defaults to admin.console. Any other value throws and is
			// reported through the catch below.
			if (request.getSyncType() == null || "".equals(request.getSyncType())) {
				request.setSyncType("admin.console");
			} else if (request.getSyncType() != null && !"admin.console".equals(request.getSyncType())) {
				throw new IllegalArgumentException("only admin.console sync is supported right now");
			}
			trace(MessageFormat.format("SyncType : {0}", request.getSyncType()), "invoke");
			DirectoryStructure serverLocalStructure = AdminConsoleDirectoryService.getInstance().getStructure();
			// An empty cached structure triggers one scan before comparing, then the structure is
			// fetched again.
			if (serverLocalStructure.getDirectories().isEmpty()) {
				AdminConsoleDirectoryService.getInstance().scanForChanges();
				serverLocalStructure = AdminConsoleDirectoryService.getInstance().getStructure();
			}
			DirectoryStructure clientStructure = request.getStructure();

			SyncContext eContext = new SyncContext(ClientSyncCompatibility.fromClientRequest(request));
			// The temp file is created up front. If no difference is found, the zip is never
			// opened, so the file and the response stay empty.
			eContext.responseFile = File.createTempFile("delivery", "sync");

			try {
				serializeDifferences(clientStructure, serverLocalStructure, eContext);

				// Close must precede length() so the reported size covers the complete zip.
				eContext.close();
			} catch (Exception e) {
				try {
					eContext.close();
				} catch (IOException ignored) {
					// the original failure is reported below
				}
				eContext.responseFile.delete();
				throw e;
			}

			response.setStream(new DeleteFileOnCloseInputStream(eContext.responseFile), eContext.responseFile.length());

		} catch (final IllegalArgumentException e) {

			// Any IllegalArgumentException raised inside the try is reported with the
			// INVALID_SYNCTYPE code.
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, SyncMetaAreaResponse.SyncMetaError.INVALID_SYNCTYPE.code(), "Invalid request sync type: " + request.getSyncType(), e));
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getMessage(), e);

		} catch (final Exception e) {

			// For any other failure the response carries only this status and no stream.
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, SyncMetaAreaResponse.SyncMetaError.ZIP_OUTPUT_ERROR.code(), "Error packaging the contents on the server", e));
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getMessage(), e);
		}

		return response;
	}

	private void serializeDifferences(final DirectoryStructure clientStructure, final DirectoryStructure serverStructure, final SyncContext eContext) throws Exception {

		// The written structure lists every server directory, not just the changed ones, plus the
		// toDelete directory when it is non-empty.
		DirectoryStructure structure = new DirectoryStructure();
		structure.setVersion(serverStructure.getVersion());
		structure.getDirectories().addAll(serverStructure.getDirectories());

		Set<String> clientPaths = clientStructure.getDirectoryPaths();
		Set<String> serverPaths = serverStructure.getDirectoryPaths();

		Directory toDelete = new Directory();
		toDelete.setPath(TO_DELETE);
		eContext.toDelete = toDelete;

		// handle full directories whose paths are on the client but not on the
		// server.
		Set<String> clientOnly = new HashSet<String>(clientPaths);
		clientOnly.removeAll(serverPaths);

		for (String path : clientOnly) {
			// send all client files to the trash as they represent directories
			// no longer present on the server.
			toDelete.getFiles().addAll(clientStructure.getDirectory(path).getFiles());

		}

		// handle full directories whose paths are on the server but not on the
		// client.
		Set<String> serverOnly = new HashSet<String>(serverPaths);
		serverOnly.removeAll(clientPaths);

		// Each server-only path is removed from serverPaths, so the next loop visits only paths
		// present on both sides.
		for (String path : serverOnly) {

			// send all server files to the client as they represent new
			// directories.
			SortedSet<VCFile> files = serverStructure.getDirectory(path).getFiles();
			for (VCFile vcFile : files) {
				eContext.addFile(vcFile);
			}

			// Declare it processed.
			serverPaths.remove(path);
		}

		// handle the set of directories that are both on the client and in the
		// server and handle the differences.
		for (String path : serverPaths) {

			// query the server and ask for directory changes.
			Map<String, VCFile> clientFiles = clientStructure.getDirectory(path).toFilesMap();
			Map<String, VCFile> serverFiles = serverStructure.getDirectory(path).toFilesMap();

			addDifferences(clientFiles, serverFiles, eContext);
		}

		// time to send the response
		boolean someResponse;
		// hasOut() is true only if some file was zipped, because the stream is opened lazily on
		// the first addFile.
		someResponse = eContext.hasOut();

		// send toDelete
		if ((!toDelete.getFiles().isEmpty())) {
			for (Iterator it = toDelete.getFiles().iterator(); it.hasNext();) {
				VCFile vcFile = (VCFile) it.next();
				// These are the client's VCFile objects. They are flagged so the client treats the
				// toDelete entries as deletions.
				vcFile.setDeleted(true);
				eContext.noteChange(vcFile);
			}
			structure.addDirectory(toDelete);
			someResponse = true;
		}

		// dir.sync.meta is written after all file entries. When nothing changed, no zip is
		// produced at all.
		if (someResponse) {

			// send a tracking log entry that a user was on admin console
			if (eContext.nonMetricsChanges)
				LazyDatabaseWriteService.getInstance().addWork(new LogTickWork());

			// write the response
			eContext.getOut().putNextEntry(new ZipEntry("dir.sync.meta"));
			DeliveryMarshaller.getInstance().marshalToOutputStream(structure, eContext.getOut());
			eContext.getOut().closeEntry();
		}
	}

	private void addDifferences(Map<String, VCFile> clientFiles, Map<String, VCFile> serverFiles, SyncContext eContext) throws IOException {
		Set<String> clientOnly = new HashSet<String>(clientFiles.keySet());
		clientOnly.removeAll(serverFiles.keySet());
		Set<String> serverOnly = new HashSet<String>(serverFiles.keySet());
		serverOnly.removeAll(clientFiles.keySet());
		Set<String> both = new HashSet<String>(clientFiles.keySet());
		both.retainAll(serverFiles.keySet());

		for (String path : serverOnly) {
			// server only paths, need to be sent to the client.
			eContext.addFile(serverFiles.get(path));
		}

		for (String path : clientOnly) {
			// client only paths, need to be deleted
			eContext.toDelete.addFile(clientFiles.get(path));
		}

		for (String path : both) {
			// paths that need to be compared for updating and so on.
			VCFile cFile = clientFiles.get(path);
			VCFile sFile = serverFiles.get(path);
			// A shared path is resent when the entries are unequal or when only their
			// force-overwrite flags differ.
			if (!cFile.equals(sFile) || cFile.isForceOverwrite() != sFile.isForceOverwrite())
				eContext.addFile(sFile);
		}
	}

	private class SyncContext {
		File responseFile;
		ZipOutputStream out;
		public Directory toDelete;
		private ClientSyncCompatibility compatibility;
		boolean nonMetricsChanges;

		public SyncContext(final ClientSyncCompatibility compatibility) {
			this.compatibility = compatibility;
		}

		/**
		 * The first call opens the zip stream that later calls reuse.
		 */
		public void addFile(final VCFile file) throws IOException {
			noteChange(file);

			AdminConsoleDirectoryService.getInstance().addVCFileToZip(getOut(), new byte[35536], file, compatibility);
		}

		/**
		 * A sent or deleted file other than "metrics/global-metrics.xml" counts as a change that
		 * the admin console's use tick is logged for.
		 */
		void noteChange(final VCFile file) {
			if (!"metrics/global-metrics.xml".equals(file.getVirtualPath()))
				nonMetricsChanges = true;
		}

		public ZipOutputStream getOut() throws IOException {
			
			//lazy creation of a potentially repetitive write stream.
			if (out == null) {
				// Buffered because each file is added as its own zip entry.
				out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(responseFile)));
			}
			
			return out;
		}

		public void close() throws IOException {
			
			if (out != null) {
				out.close();
			}
		}

		public boolean hasOut() {
			if (out != null) {
				return true;
			}
			return false;
		}
	}

	@Override
	protected ClientAuthorization getAuthorization(final SyncMetaAreaRequest request, final AuthenticationKey key) {
		return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_RECEIVE_METADIR,
				(DeliveryWebServiceRequest) request);
	}

	/**
	 * It is neither collapsable nor merged, so each qualifying sync queues its own tick.
	 */
	private final class LogTickWork implements ILazyDatabaseWriteWork {
		private long scheduledAt;

		public LogTickWork() {
			super();
			this.scheduledAt = System.currentTimeMillis();
		}

		public long getScheduledAt() {
			return scheduledAt;
		}

		public void doWork(EntityManager em) {
			// log the user for the console, simulating a tick from
			// the admin tool.
			try {
				// If the property is unset, MessageFormat renders the machine name as
				// "null-Hub-User".
				String hostname = System.getProperty("server.hostname");
				InetAddress addr = InetAddress.getLocalHost();
				String ipAddress = addr.getHostAddress();

				MetricsTrackerService mts = MetricsTrackerService.getInstance();
				mts.logTick(em, mts.logMachine(em, ipAddress, "127.0.0.1", hostname, MessageFormat.format("{0}-Hub-User", hostname)), Collections.singleton(new MetricEntity(GlobalMetricsEntityType.ADMIN_CONSOLE, "system-wide")), PersistentMetricType.SYNC, PersistentMetricTypeScope.FROM_ADMIN_TOOL);
			} catch (Exception e) {
				// Failures are only logged and do not propagate out of doWork.
				DeliveryLog.io().log(Level.SEVERE, "Unable to log tick for sync", e);
			}
		}

		@Override
		public boolean isCollapsable() {
			return false;
		}

		@Override
		public boolean acceptOtherWork(ILazyDatabaseWriteWork workItem) {
			return false;
		}
	}

}
