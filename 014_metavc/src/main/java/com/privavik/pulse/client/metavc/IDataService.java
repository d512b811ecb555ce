package com.privavik.pulse.client.metavc;

import com.privavik.pulse.client.common.widgets.IDetailsRenderer;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

/**
 * Interface that manages access to data stored locally and/or remotely.
 * 
 */
public interface IDataService {

	/**
	 * Returns all children immediately underneath an IPath path. Will match only
	 * objects immediately underneath the specified path (not descend into them).
	 */
	List<IPath> getChildrenAt(IPath path);

	/**
	 * Synchronizes the data with the server, which pulls down all inbound changes
	 * and publishes any local changes. Conflicts to data on both sides will be
	 * resolved by generating a conflicted case. This is usually done on a regular
	 * basis to ensure that the local and server copies of the data are in-sync.
	 * 
	 * @throws DeliveryException
	 */
	void sync(IProgressMonitor monitor, IDetailsRenderer detailsRenderer) throws DeliveryException;

	/**
	 * Variant of {@link #sync(IProgressMonitor, IDetailsRenderer)}
	 * 
	 * @param fullSyncWithServer
	 *            if true, will force a sync of all files
	 */
	void sync(IProgressMonitor monitor, IDetailsRenderer detailsRenderer, boolean fullSyncWithServer)
			throws DeliveryException;

	/**
	 * Returns the set of relative paths of all files that were modified locally
	 * (will be pushed to server up on sync). This method will return the set of
	 * changes in a fast, non-blocking fashion. Changes are determined by scanning
	 * the file system when the application was started. From that point on,
	 * updates may or may not be included in this list. This means that a
	 * subsequence call to
	 * {@link #getCurrentFileFromLocalSystem(IVersionedRoot, IPath)} on any of the
	 * files returned by this call may yield the same version as its original
	 * original version or a different version.
	 * <p>
	 * This method will not connect to the server.
	 * 
	 * @return the set of locally modified files
	 */
	Set<IPath> getModifiedLocally();

	/**
	 * Will add a modified local file listener to this data service
	 * 
	 * @param listener
	 */
	void addFileModificationListener(IFileModificationListener listener);

	/**
	 * Will remove a modified local file listener from this data service
	 * 
	 * @param listener
	 */
	void removeFileModificationListener(IFileModificationListener listener);

	/**
	 * Base path to data service
	 */
	File getBasePath();

	/**
	 * Returns a read-only content from local file system
	 * 
	 * @param path
	 * @return null if the file does not exist
	 */
	IContent getNonVCContentFromLocalSystem(IPath path);

	/**
	 * Returns a read-only content file
	 * 
	 * @param relativePath
	 * @return null if the file does not exist
	 */
	public File getNonVCContentFile(IPath relativePath);

	/**
	 * Returns the latest version of a file from the local system. If the file is
	 * modified locally (checked out), it returns that version. If not, it returns
	 * the last synchronized copy of this file.
	 * <p>
	 * This method will not connect to the server.
	 * 
	 * @param versionedRoot
	 *            the versioned root that owns the path
	 * @param relativePath
	 *            the path within the root that identifies the file. The path must
	 *            be relative in that the versioned root will be prepended as the
	 *            first path segment.
	 * @return null if the file does not exist
	 */
	IVersionedContent getCurrentFileFromLocalSystem(IVersionedRoot versionedRoot, IPath relativePath);

	/**
	 * Returns an output stream to the latest version of a file from the local
	 * system. If the file is modified locally (checked out), it returns that
	 * version. If not, it returns the last synchronized copy of this file.
	 * <p>
	 * This method will not connect to the server. The output stream must be closed
	 * to indicate to the data service to re-scan the file.
	 * 
	 * @param versionedRoot
	 *            the versioned root that owns the path
	 * @param relativePath
	 *            the path within the root that identifies the file. The path must
	 *            be relative in that the versioned root will be prepended as the
	 *            first path segment.
	 * @return null if the file does not exist
	 */
	CancellableOutputStream getOutputStreamToLocalFile(IVersionedRoot versionedRoot, IPath relativePath)
			throws FileNotFoundException;

	/**
	 * Returns a versioned file from the server.
	 * 
	 * @param versionedRoot
	 *            the versioned root that owns the path
	 * @param relativePath
	 *            the path within the root that identifies the file. The path must
	 *            be relative in that the versioned root will be prepended as the
	 *            first path segment.
	 * @param version
	 *            the version of the file to synchronize
	 * @return null if the file does not exist
	 */
	IVersionedContent getVersionedFileFromServer(IVersionedRoot versionedRoot, IPath relativePath, Version version,
			IProgressMonitor monitor) throws FileNotFoundException, DeliveryException;

	/**
	 * Requests the latest version of a file from the server.
	 * 
	 * @param versionedRoot
	 *            the versioned root that owns the path
	 * @param relativePath
	 *            the path within the root that identifies the file. The path must
	 *            be relative in that the versioned root will be prepended as the
	 *            first path segment.
	 * @return null if the file does not exist
	 */
	IVersionedContent getLatestFileFromServer(IVersionedRoot versionedRoot, IPath relativePath, IProgressMonitor monitor)
			throws FileNotFoundException, DeliveryException;

	/**
	 * Returns what files were changed locally in the specified root.
	 * 
	 * @param root
	 * @return files in root which are changed locally
	 */
	List<IPath> getLocallyChangedFilesAt(IVersionedRoot root);

	/**
	 * Commits all current files on the local system changed in this path, pushes
	 * the changes up to the server, and then promotes the result into the specified
	 * version.
	 * 
	 * @param root
	 *            the versionable root to promote
	 * @param version
	 *            the version to promote into. If this parameter is blank, then the
	 *            contents of the version path will not be adjusted.
	 * @param comment
	 *            the comment to associate with the promotion. If this parameter is
	 *            blank, then a default comment will be inserted.
	 * @param wait
	 *            true if the operation should wait until completed
	 * @param monitor
	 *            progress monitor
	 * @return a status indicating if the promotion was successful or not
	 */
	IStatus promoteVersionedModelObject(IVersionedRoot root, String comment, String version, boolean wait,
			IProgressMonitor monitor);

	/**
	 * Commits changes to one or more files on the local system and pushes them up
	 * to the server
	 * 
	 * @param root:
	 *            versioned root that should be commited to the server
	 * @param comment:
	 *            the comment to associate with the commit. If this parameter is
	 *            blank, then a default comment will be inserted.
	 * @param author:
	 *            the user ID to assign to the commit
	 * @param monitor
	 *            progress monitor
	 * @return a status indicating if the commit was successful or not
	 */
	IStatus commitLocallyChangedFilesAt(IVersionedRoot root, String comment, String author, IProgressMonitor monitor);

	/**
	 * Returns a list of top-level versioned roots that are modified. The list will
	 * contain all top level folders that have one or more modifications, uncommited
	 * or otherwise.
	 * 
	 * @param monitor
	 * @return a list of locally changed root objects
	 */
	List<IVersionedRoot> getLocallyChangedRoots(IProgressMonitor monitor);

	/**
	 * Returns the last know grabbed version from the server for this model object.
	 * 
	 * @param root
	 */
	VersionRootMeta getVersionOfRoot(IVersionedRoot root);

	/**
	 * Returns all versioned models at the specified paths.
	 * 
	 * @param path
	 * @return all models underneath a set of paths
	 */
	List<IVersionedRoot> getAllVersionedRootsAt(IPath path);

	/**
	 * Returns the history for a given model object
	 * 
	 * @param root
	 * @return the promotion history for a model object
	 */
	History getVersionHistoryFor(IVersionedRoot root);

	/**
	 * Moves files within the model on the local system to back out the local
	 * changes.
	 * 
	 * @param root
	 * @param path
	 *            the path within the root to revert
	 * @param monitor
	 */
	boolean revertLocallyChangedFilesAt(IVersionedRoot root, IPath path, IProgressMonitor monitor)
			throws DeliveryException;

	/**
	 * Returns the list of all paths controlled by the data service on the server at
	 * specified version as far as paths are concerned. May not include folders.
	 * 
	 * @param root
	 *            root to interrogate for remote paths
	 * @return paths controlled by versionable root
	 */
	List<VCFile> getLatestPathsOnServerAt(IVersionedRoot root);

	/**
	 * Reverts all files in a root from the server
	 * 
	 * @param rootToRevert
	 *            the root to revert
	 * @param path
	 *            the path within the root to revert
	 * @param changeVersion
	 *            the new version of current files; set to NULL to only update
	 *            current files.
	 * @param monitor
	 *            progress monitor
	 */
	void revertRootFromServer(IVersionedRoot rootToRevert, IPath path, Version changeVersion, IProgressMonitor monitor)
			throws DeliveryException;

	/**
	 * Removes a model from the server. An audit trail will be left for the model on
	 * the server.
	 * 
	 * @param versionedModel
	 * @param monitor
	 * @throws DeliveryException
	 */
	void removeVersionedModel(IVersionedRoot versionedModel, IProgressMonitor monitor) throws DeliveryException;

	/**
	 * Returns the host ID associated with the local Pulse Delivery data service
	 */
	String getOriginatorID();

	/**
	 * Removes a local files on system, but the server and commit records are
	 * unaffected.
	 * 
	 * @param root
	 * @param relativePath
	 *            the path within the root that identifies the file. The path must
	 *            be relative in that the versioned root will be prepended as the
	 *            first path segment.
	 */
	void removeLocalFile(IVersionedRoot root, IPath relativePath);

	/**
	 * Gets a URI of the current version on local file system.
	 *
	 */
	URI getURIToCurrentFileOnLocalSystem(IVersionedRoot versionedRoot, Path relativePath);

	/**
	 * Adds the file to the modified locally file set also setting the set to be
	 * persisted to disk.
	 * 
	 * @param relativePath
	 *            the modified file
	 */
	void addModifiedLocallyFile(IPath relativePath);

	/**
	 * Version metadata last retrieved from the server for a versioned root, as returned by
	 * getVersionOfRoot. Being nested in an interface, it is implicitly public and static, so
	 * implementations such as VersionRootMetaImpl can extend it directly.
	 */
	public abstract class VersionRootMeta {

		/**
		 * The version of the root as last grabbed from the server.
		 */
		abstract public Version getVersion();

		/**
		 * Whether that version counts as promoted. The rule for deciding this belongs to each
		 * implementation.
		 */
		abstract public boolean isPromoted();

	}
}
