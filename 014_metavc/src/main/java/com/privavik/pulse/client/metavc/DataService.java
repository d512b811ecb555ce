/*
 * Keeps a local working copy of a server-side versioned area under one base directory and tracks
 * which of its files differ locally from the server copy. The server is reached through web
 * service requests, and its answers are zip streams unpacked over the base directory. The main
 * shared state is the modifiedLocally set of base-relative paths. The dir.sync.meta structure file
 * and the per-root vc.meta history files are re-read from disk whenever a method needs them. Sync,
 * commit and promote are synchronized, while the other methods are not. After each change,
 * listeners are told either the whole modified set or the inbound changes; an exception from one
 * listener is logged and the remaining listeners are still called.
 */
package com.privavik.pulse.client.metavc;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.widgets.IDetailsRenderer;
import com.privavik.pulse.client.common.widgets.MonitorInputStream;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.InboundFileModification.ModificationType;
import com.privavik.pulse.client.metavc.common.DirectoriesOnlyFilter;
import com.privavik.pulse.client.metavc.common.FilesOnlyFilter;
import com.privavik.pulse.client.metavc.internal.SyncMetaService;
import com.privavik.pulse.client.metavc.internal.ZipUtil;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.VersionedRoot;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.Directory;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metavc.SyncPolicyType;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.LazyFileBackedBitBucket;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileResponse;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RevertChangesRequest;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.Version;

public class DataService implements IDataService {
	/**
	 * Sync type tag placed on every commit and promote request built here.
	 */
	private static final String ADMIN_CONSOLE = "admin.console";

	/**
	 * Name of the per-root history file. A directory that contains it is treated as a versioned
	 * root by the lookup methods below.
	 */
	private static final String VC_META = "vc.meta";

	/**
	 * Computed once when the class loads, from the current time in milliseconds, a dash and a
	 * random non-negative int. It is sent as the originator ID on every commit and promote, and
	 * getOriginatorID returns it.
	 */
	private static final String selfOriginatorID = new StringBuilder(
			String.valueOf(System.currentTimeMillis())).append("-")
			.append((int) (Math.random() * Integer.MAX_VALUE)).toString();

	/**
	 * Created eagerly and returned by getInstance; the constructor is private, so this is the only
	 * instance.
	 */
	private static DataService instance = new DataService();

	/**
	 * Root of the local area. Every relative IPath handled here is resolved against it, through
	 * toFile or by appending to its absolute path.
	 */
	private File basePath;

	/**
	 * Base-relative paths that differ locally from the server copy. setModifiedLocally swaps in a
	 * new set object, so a view returned earlier by getModifiedLocally keeps showing the old set.
	 */
	private Set<IPath> modifiedLocally = new HashSet<IPath>();

	/**
	 * Each notification loop over this list catches Throwable per listener, so one failing
	 * listener neither stops the others nor fails the operation.
	 */
	List<IFileModificationListener> modifyListeners = new ArrayList<IFileModificationListener>();
	/**
	 * Files that the last incremental sync overwrote or deleted locally. It stays null until such
	 * a sync runs or a set is supplied through setDiscardedLocalChanges.
	 */
	private SortedSet<File> discardedLocalChanges;

	/**
	 * The work area defaults to "DeliveryCenterAdmin" under the user's home directory. The system
	 * property "com.privavik.pulse.delivery.admin.work.path" overrides it.
	 */
	private DataService() {
		File home = new File(System.getProperty("user.home"));
		File path = new File(home, "DeliveryCenterAdmin");
		// The property value is used as given, so a relative value resolves against the process
		// working directory.
		this.basePath = new File(System.getProperty(
				"com.privavik.pulse.delivery.admin.work.path",
				path.getAbsolutePath()));
	}

	public File getBasePath() {
		return basePath;
	}

	/**
	 * Delegates with discardLocal false, so local edits in VC-policy directories are kept.
	 */
	public synchronized void sync(IProgressMonitor monitor,
			IDetailsRenderer renderer) throws DeliveryException {
		sync(monitor, renderer, false);

	}

	/**
	 * Syncs incrementally when a readable dir.sync.meta exists. Otherwise it downloads the whole
	 * area.
	 */
	public synchronized void sync(IProgressMonitor monitor,
			IDetailsRenderer renderer, boolean discardLocal)
			throws DeliveryException {

		// Eight units in total: four are credited once the server answers, and the
		// MonitorInputStream consumes the other four while unzipping.
		SubMonitor progress = SubMonitor.convert(monitor, 8);

		DirectoryStructure dirStruct = null;

		// A missing or unreadable dir.sync.meta leaves dirStruct null, which routes to the full
		// RetrieveMetaAreaRequest download instead of failing.
		try {
			File dirSyncFile = new File(getBasePath(), "dir.sync.meta");
			if (dirSyncFile.exists()) {
				dirStruct = DeliveryMarshaller.getInstance()
						.unmarshalFromFile(DirectoryStructure.class,
								dirSyncFile, false);
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to read client structure, will assume sync"); //$NON-NLS-1$
		}

		if (dirStruct != null) {
			SyncMetaAreaRequest request = new SyncMetaAreaRequest();
			// A new set is created for each incremental sync, so getDiscardedLocalChanges reports
			// only this run.
			discardedLocalChanges = new TreeSet<File>();
			Map<String, VCFile> specialSyncFiles = new HashMap<String, VCFile>();
			// READONLY directories, or every directory when discardLocal is set, have their stale
			// entries rewritten with local values. VC directories are instead indexed by virtual
			// path for the unzip step. Directories with any other policy are sent unchanged.
			for (Directory liveDir : dirStruct.getDirectories()) {
				if (liveDir.getPolicy() == SyncPolicyType.READONLY
						|| discardLocal) {
					for (VCFile vcFile : liveDir.getFiles()) {
						File f = new File(getBasePath(),
								vcFile.getVirtualPath());
						// The helper edits vcFile in place inside dirStruct, which is the object
						// attached to the request below, so the request carries the patched
						// timestamp and length.
						if (scheduleToRedownloadIfNeeded(vcFile, f))
							discardedLocalChanges.add(f);

					}
				} else if (liveDir.getPolicy() == SyncPolicyType.VC) {
					for (VCFile vcFile : liveDir.getFiles()) {
						specialSyncFiles.put(vcFile.getVirtualPath(), vcFile);
					}
				}
			}

			// Must come after the loop, because the loop edits entries of this structure.
			request.setStructure(dirStruct);

			BinaryWebServiceResponse response = DeliveryWebServiceClient
					.getInstance().invoke(request);
			progress.worked(4);
			Set<InboundFileModification> inboundModificationsScheduled = new HashSet<InboundFileModification>();
			// The response length is cast to int for progress reporting. The VC map and an empty
			// modification set go to ZipUtil, and the set is checked afterwards.
			ZipUtil.unzipOnDir(getBasePath(), new MonitorInputStream(
					response.getStream(), (int) response.getLength(),
					progress.newChild(4), renderer), getBasePath(),
					specialSyncFiles, inboundModificationsScheduled);

			// Local modifications are rescanned from disk after the unzip rather than taken from
			// the in-memory set.
			Set<IPath> set = SyncMetaService.getModifiedFiles(getBasePath());
			// With discardLocal, every path still reported modified is deleted, along with its
			// parent when that parent becomes empty, and the in-memory set is left as it was.
			// Without it, the rescan replaces the set and listeners receive it.
			if (discardLocal) {
				for (IPath iPath : set) {
					File path = new File(basePath, iPath.toOSString());
					if (deleteFileAndPotentiallyParent(path)) {
						discardedLocalChanges.add(path);
					} else {
						DeliveryLog
								.io()
								.log(Level.SEVERE,
										"Unable to delete local-only file: " + iPath); //$NON-NLS-1$
					}
				}
			} else
				setModifiedLocally(set);
			// Listeners are called only when the unzip recorded at least one inbound modification.
			if (!inboundModificationsScheduled.isEmpty()) {
				for (IFileModificationListener listener : modifyListeners) {
					try {
						listener.receivedInboundModifications(inboundModificationsScheduled);
					} catch (Throwable e) {
						DeliveryLog.admin().log(
								Level.WARNING,
								"Unexpected error while notifying listener: "
										+ listener, e);
					}
				}
			}
		} else {
			// First download: no VC map and no modification set are passed, so no listener is
			// called and modifiedLocally is not touched.
			getBasePath().mkdirs();
			RetrieveMetaAreaRequest request = new RetrieveMetaAreaRequest();
			BinaryWebServiceResponse response = DeliveryWebServiceClient
					.getInstance().invoke(request);
			progress.worked(4);
			ZipUtil.unzipOnDir(getBasePath(), new MonitorInputStream(
					response.getStream(), (int) response.getLength(),
					progress.newChild(4), renderer), getBasePath(), null, null);
		}
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public SortedSet<File> getDiscardedLocalChanges() {
		return discardedLocalChanges;
	}

	/**
	 * deletes the given file, and if its parent has no more files, delete it
	 */
	private boolean deleteFileAndPotentiallyParent(File path) {
		// The parent is taken before deleting. If the file delete fails, the result is false. If
		// the parent still has entries, the result is true. If the parent is empty, or cannot be
		// listed, the result is whatever the parent delete returns, so a successful file delete
		// can still report false.
		File parent = path.getParentFile();
		if (path.delete()) {
			String[] children = parent.list();
			if (children == null || children.length == 0)
				return parent.delete();
			else
				return true;

		} else
			return false;
	}

	/**
	 * Returns true when the local timestamp is more than 2500 ms away from the recorded one or the
	 * length differs, and then copies the local values into the record. Example: recorded 10000 ms
	 * and local 12000 ms with equal lengths gives a gap of 2000, so false; local 12600 gives 2600,
	 * so true. A missing local file reads as time 0 and length 0.
	 */
	private boolean scheduleToRedownloadIfNeeded(VCFile vcFile, File f) {
		boolean lastModificationDiffers = Math.abs(vcFile.getLastModified()
				- f.lastModified()) > 2500;
		boolean lengthDiffers = vcFile.getLength() != f.length();
		if (lastModificationDiffers || lengthDiffers) {
			vcFile.setLastModified(f.lastModified());
			vcFile.setLength(f.length());
			return true;
		} else
			return false;
	}

	/**
	 * Null for directories and missing paths; only regular files are wrapped.
	 */
	public IContent getNonVCContentFromLocalSystem(IPath path) {
		File file = toFile(path);
		if (file.isFile())
			return new FileContent(path, file);
		else
			return null;
	}

	/**
	 * Unlike the previous method, this also returns directories.
	 */
	public File getNonVCContentFile(IPath path) {
		File file = toFile(path);
		if (file.exists())
			return file;
		else
			return null;
	}

	/**
	 * The path is relative to the root and gets the root prefix first. The version is always
	 * 1.0.0, whatever the history says.
	 */
	public IVersionedContent getCurrentFileFromLocalSystem(
			IVersionedRoot versionedModel, IPath path) {
		path = versionedModel.getPathInMetaVC().append(path);
		File target = toFile(path);
		if (target.isFile())
			return new FileVersionedContent(path, target, new Version(1, 0, 0));
		else
			return null;
	}

	public CancellableOutputStream getOutputStreamToLocalFile(
			IVersionedRoot versionedModel, final IPath path)
			throws FileNotFoundException {
		// Creates the root directory and the target's parent directories before opening, so
		// writing a new nested path works.
		IPath localPartModelPath = versionedModel.getPathInMetaVC();
		File localPartModel = toFile(localPartModelPath);
		if (!localPartModel.exists())
			localPartModel.mkdirs();
		IPath absolutePath = localPartModelPath.append(path);
		File target = toFile(absolutePath);
		File dirFile = target.getParentFile();
		if (!dirFile.exists())
			dirFile.mkdirs();
		return new CancellableFileOutputStream(target) {
			// Keeps a second close from repeating the checksum check and notifications;
			// super.close still runs on every call.
			boolean closed = false;

			@Override
			public void close() throws IOException {
				// Sampled before super.close. Listeners get individualFileModified only when this
				// was true.
				boolean existedBefore = target.exists();
				super.close();
				if (closed)
					return;
				closed = true;
				boolean modified = true;
				// A DeliveryException while reading dir.sync.meta is logged and the write counts
				// as a modification. An IOException from the checksum is not caught here and
				// leaves close.
				try {
					DirectoryStructure dirStruct = DeliveryMarshaller
							.getInstance().unmarshalFromFile(
									DirectoryStructure.class,
									new File(getBasePath(), "dir.sync.meta"),
									false);
					// Lookup key is the base-relative path in portable form, such as
					// "root/sub/file.xml".
					VCFile vcFile = dirStruct.getVCFile(absolutePath.toPortableString());
					if (vcFile != null) {
						String checkSum = BinarySignatureService
								.calculateBinarySignature(target);
						if (checkSum.equals(vcFile.getCheckSum())) {
							// though the file was modified, the resulting
							// content still matched the expected content,
							// reset the last modification date to the correct
							// one
							modified = false;
							// Restoring the recorded time keeps the next sync's 2500 ms comparison
							// from treating the file as stale.
							target.setLastModified(vcFile.getLastModified());
						}

					}
				} catch (DeliveryException e) {
					DeliveryLog.io().log(Level.WARNING,
							"Unable to read DirectoryStructure", e); //$NON-NLS-1$
				}
				// Three outcomes are possible: the write changed content and the path is marked;
				// the content matches and the path was marked, so it is unmarked; or the content
				// matches and the path was not marked, so nothing happens.
				if (modified) {
					modifiedLocally.add(absolutePath);
					if (existedBefore)
						for (IFileModificationListener listener : modifyListeners) {
							try {
								listener.individualFileModified(absolutePath);
							} catch (Throwable e) {
								DeliveryLog
										.admin()
										.log(Level.WARNING,
												"Unexpected error while notifying listener: "
														+ listener, e);
							}
						}

				} else if (modifiedLocally.contains(absolutePath)) {
					// The whole remaining set is sent to listeners as a rescan, not just this
					// path.
					modifiedLocally.remove(absolutePath);
					for (IFileModificationListener listener : modifyListeners) {
						try {
							listener.rescannedFilesModified(modifiedLocally
									.toArray(new IPath[modifiedLocally.size()]));
						} catch (Throwable e) {
							DeliveryLog
									.admin()
									.log(Level.WARNING,
											"Unexpected error while notifying listener: "
													+ listener, e);
						}
					}
				}
			}
		};
	}

	/**
	 * Deletes the local file if it exists. The path stays marked when dir.sync.meta lists it, so
	 * the deletion can be committed; a path only known locally is unmarked.
	 */
	public void removeLocalFile(IVersionedRoot versionedRoot, IPath path) {
		path = versionedRoot.getPathInMetaVC().append(path); // full path in
																// versionedRoot
		File f = new File(getBasePath(), path.toString());
		if (f.exists()) {
			f.delete();
		}
		try {
			if (onServer(path))
				modifiedLocally.add(path);
			else
				modifiedLocally.remove(path);
		} catch (DeliveryDataException e) {
			// When the structure cannot be read, the path is treated as being on the server and
			// stays marked.
			modifiedLocally.add(path);
			DeliveryLog.io()
					.log(Level.WARNING,
							"Unable to look for file in the server", e); //$NON-NLS-1$
		}

	}

	/**
	 * Returns null without contacting the server when no local copy exists.
	 */
	public IVersionedContent getVersionedFileFromServer(
			IVersionedRoot versionedModel, IPath path, Version version,
			IProgressMonitor monitor) throws FileNotFoundException,
			DeliveryException {
		SubMonitor progress = SubMonitor.convert(monitor, 8);

		IPath localPartModelPath = versionedModel.getPathInMetaVC();
		IPath metaAreaPath = new Path(getBasePath().getAbsolutePath());
		// Accepts either form. For root "pkg/a", both "pkg/a/x.xml" and "x.xml" become "x.xml",
		// and fullPath is "pkg/a/x.xml" in both cases.
		if (localPartModelPath.isPrefixOf(path)) { // normalize
													// path-in-versionedModel
			path = path.makeRelativeTo(localPartModelPath);
		}

		IPath fullPath = localPartModelPath.append(path);
		IPath absolutePath = metaAreaPath.append(fullPath);
		File target = absolutePath.toFile();
		if (!target.exists()) {
			return null;
		}
		progress.worked(1);
		RetrieveFileRequest request = new RetrieveFileRequest();
		request.setVersionedRootPath(
				versionedModel.getPathInMetaVC().toPortableString());
		request.setFilePath(path.toPortableString());
		request.setLatestFromServer(false);
		// Only major and minor are sent; for example, 2.3.1 is sent as "2.3".
		request.setVersion(
				version.getMajor() + "."
						+ version.getMinor());
		progress.worked(1);
		// Six of the eight units go to downloading and unpacking.
		return getFile(request, fullPath, path, progress.newChild(6));
	}

	public IVersionedContent getLatestFileFromServer(
			IVersionedRoot versionedModel, IPath path, IProgressMonitor monitor)
			throws FileNotFoundException, DeliveryException {
		// No readable vc.meta history for the root raises DeliveryDataException before any server
		// call.
		if(getVersionHistoryFor(versionedModel) == null) {
			throw new DeliveryDataException("No history for the DeliveryPackage"); //$NON-NLS-1$
		}
		SubMonitor progress = SubMonitor.convert(monitor, 8);
		progress.setTaskName("Get latest file from server");
		IPath localPartModelPath = versionedModel.getPathInMetaVC();
		// onServer needs the base-relative path, so the prefix is added here and stripped again
		// below for the request.
		if (!localPartModelPath.isPrefixOf(path)) { // normalize path-in-versionedModel
			path = localPartModelPath.append(path);
		}
		// Throws FileNotFoundException when no directory in dir.sync.meta lists the path.
		if (!onServer(path))
			throw new FileNotFoundException("File not found in the server");
		if (localPartModelPath.isPrefixOf(path)) {
			path = path.makeRelativeTo(localPartModelPath);
		}
		IPath fullPath = localPartModelPath.append(path);
		progress.worked(1);
		RetrieveFileRequest request = new RetrieveFileRequest();
		request.setVersionedRootPath(
				versionedModel.getPathInMetaVC().toPortableString());
		request.setFilePath(path.toPortableString());
		request.setLatestFromServer(true);
		progress.worked(1);
		return getFile(request, fullPath, path, progress.newChild(6));
	}

	/**
	 * Matches the path's portable form against every directory in dir.sync.meta. It throws when
	 * the structure is missing or unreadable rather than returning false.
	 */
	private boolean onServer(IPath path) throws DeliveryDataException {
		DirectoryStructure dirStruct = null;

		try {
			File dirSyncFile = new File(getBasePath(), "dir.sync.meta");
			if (dirSyncFile.exists()) {
				dirStruct = DeliveryMarshaller.getInstance()
						.unmarshalFromFile(DirectoryStructure.class,
								dirSyncFile, false);
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to read client structure, will assume sync"); //$NON-NLS-1$
		}
		if (dirStruct == null)
			throw new DeliveryDataException(
					"Unable to read client structure, will assume sync"); //$NON-NLS-1$
		boolean onServer = false;
		for (Directory directory : dirStruct.getDirectories()) {
			VCFile vcFile = directory.getVCFile(path.toPortableString());
			if (vcFile != null) {
				onServer = true;
				break;
			}
		}
		return onServer;
	}

	/**
	 * The response zip holds a "responseData" entry with UTF-8 metadata and a "responseFile" entry
	 * with the content. The content is buffered in a LazyFileBackedBitBucket, and the version
	 * comes from the metadata.
	 */
	private IVersionedContent getFile(RetrieveFileRequest request,
			final IPath fullPath, IPath localPath, IProgressMonitor monitor)
			throws DeliveryException {
		SubMonitor progress = SubMonitor.convert(monitor, 6);

		StringReader strReader = null;
		
		try {
			BinaryWebServiceResponse response = (BinaryWebServiceResponse) DeliveryWebServiceClient
					.getInstance().invoke(request);
			progress.worked(2);
			LazyFileBackedBitBucket bb = new LazyFileBackedBitBucket();
			Date lastModified = null;
			ZipInputStream zis = new ZipInputStream(response.getStream());
			ZipEntry entry;
			// One 6 KB buffer serves both entry kinds.
			byte buf[] = new byte[6 * 1024];
			int readOnEntry = 0;
			try {
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.getName().equals("responseData")) { //$NON-NLS-1$
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try {
							while ((readOnEntry = zis.read(buf)) != -1) {
								baos.write(buf, 0, readOnEntry);
							}
						} finally {
							baos.flush();
							baos.close();
						}
						strReader = new StringReader(new String(
								baos.toByteArray(), "UTF-8")); //$NON-NLS-1$
						progress.worked(1);
					} else if (entry.getName().equals("responseFile")) { //$NON-NLS-1$
						long time = entry.getTime();
						// ZipEntry.getTime gives -1 when no time is stored, so lastModified stays
						// null in that case.
						if (time > 0) {
							lastModified = new Date(time);
						}
						while ((readOnEntry = zis.read(buf)) != -1) {
							bb.write(buf, 0, readOnEntry);
						}
					}
				}
			} finally {
				zis.close();
			}

			// unmarshal metadata
			RetrieveFileResponse proxy = DeliveryMarshaller
					.getInstance().unmarshalFromUTF8Reader(
							RetrieveFileResponse.class, strReader, false);
			progress.worked(1);

			// return the open stream
			StreamVersionedContent versionedFile = new StreamVersionedContent(
					fullPath, bb.getInputStream(), bb.getLength(),
					lastModified, Version.parseVersion(proxy.getVersion()));
			progress.worked(1);
			return versionedFile;
		} catch (IOException e) {
			throw new DeliveryDataException(e);
		} finally {
			progress.done();
		}
	}

	/**
	 * Returns a fresh list of the modified paths under the root, filtered by SyncMetaService. If
	 * filtering throws, the error is logged and null is returned.
	 */
	public List<IPath> getLocallyChangedFilesAt(IVersionedRoot versionedModel) {
		IPath relativePath = versionedModel.getPathInMetaVC();
		try {
			Set<IPath> filteredByPath = SyncMetaService
					.getFilteredModifiedFiles(modifiedLocally, relativePath);
			List<IPath> changedPaths = new ArrayList<IPath>();
			changedPaths.addAll(filteredByPath);
			return changedPaths;
		} catch (Exception e) {
			Logger.getLogger(getClass().getName())
					.log(Level.SEVERE,
							"Error trying to get changes at [" + versionedModel.getPathInMetaVC().toPortableString() + "]", e);
		}

		return null;
	}

	public void removeVersionedModel(IVersionedRoot versionedModel,
			IProgressMonitor monitor) throws DeliveryException {
		List<IPath> paths = getLocallyChangedFilesAt(versionedModel);
		Set<InboundFileModification> mods = new HashSet<InboundFileModification>();
		// Every locally changed path under the root is reported as REMOVE, because the root's
		// directory is deleted below.
		for (IPath iPath : paths)
			mods.add(new InboundFileModification(iPath,
					ModificationType.REMOVE));
		modifiedLocally.removeAll(paths);
		// Passing the same set only re-sends the reduced contents to listeners.
		setModifiedLocally(modifiedLocally);
		File f = toFile(versionedModel.getPathInMetaVC());
		PlatformServices.getInstance().deleteAll(f, monitor);
		if (!mods.isEmpty())
			for (IFileModificationListener listener : modifyListeners) {
				try {
					listener.receivedInboundModifications(mods);
				} catch (Throwable e) {
					DeliveryLog.admin().log(Level.WARNING,
							"Unexpected error while notifying listener: "
									+ listener, e);
				}
			}
	}

	/**
	 * Overwrites each locally changed file under the root with the server's latest copy. Files the
	 * server does not list are deleted locally. Returns false when there is nothing to revert,
	 * including a null list.
	 */
	public boolean revertLocallyChangedFilesAt(IVersionedRoot root,
			IPath filter, IProgressMonitor monitor) throws DeliveryException {
		List<IPath> locallyChangedFilesAt = getLocallyChangedFilesAt(root);
		if (locallyChangedFilesAt != null && !locallyChangedFilesAt.isEmpty()) {
			Set<InboundFileModification> mods = new HashSet<InboundFileModification>();
			SubMonitor progress = SubMonitor.convert(monitor,
					locallyChangedFilesAt.size() + 2);
			try {
				for (IPath locallyChange : locallyChangedFilesAt) {
					IVersionedContent latestFile;
					try {
						latestFile = getLatestFileFromServer(root,
								locallyChange, monitor);
					} catch (FileNotFoundException e) {
						// locallyChange is base-relative. Dropping the root's segment count gives
						// the root-relative path that the helper prefixes again: root "pkg/a" (two
						// segments) turns "pkg/a/x/y.xml" into "x/y.xml".
						getCurrentFileFromLocalSystem(
								root,
								locallyChange.removeFirstSegments(root
										.getPathInMetaVC().segmentCount()))
								.getPathOnLocalSystem().delete();
						mods.add(new InboundFileModification(locallyChange,
								ModificationType.REMOVE));
						continue;
					}
					InputStream in = null;
					OutputStream out = null;
					boolean exists = false;
					//copy content
					try {
						in = latestFile.getInputStream();
						IPath pathInVRoot = locallyChange
								.removeFirstSegments(root
										.getPathInMetaVC().segmentCount());
						// copy content to a
						// file at local part model
						IPath localPartModel = root.getPathInMetaVC();
						File localPartModelFile = toFile(localPartModel);
						if (!localPartModelFile.exists()) {
							localPartModelFile.mkdirs();
						}
						File result = toFile(localPartModel
								.append(pathInVRoot));
						File dirFile = result.getParentFile();
						if (!dirFile.exists()) {
							dirFile.mkdirs();
						}
						// Recorded before FileOutputStream creates the file, so the report can
						// tell UPDATE from ADD.
						if (result.exists())
							exists = true;
						out = new FileOutputStream(result);
						byte[] buffer = new byte[1024];
						int read = 0;
						while ((read = in.read(buffer)) >= 0) {
							out.write(buffer, 0, read);
						}
					} catch (IOException e1) {
						throw new DeliveryDataException(e1);
					} finally {
						// Close failures on either stream are swallowed; only copy failures become
						// DeliveryDataException.
						try {
							if (in != null)
								in.close();
						} catch (IOException e) {

						}
						try {
							if (out != null)
								out.close();
						} catch (IOException e) {

						}
					}
					mods.add(new InboundFileModification(locallyChange, exists ? ModificationType.UPDATE:ModificationType.ADD));
					progress.worked(1);
				}
				progress.worked(1);
				// Reached only after every file was copied. An exception partway through leaves
				// all the paths marked.
				modifiedLocally.removeAll(locallyChangedFilesAt);
				setModifiedLocally(modifiedLocally);
				if (!mods.isEmpty())
					for (IFileModificationListener listener : modifyListeners) {
						try {
							listener.receivedInboundModifications(mods);
						} catch (Throwable e) {
							DeliveryLog.admin().log(Level.WARNING,
									"Unexpected error while notifying listener: "
											+ listener, e);
						}
					}
				progress.worked(1);
				return true;
			} finally {
				// The caller's monitor is marked done even when an exception propagates.
				monitor.done();
			}
		}
		return false;
	}

	/**
	 * Lists dir.sync.meta entries whose server path lies under the root. The result is empty when
	 * the root has no history or the structure cannot be read.
	 */
	public List<VCFile> getLatestPathsOnServerAt(IVersionedRoot root) {
		List<VCFile> vcFiles = new ArrayList<VCFile>();

		if(getVersionHistoryFor(root) == null) {
			return vcFiles;
		}
		
		DirectoryStructure dirStruct = null;
		try {
			File dirSyncFile = new File(getBasePath(), "dir.sync.meta");
			if (dirSyncFile.exists()) {
				dirStruct = DeliveryMarshaller.getInstance()
						.unmarshalFromFile(DirectoryStructure.class,
								dirSyncFile, false);
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to read client structure, will assume sync"); //$NON-NLS-1$
		}

		if (dirStruct == null)
			return vcFiles;

		IPath prefix = root.getPathInMetaVC();
		boolean opened = false;
		for (Directory dir : dirStruct.getDirectories()) {
			for (VCFile file : dir.getFiles())
				if (prefix.isPrefixOf(new Path(file.getServerPath()))) {
					opened = true;
					vcFiles.add(file);
				}
			// Stops after the first directory that had any match, so matching entries in later
			// directories are not collected.
			if(opened)
				break;
		}

		return vcFiles;
	}

	/**
	 * Commits the modified files under the root against the version of the latest commit in its
	 * vc.meta, or of a new Commit when there is no history. With nothing modified it returns OK
	 * without contacting the server. Any exception becomes a logged ERROR status.
	 */
	public synchronized IStatus commitLocallyChangedFilesAt(
			IVersionedRoot versionedModel, String comment, String supportInfo,
			IProgressMonitor monitor) {

		SubMonitor progress = SubMonitor.convert(monitor, 8);
		try {
			IStatus result = Status.OK_STATUS;
			IPath metaAreaPath = new Path(getBasePath().getAbsolutePath());
			IPath relativePath = versionedModel.getPathInMetaVC();
			try {
				IPath fullPath = metaAreaPath.append(relativePath);
				File lcModelFile = fullPath.toFile();
				File historyFile = new File(lcModelFile, VC_META);

				Commit commit = new Commit();
				if (historyFile.exists()) {
					History history = DeliveryMarshaller.getInstance()
							.unmarshalFromFile(History.class, historyFile, false);
					commit = history.getLatestCommit();
				}
				progress.worked(1);
				Set<IPath> filteredByPath = SyncMetaService
						.getFilteredModifiedFiles(modifiedLocally, relativePath);
				progress.worked(1);
				if (!filteredByPath.isEmpty()) {
					CommitRequest commitRequest = new CommitRequest();
					commitRequest.setDirectoryPath(relativePath
							.toPortableString());
					commitRequest.setCurrentVersion(commit.getVersion());
					SortedSet<VCFile> filesToWrite = new TreeSet<VCFile>();
					SortedSet<VCFile> filesToRemove = new TreeSet<VCFile>();
					// Paths whose file exists go to the write list with time and length. Missing
					// files go to the remove list, flagged deleted.
					for (IPath addedPath : filteredByPath) {
						IPath added = metaAreaPath.append(addedPath);
						VCFile vcFile = new VCFile();
						vcFile.setVirtualPath(addedPath.toPortableString());
						File file = added.toFile();
						if (file.exists()) {
							vcFile.setLastModified(file.lastModified());
							vcFile.setLength(file.length());
							filesToWrite.add(vcFile);
						} else {
							vcFile.setDeleted(true);
							filesToRemove.add(vcFile);
						}
					}
					commitRequest.setComment(comment);
					commitRequest.setOriginatorID(selfOriginatorID);
					commitRequest.setSyncType(ADMIN_CONSOLE);
					commitRequest.setFilesToWrite(filesToWrite);
					commitRequest.setFilesToRemove(filesToRemove);
					// Contents are opened on demand by virtual path, and only for files in the
					// write list.
					commitRequest.setStreamProvider(new CommitStreamProvider(
							filesToWrite, metaAreaPath));
					progress.worked(1);
					BinaryWebServiceResponse commitResponse = DeliveryWebServiceClient
							.getInstance().invoke(commitRequest);
					progress.worked(2);
					processCommitResponse(progress, metaAreaPath, fullPath,
							historyFile, filteredByPath, commitResponse);
					return result;
				} else
					return Status.OK_STATUS;
			} catch (Exception e) {
				result = new Status(IStatus.ERROR, "com.privavik.pulse.client.metavc",
						"Error on commit [" + relativePath.toPortableString() + "]");
				Logger.getLogger(getClass().getName())
						.log(Level.SEVERE,
								"Error on commit [" + relativePath.toPortableString() + "]", e);
			}
			return result;
		} finally {
			progress.done();
			// Both the sub-monitor and the caller's monitor are marked done.
			monitor.done();
		}
		
	}

	

	/**
	 * Supplies commit contents lazily. Each stream is opened from the root directory plus the
	 * virtual path, and the reader must close it.
	 */
	private class CommitStreamProvider implements IBinaryStreamProvider {
		private SortedSet<VCFile> files;

		private IPath rootDir;

		CommitStreamProvider(SortedSet<VCFile> files, IPath rootDir) {
			this.files = files;
			this.rootDir = rootDir;
		}

		/**
		 * Returned in sorted order, one name per file to write.
		 */
		public Set<String> getStreamNames() {
			Set<String> names = new TreeSet<String>();
			for (VCFile vcFile : files) {
				names.add(vcFile.getVirtualPath());
			}
			return names;
		}

		public InputStream getStreamByName(String virtualPath)
				throws IOException {
			IPath relativePath = new Path(virtualPath);
			IPath path = rootDir.append(relativePath);
			return new FileInputStream(path.toFile());
		}

	}

	private void processCommitResponse(SubMonitor progress,
			IPath metaAreaPath, IPath fullPath, File historyFile,
			Set<IPath> filteredByPath,
			BinaryWebServiceResponse commitResponse) throws DeliveryException {
		// The remaining work is reset to four units, all spent on unzipping the response.
		progress.setWorkRemaining(4);
		ZipUtil.unzipOnDir(getBasePath(), new MonitorInputStream(
				commitResponse.getStream(), (int) commitResponse.getLength(),
				progress.newChild(4), null), getBasePath(), null, null);
		// Reached only if the unzip succeeded; otherwise the committed paths stay marked.
		modifiedLocally.removeAll(filteredByPath);
		setModifiedLocally(modifiedLocally);
	}

	/**
	 * Same request shape as commit, with two differences: the promote flag is always set, and the
	 * request is sent even when no files changed. buildOnUpdate adds the build-on-promote flag.
	 */
	public synchronized IStatus promoteVersionedModelObject(
			IVersionedRoot versionedModel, String comment, String supportInfo,
			boolean buildOnUpdate, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, 8);
		try {
			IStatus result = Status.OK_STATUS;
			IPath metaAreaPath = new Path(getBasePath().getAbsolutePath());
			IPath relativePath = versionedModel.getPathInMetaVC();
			try {
				IPath fullPath = metaAreaPath.append(relativePath);
				File lcModelFile = fullPath.toFile();
				File historyFile = new File(lcModelFile, VC_META);
				Commit commit = new Commit();
				if (historyFile.exists()) {
					History history = DeliveryMarshaller.getInstance()
							.unmarshalFromFile(History.class, historyFile, false);
					commit = history.getLatestCommit();
				}
				progress.worked(1);
				Set<IPath> filteredByPath = SyncMetaService
						.getFilteredModifiedFiles(modifiedLocally, relativePath);
				progress.worked(1);
				CommitRequest commitRequest = new CommitRequest();
				if(buildOnUpdate)
					commitRequest.setBuildOnPromote(new FlagValue());
				commitRequest.setDirectoryPath(relativePath
						.toPortableString());
				commitRequest.setCurrentVersion(commit.getVersion());
				SortedSet<VCFile> filesToWrite = new TreeSet<VCFile>();
				SortedSet<VCFile> filesToRemove = new TreeSet<VCFile>();
				for (IPath addedPath : filteredByPath) {
					IPath added = metaAreaPath.append(addedPath);
					VCFile vcFile = new VCFile();
					vcFile.setVirtualPath(addedPath.toPortableString());
					File file = added.toFile();
					if (file.exists()) {
						vcFile.setLastModified(file.lastModified());
						vcFile.setLength(file.length());
						filesToWrite.add(vcFile);
					} else {
						vcFile.setDeleted(true);
						filesToRemove.add(vcFile);
					}
				}
				commitRequest.setComment(comment);
				commitRequest.setOriginatorID(selfOriginatorID);
				commitRequest.setPromote(new FlagValue());
				commitRequest.setSyncType(ADMIN_CONSOLE);
				commitRequest.setFilesToWrite(filesToWrite);
				commitRequest.setFilesToRemove(filesToRemove);
				commitRequest.setStreamProvider(new CommitStreamProvider(
						filesToWrite, metaAreaPath));
				progress.worked(1);
				BinaryWebServiceResponse commitResponse = DeliveryWebServiceClient
						.getInstance().invoke(commitRequest);
				progress.worked(2);
				processCommitResponse(progress, metaAreaPath, fullPath,
						historyFile, filteredByPath, commitResponse);
				return result;
			} catch (Exception e) {
				result = new Status(IStatus.ERROR, "com.privavik.pulse.client.metavc",
						"Error on promote [" + relativePath.toPortableString() + "]");
				Logger.getLogger(getClass().getName())
						.log(Level.SEVERE,
								"Error on promote [" + relativePath.toPortableString() + "]", e);
			}
			return result;
		} finally {
			progress.done();
		}
	}

	/**
	 * For each modified path, walks upward to the nearest vc.meta. Roots are deduplicated with
	 * contains. The roots are built from absolute paths, while getAllVersionedRootsAt builds
	 * base-relative ones.
	 */
	public List<IVersionedRoot> getLocallyChangedRoots(IProgressMonitor monitor) {
		Set<IPath> modifiedLocally = getModifiedLocally();
		SubMonitor progress = SubMonitor.convert(monitor,
				modifiedLocally.size());
		List<IVersionedRoot> modifiedRoots = new ArrayList<IVersionedRoot>();
		VersionedRoot vroot = null;
		try {
			for (IPath fileAndDirectoryPath : modifiedLocally) {
				File metaVCFile = findMetaVCFile(fileAndDirectoryPath);
				if (metaVCFile != null) {
					vroot = new VersionedRoot(new Path(metaVCFile.getParentFile()
							.getAbsolutePath()));
					if (!modifiedRoots.contains(vroot))
						modifiedRoots.add(vroot);
				}
				progress.worked(1);
			}
			return modifiedRoots;
		} finally {
			progress.done();
		}
	}

	/**
	 * Look for vc.meta file in the directory (or directory of the path) and in
	 * recursive in parent directories
	 * 
	 * @param path
	 *            relative to the basePath
	 * @return file where the vcFile is placed or null
	 */
	private File findMetaVCFile(IPath path) {
		File f = toFile(path);
		File result = null;
		// Returns a vc.meta found directly in this directory. Otherwise it recurses on the parent
		// while the path is non-empty. A path that no longer exists on disk returns null
		// immediately.
		if (f.exists() && f.isDirectory()) {
			File[] listFiles = f.listFiles(new FilesOnlyFilter());
			if (listFiles != null) {
				for (File file : listFiles)
					if (VC_META.equals(file.getName())) {
						result = file;
					}
			}
			if (result != null && result.exists())
				return result;
			else if (f.exists() && !path.isEmpty())
				return findMetaVCFile(path.removeLastSegments(1));
			else
				return null;
		} else if (f.exists() && !path.isEmpty()) {
			return findMetaVCFile(path.removeLastSegments(1));
		} else
			return null;
	}

	/**
	 * Returns the version of the latest commit in the root's vc.meta. It returns null when the
	 * directory or the file is missing or cannot be unmarshalled.
	 */
	public IDataService.VersionRootMeta getVersionOfRoot(
			IVersionedRoot versionedModel) {
		IPath metaAreaPath = versionedModel.getPathInMetaVC();
		IPath relativePath = versionedModel.getPathInMetaVC().append(VC_META);
		File lcModelFile = toFile(metaAreaPath);
		File historyFile = toFile(relativePath);
		if (lcModelFile.exists() && historyFile.exists()) {
			History history = null;
			try {
				history = DeliveryMarshaller.getInstance().unmarshalFromFile(
						History.class, historyFile, false);
			} catch (Exception e) {
				Logger.getLogger(getClass().getName())
						.log(Level.SEVERE,
								"Unable to unmarshall the history file ["
										+ historyFile.getAbsolutePath() + "]",
								e);
				return null;
			}
			Commit latestCommit = history.getLatestCommit();
			return new VersionRootMetaImpl(latestCommit.getVersion());
		}
		return null;
	}

	/**
	 * Looks only at the immediate subdirectories of the path, or of its parent when the path is a
	 * file. The recorded root path is the directory of the found vc.meta file, relative to the base
	 * path.
	 */
	public List<IVersionedRoot> getAllVersionedRootsAt(IPath path) {
		IPath basePath = new Path(getBasePath().getAbsolutePath());
		IPath absolutePath = basePath.append(path);
		File current = absolutePath.toFile();
		if (!current.exists())
			return null;
		if (!current.isDirectory()) {
			// file, use parent
			current = current.getParentFile();
		}
		// Null when the directory cannot be listed. Each child directory is searched depth-first,
		// and at most one root is taken per child.
		File[] dirs = current.listFiles(new DirectoriesOnlyFilter());
		if (dirs == null)
			return null;
		List<IVersionedRoot> roots = new ArrayList<IVersionedRoot>();
		for (File file : dirs) {
			File versioFile = findMetaVCInside(file);
			if (versioFile != null) {
				IPath vRootPath = new Path(versioFile.getParentFile().getAbsolutePath())
						.makeRelativeTo(basePath);
				roots.add(new VersionedRoot(vRootPath));
			}

		}
		return roots;
	}

	/**
	 * Depth-first search. A vc.meta directly inside the directory wins; otherwise subdirectories
	 * are tried in listing order and the first hit is returned, so roots nested deeper are not
	 * reported.
	 */
	private File findMetaVCInside(File file) {
		File[] listing = file.listFiles(new FilesOnlyFilter());
		if (listing == null)
			return null;
		File candidate = null;
		for (File f : listing) {
			if (VC_META.equals(f.getName())) {
				candidate = f;
				break;
			}
		}
		if (candidate == null) {
			File[] dirs = file.listFiles(new DirectoriesOnlyFilter());
			if (dirs == null)
				return null;
			for (File dir : dirs) {
				candidate = findMetaVCInside(dir);
				if (candidate != null)
					return candidate;
			}
		}
		return candidate;
	}

	public static IDataService getInstance() {
		return instance;
	}

	/**
	 * Directory entries get a trailing separator so callers can tell them from files. A missing
	 * path or a non-directory yields an immutable empty list.
	 */
	public List<IPath> getChildrenAt(IPath path) {
		File f = toFile(path);
		if (f.isDirectory()) {
			List<IPath> result = new ArrayList<IPath>();
			File[] files = f.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory())
						result.add(path.append(file.getName() + "/")); //$NON-NLS-1$
					else
						result.add(path.append(file.getName()));
				}
			}
			return result;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Null when vc.meta is absent and also when it cannot be unmarshalled, which is only logged.
	 * Callers use null to mean "no history".
	 */
	public History getVersionHistoryFor(IVersionedRoot versionedRoot) {
		IPath metaAreaPath = new Path(getBasePath().getAbsolutePath());
		IPath relativePath = versionedRoot.getPathInMetaVC();
		File dirFile = metaAreaPath.append(relativePath.append(VC_META))
				.toFile();
		if (!dirFile.exists()) {
			return null;
		}
		History history = null;
		try {
			history = DeliveryMarshaller.getInstance().unmarshalFromFile(
					History.class, dirFile, false);
		} catch (Exception e) {
			Logger.getLogger(getClass().getName())
					.log(Level.WARNING,
							"Can not get history from root path "
									+ versionedRoot.getPathInMetaVC()
											.toPortableString(), e);
		}
		return history;
	}

	public Set<IPath> getModifiedLocally() {
		// Read-only view over the current set object.
		return Collections.unmodifiableSet(modifiedLocally);
	}

	/**
	 * Adds the path without notifying listeners.
	 */
	public void addModifiedLocallyFile(IPath path) {
		this.modifiedLocally.add(path);
	}

	/**
	 * Stores the given set itself and sends its contents to each listener as an array. Passing the
	 * current set only re-notifies.
	 */
	public void setModifiedLocally(Set<IPath> modifiedLocally) {
		this.modifiedLocally = modifiedLocally;
		for (IFileModificationListener listener : modifyListeners) {
			try {
				listener.rescannedFilesModified(modifiedLocally
						.toArray(new IPath[modifiedLocally.size()]));
			} catch (Throwable e) {
				DeliveryLog.admin().log(
						Level.WARNING,
						"Unexpected error while notifying listener: "
								+ listener, e);
			}
		}
	}

	public void addFileModificationListener(IFileModificationListener listener) {
		this.modifyListeners.add(listener);
	}

	public void removeFileModificationListener(
			IFileModificationListener listener) {
		this.modifyListeners.remove(listener);
	}

	private File toFile(IPath path) {
		return new File(basePath, path.toOSString());
	}

	/**
	 * Asks the server for the given version of the root, describing every local change plus the
	 * server-listed entries. Files from the reply are written and the listed deletions applied.
	 * Finally the modified set is rescanned from disk.
	 */
	public void revertRootFromServer(IVersionedRoot versionedModel,
			IPath filter, Version version, IProgressMonitor monitor)
			throws DeliveryException {
		File base = getBasePath();
		IPath basePath = new Path(base.getAbsolutePath());
		Set<InboundFileModification> mods = new HashSet<InboundFileModification>();
		List<IPath> locallyChangedFilesAt = getLocallyChangedFilesAt(versionedModel);

		List<VCFile> pathsRemovedFromServer = getLatestPathsOnServerAt(versionedModel);
		SortedSet<VCFile> localChanged = new TreeSet<VCFile>();
		Set<String> localChangedLocation = new TreeSet<String>();
		for (IPath locallyChange : locallyChangedFilesAt) {
			String portablePath = locallyChange.toPortableString();
			localChangedLocation.add(portablePath);

			VCFile vcFile = new VCFile();
			vcFile.setVirtualPath(portablePath);
			File locallyChangedFile = basePath.append(portablePath).toFile();

			// A deleted file is described with -1 for time and length and the marker checksum
			// "deleted".
			if (!locallyChangedFile.exists()) {
				// a file removed
				vcFile.setFileName(new Path(portablePath).lastSegment());
				vcFile.setLastModified(-1);
				vcFile.setLength(-1);
				vcFile.setCheckSum("deleted");
			} else {
				try {
					vcFile.setCheckSum(BinarySignatureService
							.calculateBinarySignature(locallyChangedFile));
				} catch (IOException e) {
					throw new DeliveryDataException(e);
				}
				vcFile.setFileName(locallyChangedFile.getName());
				vcFile.setLastModified(locallyChangedFile.lastModified());
				vcFile.setLength(locallyChangedFile.length());
			}
			localChanged.add(vcFile);
		}

		// Server entries under the root that no local change already covers are sent as recorded.
		for (VCFile vcFile : pathsRemovedFromServer)
			if (!localChangedLocation.contains(vcFile.getVirtualPath()))
				localChanged.add(vcFile);

		RevertChangesRequest request = new RevertChangesRequest();
		// Only major and minor are sent, as in getVersionedFileFromServer.
		request.setVersion(version.getMajor() + "." + version.getMinor());
		request.setVersionPath(versionedModel.getPathInMetaVC()
				.toPortableString());
		request.setFiles(localChanged);
		BinaryWebServiceResponse response = (BinaryWebServiceResponse) DeliveryWebServiceClient
				.getInstance().invoke(request);
		// A 1 MB buffer is used both on the stream and for copying.
		ZipInputStream input = new ZipInputStream(new BufferedInputStream(
				response.getStream(), 1024 * 1024));
		byte[] buffer = new byte[1024 * 1024];
		try {
			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null) {
				// The "__delete" entry holds a marshalled Directory listing files to remove. Every
				// other entry is a file to write at its name, relative to the base.
				if ("__delete".equals(entry.getName())) { //$NON-NLS-1$
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						int read = 0;
						while ((read = input.read(buffer)) != -1) {
							baos.write(buffer, 0, read);
						}
					} finally {
						input.closeEntry();
						baos.close();
					}
					Directory dir = DeliveryMarshaller
							.getInstance().unmarshalFromByteArray(
									Directory.class, baos.toByteArray(),
									false);
					for (VCFile vcFile : dir.getFiles()) {
						File toRemove = basePath.append(
								vcFile.getVirtualPath()).toFile();
						// A path resolving outside the base aborts the whole revert. Files already
						// deleted or written stay that way, and listeners are not told about them.
						if (!isInsideDirectory(base, toRemove))
							throw new IOException(
									"Path outside of the base directory: " //$NON-NLS-1$
											+ vcFile.getVirtualPath());
						if (toRemove != null && toRemove.exists()) {
							toRemove.delete();
							mods.add(new InboundFileModification(new Path(
									vcFile.getVirtualPath()),
									ModificationType.REMOVE));
						}
					}
					continue; // skip the marshalling of the "__delete" zip
					// entry
				}

				File target = basePath.append(entry.getName()).toFile();
				if (!isInsideDirectory(base, target))
					throw new IOException(
							"Entry outside of the base directory: " //$NON-NLS-1$
									+ entry.getName());
				target.getParentFile().mkdirs();
				// Chosen before writing, since unzipToFile creates the file.
				mods.add(new InboundFileModification(
						new Path(entry.getName()), target.exists() ? ModificationType.UPDATE
								: ModificationType.ADD));
				ZipUtil.unzipToFile(entry, input, buffer, target);
				input.closeEntry(); // close the entry
			}
		} catch (Exception e) {
			// Any failure, including the containment check, surfaces as DeliveryException.
			// Listeners are then not notified and the set is not rescanned.
			throw new DeliveryException(e);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				throw new DeliveryException(e);
			}
		}

		if (!mods.isEmpty())
			for (IFileModificationListener listener : modifyListeners) {
				try {
					listener.receivedInboundModifications(mods);
				} catch (Throwable e) {
					DeliveryLog.admin().log(Level.WARNING,
							"Unexpected error while notifying listener: "
									+ listener, e);
				}
			}

		// The rescan result is assigned here and assigned again by setModifiedLocally, which also
		// notifies listeners.
		this.modifiedLocally = SyncMetaService.getModifiedFiles(getBasePath());
		setModifiedLocally(modifiedLocally);
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
	 * With base "/w", entry "../x" resolves to "/x" and fails, while "a/b" resolves to "/w/a/b"
	 * and passes. The separator-terminated prefix keeps "/w2/f" from passing for base "/w", and
	 * the base itself passes.
	 */
	private static boolean isInsideDirectory(File directory, File target)
			throws IOException {
		String dirPath = directory.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath
				+ File.separator;
		return targetPath.equals(dirPath) || targetPath.startsWith(prefix);
	}

	public String getOriginatorID() {
		return selfOriginatorID;
	}

	/**
	 * Null when the file does not exist.
	 */
	public URI getURIToCurrentFileOnLocalSystem(IVersionedRoot versionedRoot,
			Path path) {
		File file = toFile(versionedRoot.getPathInMetaVC().append(path));			
		if(file.exists()) {
			return file.toURI();
		} else
			return null;
	}

	/**
	 * Reads file data on each call, so length and time reflect the file at that moment.
	 */
	private class FileContent implements IContent {

		private final IPath nonVersionedPath;
		private final File target;

		private FileContent(IPath nonVersionedPath, File target) {
			this.nonVersionedPath = nonVersionedPath;
			this.target = target;
		}

		/**
		 * Opens a new stream on every call; the caller closes it.
		 */
		public InputStream getInputStream() throws IOException {
			return new FileInputStream(target);
		}

		public long getLength() {
			return target.length();
		}

		public Date getModifiedOn() {
			return new Date(target.lastModified());
		}

		public IPath getPath() {
			return nonVersionedPath;
		}

		public File getPathOnLocalSystem() {
			return target;
		}

	}

	/**
	 * Carries a fixed version given by its creator.
	 */
	private class FileVersionedContent extends FileContent implements
			IVersionedContent {

		private Version version;

		private FileVersionedContent(IPath nonVersionedPath, File target,
				Version version) {
			super(nonVersionedPath, target);
			this.version = version;
		}

		public Version getVersion() {
			return this.version;
		}

	}

	/**
	 * Wraps one already open stream. getInputStream returns that same stream on every call, so the
	 * content can be consumed only once, and there is no local file.
	 */
	private class StreamVersionedContent implements IVersionedContent {

		private Version version;
		private InputStream in;
		private IPath path;
		private long length;
		private Date modifiedOn;

		private StreamVersionedContent(IPath path, InputStream in, long length,
				Date modifiedOn, Version version) {
			this.path = path;
			this.version = version;
			this.in = in;
			this.length = length;
			this.modifiedOn = modifiedOn;

		}

		public Version getVersion() {
			return this.version;
		}

		public InputStream getInputStream() throws IOException {
			return this.in;
		}

		public long getLength() {
			return length;
		}

		public Date getModifiedOn() {
			return this.modifiedOn;
		}

		public IPath getPath() {
			return this.path;
		}

		public File getPathOnLocalSystem() {
			return null;
		}

	}

	/**
	 * Replaces the set; the next incremental sync replaces it again.
	 */
	public void setDiscardedLocalChanges(SortedSet<File> discardedLocalChanges) {
		this.discardedLocalChanges = discardedLocalChanges;
	}


}
