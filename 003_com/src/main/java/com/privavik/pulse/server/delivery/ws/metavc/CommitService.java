/*
 * Handles a commit: the streamed files are written into a new numbered version folder below a
 * directory of the data root. A vc.meta file in that folder records which files from the previous
 * version carried over unchanged. The reply is a temporary zip holding the refreshed history and,
 * optionally, the rescanned directory sync metadata. invokeAuthenticated drives the whole flow in
 * a fixed order: check the sync type, pick the version, write the files, reconcile the unchanged
 * list, save vc.meta, build the zip, then run the promote side effects. For a promote, those side
 * effects (package promotion, impact jobs, index updates, cache clears) are chosen by the parent
 * folder name of the committed directory. Notification and the commit/promote metric run later,
 * through a scheduled job and the lazy database write service.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.Directory;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedFile;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedOnComit;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeleteFileOnCloseInputStream;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.common.delivery.ws.metavc.CommitResponse;
import com.privavik.pulse.server.delivery.api.event.ModelObjectPromoteEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;
import com.privavik.pulse.server.delivery.model.PersistentMetricTypeScope;
import com.privavik.pulse.server.delivery.ws.common.CVSOnlyFilesFilter;
import com.privavik.pulse.server.delivery.ws.common.DirectoryStructureServices;
import com.privavik.pulse.server.delivery.ws.common.ILazyDatabaseWriteWork;
import com.privavik.pulse.server.delivery.ws.common.LazyDatabaseWriteService;
import com.privavik.pulse.server.delivery.ws.delegation.AdvancedTeamDelegationHelper;
import com.privavik.pulse.server.delivery.ws.eventbus.RuntimeEventBus;
import com.privavik.pulse.server.delivery.ws.library.UpdateSearchIndexJob;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.MarketplaceServlet;
import com.privavik.pulse.server.delivery.ws.metrics.MetricsTrackerService;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.packages.PackageUpdatesCache;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse.server.delivery.ws.promote.DetermineImpactedPackagesJob;
import com.privavik.pulse.server.delivery.ws.promote.IPackagePromoteService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Version;

/**
 * Commit endpoint for CommitRequest. The two flags fixed by the constructors decide whether a
 * notify job is scheduled and whether the directory sync metadata is rescanned and added to the
 * reply.
 */
public class CommitService extends AbstractActionMetaAreaService<CommitRequest, BinaryWebServiceResponse>
{
    /**
     * History file kept in the base directory beside the version folders. It is created on the
     * first commit and rewritten from calculateHistory on every commit.
     */
    private static final String VCROOT_META = "vcroot.meta"; //$NON-NLS-1$
    private static final long serialVersionUID = -3387804015388990820L;
    /**
     * Per-version commit record. It is written into each new version folder and read back from the
     * latest one on the next commit.
     */
    private static final String VC_META = "vc.meta"; //$NON-NLS-1$
    
    /**
     * When false, no NotifyJob is scheduled, so no SyncEvent is published for this commit.
     */
    private boolean allowNotify;
    /**
     * When false, scanForChanges is skipped and the reply zip holds only the history entry, with
     * no dir.sync.meta entry.
     */
    private boolean allowScanNow;
    
    /**
     * Both notification and the rescan are enabled by default.
     */
    public CommitService() {
        this(true);
    }
    
    public CommitService(boolean allowNotify)
    {
    	this(allowNotify, true);
    }
    
    public CommitService(boolean allowNotify, boolean allowScanNow)
    {
        super(CommitRequest.class);
        this.allowNotify = allowNotify;
        this.allowScanNow = allowScanNow;
    }
    
    /**
     * Stores the streamed files as a new version below the requested directory and
     * returns the updated sync metadata.
     *
     * @return the stream from the temp zip 
     */
    public BinaryWebServiceResponse invokeAuthenticated(CommitRequest request) throws Exception
    {
        CommitResponse response = new CommitResponse();
        
        boolean promote = false;
        File baseDirectory = null;

        try
        {
            // A missing or empty sync type defaults to admin.console; any other value throws
            // IllegalArgumentException. The outer catch turns that into an INVALID_SYNCTYPE status
            // instead of a thrown error.
            if(request.getSyncType() == null || "".equals(request.getSyncType())) {    //$NON-NLS-1$
                request.setSyncType("admin.console");                            //$NON-NLS-1$
            } else if(!(request.getSyncType() == null || "admin.console".equals(request.getSyncType()))) { //$NON-NLS-1$
                throw new IllegalArgumentException("only admin.console sync is supported right now"); //$NON-NLS-1$
            }
            trace(MessageFormat.format("SyncType {0}", request.getSyncType()), "invoke");
            

            File dataRoot = getDataDirectory();

            // The directory path is relative to the data root, e.g. "metavc/packages/p1" resolves
            // to <dataRoot>/metavc/packages/p1.
            baseDirectory = new File(dataRoot, request.getDirectoryPath());
            // The canonical comparison rejects a path that climbs out of the data root through
            // ".." segments before any folder is created.
            if(!isWithin(dataRoot, baseDirectory)) {
                throw new IOException("Directory path is outside the data directory: " + request.getDirectoryPath()); //$NON-NLS-1$
            }

            // On the first commit the base directory is created together with an initial History
            // in mode "standard", so vcroot.meta exists before the history is recalculated below.
            if(!baseDirectory.exists()) {    // root of sync meta
                trace(MessageFormat.format("Directory creation {0}", baseDirectory.getAbsolutePath()), "invoke");
                baseDirectory.mkdirs();

                // always create vcroot.meta file as well
                File vcrootTmp = new File(baseDirectory, VCROOT_META);
                History h = new History();
                h.setMode("standard"); //$NON-NLS-1$
                DeliveryMarshaller.getInstance().marshalToFile(h, vcrootTmp);
            }

            // The returned child directory is taken as the previous version, and its name must
            // parse as an OSGi Version: "1.3" reads as 1.3.0.
            File lastonLastCommitted = DirectoryStructureServices.getLastestChildDirectory(baseDirectory);
            Version previousVersion = null;
            //
            // determine version
            //
            if(lastonLastCommitted != null) {
                previousVersion = new Version(lastonLastCommitted.getName());
            } else {
                // With no earlier version the start is 0.0.0, so the first commit becomes 0.1 and
                // a first promote becomes 1.0.
                previousVersion = new Version(0, 0, 0);
            }

            System.out.println("Previous version was: " + previousVersion); //$NON-NLS-1$
            Version version = null;

            // A plain commit bumps the minor and resets the rest (1.3 becomes 1.4); a promote
            // bumps the major (1.3 becomes 2.0).
            if(request.getPromote() == null) {
                // Increase minor
                if(previousVersion != null) {
                    version = new Version(previousVersion.getMajor(), previousVersion.getMinor() + 1,  0);
                }
            } else {
                // promote --> increase major
                if (previousVersion != null && previousVersion.compareTo(new Version("1.0.0")) < 0) //$NON-NLS-1$
                {
                    request.setBuildOnPromote(new FlagValue());
                }
                if(previousVersion != null) {
                    version = new Version(previousVersion.getMajor() + 1, 0, 0);
                }
                promote = true;
            }

            // The folder name keeps only major and minor, e.g. "1.4"; micro is always 0 here, so
            // nothing is lost.
            String newMeta = version.getMajor() + "." + version.getMinor(); //$NON-NLS-1$

            System.out.println("New version is: " + newMeta);                                    //$NON-NLS-1$

            //
            // create version directory
            //
            File root = new File(baseDirectory, newMeta);
            root.mkdirs();
            
            Commit commit = null;

            // The new record starts from the previous vc.meta, so earlier unchanged entries carry
            // forward. Its version field still holds the previous version until it is overwritten
            // after the unchanged list is built.
            if(lastonLastCommitted != null) {
                File lastVCMeta = new File(lastonLastCommitted, "vc.meta");

                commit = DeliveryMarshaller.getInstance().unmarshalFromFile(Commit.class, lastVCMeta, false);
            } else {
                commit = new Commit();
            }

            //
            // wrap files into DirectoryStructure   
            //
            DirectoryStructure toRemove = wrapFiles(request.getFilesToRemove(), previousVersion.toString());
    
            // Sorted and free of duplicates; it drives both the timestamp pass and the
            // unchanged-file reconciliation.
            SortedSet<File> writenFiles = new TreeSet<File>();
    
            //
            // write the streamed files into the new version directory
            //
    
            IPath metavcPath = new Path(baseDirectory.getAbsolutePath());
            IPath path = new Path(dataRoot.getAbsolutePath());

            IBinaryStreamProvider streamProvider = request.getStreamProvider();
            // Stream names are paths relative to the data root.
            for (String name : (Set<String>) (Set) streamProvider.getStreamNames())
            {
                // Example: with data root /data and base dir /data/metavc/packages/p1, stream
                // "metavc/packages/p1/a/b.xml" becomes "a/b.xml" and lands at
                // /data/metavc/packages/p1/1.4/a/b.xml.
                IPath fileToWriteFullPath = path.append(new Path(name));
                IPath fileToWriteRelPathWithoutBaseDir = fileToWriteFullPath.makeRelativeTo(metavcPath);
                File outputFile = new File(root, fileToWriteRelPathWithoutBaseDir.toPortableString());
                // A name outside the base directory, or one using "..", resolves outside the new
                // version folder and aborts the whole commit with an IOException.
                if (!isWithin(root, outputFile))
                {
                    throw new IOException("Stream name is outside the version directory: " + name); //$NON-NLS-1$
                }
    
                // An existing file is recreated empty; otherwise missing parent folders are made
                // first.
                if (outputFile.exists())
                {
                    outputFile.delete();
                    outputFile.createNewFile();
                }
                else
                {
                    File dir = outputFile.getParentFile();
                    if (!dir.exists())
                    {
                        dir.mkdirs();
                    }
                    outputFile.createNewFile();
                }
                writenFiles.add(outputFile);
                InputStream stream = streamProvider.getStreamByName(name);
                try
                {
                    // unzipToFile does not close the input stream, so it is closed here even when
                    // copying fails.
                    unzipToFile(stream, outputFile);
                } finally
                {
                    stream.close();
                }
            }
    
            // keep the original timestamp on the files
            for (File newFile : writenFiles)
            {
                IPath fileToWriteFullPath = new Path(newFile.getAbsolutePath());
                IPath fileToWriteRelPathWithoutBaseDir = fileToWriteFullPath.makeRelativeTo(metavcPath);
    
                for (VCFile file : (SortedSet<VCFile>) (SortedSet) request.getFilesToWrite())
                {
                    IPath vcnewFileFullPath = path.append(new Path(file.getVirtualPath()));
                    IPath vcnewFileRelPathWithoutBaseDir = vcnewFileFullPath.makeRelativeTo(metavcPath);
                    // check whether tmp path and vc.meta path match (suffix only)
                    if (fileToWriteRelPathWithoutBaseDir.toPortableString().endsWith(vcnewFileRelPathWithoutBaseDir.toPortableString()) && file.getLastModified() != 0) {
                            // update timestamp
                            newFile.setLastModified(file.getLastModified()); 
                    }
                }
            }
    
            // Reconciliation runs only when a previous version exists; a first commit keeps
            // whatever unchanged data a fresh Commit holds.
            if (lastonLastCommitted != null)
            {
                //
                // identify unchanged files
                //
                SortedSet<File> previousFiles = new TreeSet<File>();
                Set<IPath> previousFilesRelPaths = new HashSet<IPath>();
    
                // remove writenfiles and filesToRemove from unchanged list
                if (commit.getUnchangedData() == null)
                {
                    commit.setUnchangedData(new UnchangedOnComit());
                }
                UnchangedOnComit unChangedFilesOnLastCommit = commit.getUnchangedData();
    
                IPath newVersionRootIPath = new Path(root.getAbsolutePath());
    
                // written files are no longer unchanged
                processWritenFiles(writenFiles, unChangedFilesOnLastCommit, newVersionRootIPath);
                // remove files that were removed
                processRemovals(toRemove, unChangedFilesOnLastCommit, new Path(request.getDirectoryPath()));
    
                // Files directly in the previous version folder that pass the filter are recorded
                // relative to that folder.
                File[] previousToMigrate = lastonLastCommitted.listFiles(new CVSOnlyFilesFilter());
    
                IPath lastonLastCommittedFullIPath = new Path(lastonLastCommitted.getAbsolutePath());
    
                if (previousToMigrate != null)
                {
                    for (File f : previousToMigrate)
                    {
                        IPath previousFilesFullIPath = new Path(f.getAbsolutePath());
                        previousFilesRelPaths.add(previousFilesFullIPath.makeRelativeTo(lastonLastCommittedFullIPath));
                    }
                }
    
                // So now, the unchanged files are the ones in the previous version folder not written and not removed
                DirectoryStructureServices.getOrderedChildDirectories(previousFiles, lastonLastCommitted, false);
                for (File prev : previousFiles)
                {
                    previousToMigrate = prev.listFiles(new CVSOnlyFilesFilter());
                    if (previousToMigrate != null)
                    {
                        for (File f : previousToMigrate)
                        {
                            IPath previousFilesFullIPath = new Path(f.getAbsolutePath());
                            previousFilesRelPaths.add(previousFilesFullIPath.makeRelativeTo(lastonLastCommittedFullIPath));
                        }
                    }
                }
    
                // A previous path that was rewritten is dropped from the unchanged list. Any other
                // path gets an entry whose fromVersion is commit.getVersion(), which at this point
                // is still the previous version.
                for (IPath ph : previousFilesRelPaths)
                {
                    // check if in writenFile
                    boolean unchanged = true;
                    for (File n : writenFiles)
                    {
                        IPath wfullIPath = new Path(n.getAbsolutePath());
                        IPath relPathOfWrittenFile = wfullIPath.makeRelativeTo(newVersionRootIPath);
    
                        if (ph.equals(relPathOfWrittenFile))
                        {
                            // not unchanged then
                            unchanged = false;
                            // remove from unchanged
                            SortedSet<UnchangedFile> unchangedFiles = unChangedFilesOnLastCommit.getUnchangedFiles();
    
                            if (unchangedFiles != null)
                            {
                                // The loop iterates a copy because entries are removed from the
                                // original set; removing while iterating it directly would throw
                                // ConcurrentModificationException.
                                TreeSet<UnchangedFile> unchangedSet = new TreeSet<UnchangedFile>(unchangedFiles);
                                for (UnchangedFile u : unchangedSet)
                                {
                                    if (relPathOfWrittenFile.toPortableString().equals(u.getFileName()))
                                    {
                                        unchangedFiles.remove(u);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    if (unchanged)
                    {
                        UnchangedFile unc = new UnchangedFile();
                        unc.setFileName(ph.toPortableString());
                        // set as the commit we are overwriting
                        unc.setFromVersion(commit.getVersion());
                        unChangedFilesOnLastCommit.addUnchangedFiles(unc);
                    }
                }
            }
    
            System.out.println("Final unchanged files: " + commit.getUnchangedData());            
    
    
            // This must run after the unchanged loop, which reads the previous version from the
            // same object.
            commit.setVersion(newMeta);
            commit.setComment(request.getComment());
            commit.setCommittedOn(System.currentTimeMillis());
            commit.setUserId(request.getAuthentication().getUser());
    
            //
            // save vc.meta file
            //
            File top = new File(root, VC_META);
            top.createNewFile();
    
            // Marshals the updated record into the new version folder as its vc.meta.
            DeliveryMarshaller.getInstance().marshalToFile(commit, top);
    
            //
            // create sync.meta
            //
            File directoryTempZip = File.createTempFile("sync.meta", "commit.temp"); //$NON-NLS-1$ //$NON-NLS-2$
    
            // If anything in the block below fails, the zip stream is closed, the temp file
            // deleted and the exception rethrown to the outer handlers.
            ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(directoryTempZip)));
            try {
    
            // generate new vcroot.meta file
            String directoryToSync = request.getDirectoryPath();
    
            // Fixed location under the data root; it is copied into the reply only when
            // allowScanNow is set.
            File dirSyncProduction = new File(dataRoot, "work/sync/admin.console.dir.sync.meta"); //$NON-NLS-1$
            File dirSyncTmpProduction = new File(baseDirectory, VCROOT_META); 
            // The history is recalculated from the base directory and written over vcroot.meta;
            // the same bytes also go into the zip.
            byte[] history = AdminConsoleDirectoryService.getInstance().calculateHistory(baseDirectory);
            
            FileOutputStream fos = new FileOutputStream(dirSyncTmpProduction);
            try {
                fos.write(history);
            } finally {
                fos.close();
            }
    
            // The entry is named after the directory path plus "vc.meta", e.g.
            // "metavc/packages/p1/vc.meta", although it carries the history bytes.
            IPath pHint = new Path(directoryToSync).append("vc.meta"); //$NON-NLS-1$
            
            ZipEntry zipEntry = new ZipEntry(pHint.toPortableString());
            // Time and size come from the file just written, which holds exactly the bytes added
            // to the entry, so the declared size matches.
            zipEntry.setTime(dirSyncTmpProduction.lastModified());
            zipEntry.setSize(dirSyncTmpProduction.length());
            zout.putNextEntry(zipEntry);
    
            zout.write(history);
            zout.closeEntry();
    
            // Promote if needed
            if(promote) {
                // get the latest for the specific com
                Class<? extends VersionedModelObject> clazz = findClassForPath(metavcPath);
                if(clazz != null) {
                    ModelTransaction tmpTransaction = ModelService.getInstance().beginTransaction();
                    try {
                        VersionedModelObject vmo = (VersionedModelObject) tmpTransaction.getVersioned(clazz, metavcPath.lastSegment()); 
                        
                        if(vmo != null && vmo.isDeleted()) {
                            // set the flag and this will be handled by the promote
                            new File(baseDirectory, "delete.flag").createNewFile();
                        }
                    } catch (Exception exc) {
                        // ignore
                    } finally {
                        tmpTransaction.unlock();
                    }
                }
            }

            //
            // if asked to update metadata, update metadata and attach to response
            // 
           
            if (allowScanNow)
            {
            	AdminConsoleDirectoryService.getInstance().scanForChanges(new Path(directoryToSync).segment(0));        
            	FileInputStream fisDirSync = new FileInputStream(dirSyncProduction);
             
            	ZipEntry zipEntry2 = new ZipEntry("dir.sync.meta"); //$NON-NLS-1$
            	zipEntry2.setTime(dirSyncProduction.lastModified());
            	zipEntry2.setSize(dirSyncProduction.length());
            	zout.putNextEntry(zipEntry2);
            	byte[] bytes = new byte[3072];
            
            	int read;

            	try {
            		while ((read = fisDirSync.read(bytes)) != -1)
            		{
            			zout.write(bytes, 0, read);
            		}
            
            	} finally {
            		fisDirSync.close();
            		// The zip is closed in both branches before the temp file's length is read for
            		// the reply.
            		zout.close();
            	}
            }
            else
            {
            	zout.close();
            }
            } catch (Exception exc) {
                try {
                    zout.close();
                } finally {
                    directoryTempZip.delete();
                }
                throw exc;
            }
            
            //
            // build package if needed
            //
            boolean fullSync = false;
            VersionedModelObject toPromote = null;
            if(promote) {
                // Parent folder "packages": promotion is delegated through the extension point,
                // then the update cache for that package id is flushed.
                if(isPackagePromote(metavcPath)) {
                    // get the latest for the specific compo
                    String id = metavcPath.lastSegment();
                    ModelTransaction tmpTransaction = ModelService.getInstance().beginTransaction();
                    DeliveryPackage dp = tmpTransaction.getVersioned(DeliveryPackage.class, id); 
                    toPromote = dp;
                    fullSync = promotePackage(dp, newMeta, request.getBuildOnPromote() != null, tmpTransaction);
                    PackageUpdatesCache.getInstance().flushCacheForPackage(id);
                } else {
                    // For policy and user-experience folders, a job is scheduled that receives the
                    // looked-up object and the open transaction. Nothing is scheduled when the
                    // object is not found.
                    Class<? extends VersionedModelObject> clazz = getPackageImpactingPromote(metavcPath);
                    if(clazz != null) {
                        // get the latest for the specific com
                        String id = metavcPath.lastSegment();
                        
                        ModelTransaction tmpTransaction = ModelService.getInstance().beginTransaction();
                        
                        VersionedModelObject vmo = (VersionedModelObject) tmpTransaction.getVersioned(clazz, id); 
                        toPromote = vmo;
                        if(vmo != null) {
                            new DetermineImpactedPackagesJob(vmo, tmpTransaction).schedule();
                        }
                        
                    }
                }
                // The model cache is cleared after every promote, whichever branch ran.
                ModelCache.getInstance().clearCache();
            } 
            
            // Parent folder "thirdparty": the index job is scheduled only when the composite
            // library exists and its versioned software is present and not deleted.
            if(isThirdPartyLibrarySoftwarePromote(metavcPath) && promote) {
                ModelTransaction ctx = ModelService.getInstance().beginTransaction(); 
                try {
                String id = metavcPath.lastSegment();

                ThirdPartyLibrary library = ctx.getComposite(ThirdPartyLibrary.class, id);
                if (library != null)
                {
                    ThirdPartyLibrarySoftware lib = ctx.getVersioned(ThirdPartyLibrarySoftware.class, id);

                    if (lib != null && !lib.isDeleted())
                    {
                        new UpdateSearchIndexJob("Update Index", lib, library).schedule();
                    }
                }                
                } finally {
                    ctx.unlock();
                }
            }
            
            // Parent folder "marketplace": the marketplace cache is cleaned after a promote.
            if(isMarketplacePromote(metavcPath) && promote) {
                MarketplaceServlet.cleanCache();
            }
            
            if(allowNotify) {
                new NotifyJob("notify", request, fullSync).schedule();
            }
           
            // Posted only when a promote branch found an object, so plain commits and unmatched
            // folders post nothing.
            if(toPromote != null) {
                RuntimeEventBus.getInstance().postModelObjectPromote(new ModelObjectPromoteEvent(toPromote));
            }
            
            // Hands the temp zip to the reply as a stream, together with its byte length.
            response.setStream(new DeleteFileOnCloseInputStream(directoryTempZip), directoryTempZip.length());
        } catch(IllegalArgumentException exc) {
            response.setStatus(new Status(IStatus.ERROR, com.privavik.pulse.server.delivery.ws.internal.Activator.PLUGIN_ID, CommitResponse.CommitMetaError.INVALID_SYNCTYPE.code(), "Invalid request sync type: " + request.getSyncType(), exc)); //$NON-NLS-1$
            DeliveryLog.io().log(Level.WARNING, exc.getMessage(), exc);
        } catch(Exception exc) {
            response.setStatus(new Status(IStatus.ERROR, com.privavik.pulse.server.delivery.ws.internal.Activator.PLUGIN_ID, CommitResponse.CommitMetaError.ZIP_OUTPUT_ERROR.code(), "Error packaging the contents on the server", exc)); //$NON-NLS-1$
            DeliveryLog.io().log(Level.WARNING, exc.getMessage(), exc);
        } finally {
            // A metric tick is queued whenever the base directory was assigned, even if the commit
            // later failed. It counts as PROMOTE only once the promote flag was set.
            if(baseDirectory != null) {
                LazyDatabaseWriteService.getInstance().addWork(new LogTickWork(promote ? PersistentMetricType.PROMOTE : PersistentMetricType.COMMIT));
            }
        }
        
        return response;
    }
    
    /**
     * Finds the package's primary pack and reads the promotion service id from its latest
     * version's bindings. The first extension whose "id" attribute matches is instantiated from
     * its "class" attribute, and its boolean result is returned. If none matches, an IOException
     * is thrown.
     */
    protected boolean promotePackage(DeliveryPackage compo, String newMeta, boolean buildOnPromote, ModelTransaction tran) throws Exception {
        SoftwarePack pack = tran.getComposite(SoftwarePack.class, AdvancedTeamDelegationHelper.getPrimaryPack(compo, tran).getId());
        String promotionServiceID = pack.getLatestVersion().getBindings().getPromotionServiceID();

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.privavik.pulse.server.delivery.ws.packagePromoteService"); //$NON-NLS-1$
        for(IConfigurationElement el : elements) {
            if(promotionServiceID.equals(el.getAttribute("id"))) {    //$NON-NLS-1$
                IPackagePromoteService service = (IPackagePromoteService) el.createExecutableExtension("class");
                return service.promotePackage(compo, newMeta, buildOnPromote, tran);
            }
        }
        
        throw new IOException("Unable to find package build service for " + promotionServiceID + "; needed by pack " + pack);
    }

    /**
     * Checks the parent folder name, e.g. /data/metavc/packages/p1 gives "packages".
     */
    private boolean isPackagePromote(IPath metavcPath) {
        String secondaryCompositeName = metavcPath.removeLastSegments(1).lastSegment();
        if(secondaryCompositeName.equals("packages")) {  //$NON-NLS-1$
            return true;
        }
        
        return false;
    }
    
    /**
     * True when the parent folder of the committed directory is "thirdparty".
     */
    private boolean isThirdPartyLibrarySoftwarePromote(IPath metavcPath) {
        String secondaryCompositeName = metavcPath.removeLastSegments(1).lastSegment();
        if(secondaryCompositeName.equals("thirdparty")) {  //$NON-NLS-1$
            return true;
        }
        
        return false;
    }
    
    /**
     * True when the parent folder of the committed directory is "marketplace".
     */
    private boolean isMarketplacePromote(IPath metavcPath) {
        String secondaryCompositeName = metavcPath.removeLastSegments(1).lastSegment();
        if(secondaryCompositeName.equals("marketplace")) {  //$NON-NLS-1$
            return true;
        }
        
        return false;
    }

    
    /**
     * Only these four folder names map to a class whose promote schedules the impacted-packages
     * job; any other name gives null.
     */
    private Class<? extends VersionedModelObject> getPackageImpactingPromote(IPath metavcPath) {
        String secondaryCompositeName = metavcPath.removeLastSegments(1).lastSegment();
        if(secondaryCompositeName.equals("security-policies")) {  //$NON-NLS-1$
            return SecurityPolicy.class;
        } else if(secondaryCompositeName.equals("user-experiences")) {  //$NON-NLS-1$
            return DeliveryGroup.class;
        } else if(secondaryCompositeName.equals("access-policies")) { //$NON-NLS-1$
            return AccessPolicy.class;
        } else if(secondaryCompositeName.equals("environmental-policies")) { //$NON-NLS-1$
            return EnvironmentalPolicy.class;
        }
        
        return null;
    }
    
    /**
     * Same mapping plus packages, thirdparty, marketplace and system-config. It is used only for
     * the delete.flag check during a promote.
     */
    private Class<? extends VersionedModelObject> findClassForPath(IPath metavcPath) {
        String secondaryCompositeName = metavcPath.removeLastSegments(1).lastSegment();
        if(secondaryCompositeName.equals("security-policies")) {  //$NON-NLS-1$
            return SecurityPolicy.class;
        } else if(secondaryCompositeName.equals("user-experiences")) {  //$NON-NLS-1$
            return DeliveryGroup.class;
        } else if(secondaryCompositeName.equals("access-policies")) { //$NON-NLS-1$
            return AccessPolicy.class;
        } else if(secondaryCompositeName.equals("environmental-policies")) { //$NON-NLS-1$
            return EnvironmentalPolicy.class;
        } else if(secondaryCompositeName.equals("packages")) {  //$NON-NLS-1$
            return DeliveryPackage.class;
        } else if(secondaryCompositeName.equals("thirdparty")) {  //$NON-NLS-1$
            return ThirdPartyLibrarySoftware.class;
        } else if(secondaryCompositeName.equals("marketplace")) { //$NON-NLS-1$
            return Marketplace.class;
        } else if(secondaryCompositeName.equals("system-config")) { //$NON-NLS-1$
            return SystemConfiguration.class;
        }
        
        return null;
    }

    /**
     * Drops an unchanged entry for each file named in the removal list, matching its portable path
     * relative to basePath against the stored file name.
     */
    private void processRemovals(DirectoryStructure toRemove, UnchangedOnComit unChangedFiles, IPath basePath)
    {
        trace("processing removals", "processRemovals");

        SortedSet<VCFile> files = toRemove.getDirectories().iterator().next().getFiles();

        for (VCFile r : files)
        {
	        IPath fullIPath = new Path(r.getVirtualPath());
	        IPath relPathOfWrittenFile = fullIPath.makeRelativeTo(basePath);

            if (unChangedFiles.getUnchangedFiles() != null && !unChangedFiles.getUnchangedFiles().isEmpty())
            {
                // Iterates a copy so the entry can be removed from the live set; the break stops
                // after the first match.
                Set<UnchangedFile> unchangedFiles = new HashSet<UnchangedFile>(unChangedFiles.getUnchangedFiles());

                for (UnchangedFile u : unchangedFiles)
                {
                    if (relPathOfWrittenFile.toPortableString().equals(u.getFileName()))
                    {
                        trace(MessageFormat.format("Removal found {0}", u.getFileName()), "processRemovals");
                        // remove entry from vc_meta, you will not find it
                        // anymore, you will never find it again!
                        unChangedFiles.getUnchangedFiles().remove(u);
                        break;
                     }
                }
            }
        }
    }

    /**
     * Same matching as processRemovals, but for the written files, with paths relative to the new
     * version root.
     */
    private void processWritenFiles(SortedSet<File> files, UnchangedOnComit unChangedFiles, IPath basePath)
    {
        trace("Processing writen files", "processWritenFiles");
        for (File r : files)
        {
	        IPath fullIPath = new Path(r.getAbsolutePath());
	        IPath relPathOfWrittenFile = fullIPath.makeRelativeTo(basePath);

            if (unChangedFiles.getUnchangedFiles() != null && !unChangedFiles.getUnchangedFiles().isEmpty())
            {
                Set<UnchangedFile> unchangedFiles = new HashSet<UnchangedFile>(unChangedFiles.getUnchangedFiles());

                for (UnchangedFile u : unchangedFiles)
                {
                    if (relPathOfWrittenFile.toPortableString().equals(u.getFileName()))
                    {
                        trace(MessageFormat.format("Write File found on history {0}", u.getFileName()), "processWritenFiles");
                        // remove entry from vc_meta, you will not find it
                        // anymore, you will never find it again!
                        unChangedFiles.getUnchangedFiles().remove(u);
                        break;
                     }
                }
            }
        }
    }

    /**
     * Wraps the files in a structure with one root Directory whose path is empty.
     */
    private DirectoryStructure wrapFiles(SortedSet<VCFile> files, String dir)
    {
        DirectoryStructure structure = new DirectoryStructure();
        Directory root = new Directory();
        root.setPath(""); //$NON-NLS-1$
        root.setFiles(files);
        structure.addDirectory(root);
        return structure;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps /data2 from
     * counting as inside /data, and the base itself counts as inside.
     */
    private static boolean isWithin(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Copies the stream byte for byte into the file, truncating it first. A read returning 0 keeps
     * looping and only -1 ends it; closing the input is left to the caller.
     */
    private void unzipToFile(InputStream inputStream, File outputFile) throws FileNotFoundException, IOException
    {

        trace(MessageFormat.format("Unzip {0}", outputFile.getAbsolutePath()), "unzipToFile");
        
        int read = 0;
        byte[] buffer = new byte[2048];
        
        FileOutputStream fileOutputStream =  new FileOutputStream(outputFile);
        
        try {
            while((read = inputStream.read(buffer)) >= 0) {
                fileOutputStream.write(buffer, 0, read);
            }
        } finally {
            fileOutputStream.flush();
            fileOutputStream.close();
        }
    }
    
    /**
     * Global commit rights win outright. Otherwise, for "metavc/packages/..." paths, the rest with
     * one trailing slash trimmed is checked as a package, e.g. "metavc/packages/p1/" checks "p1".
     */
    @Override
    protected ClientAuthorization getAuthorization(CommitRequest request, AuthenticationKey key)
    {
        ClientAuthorization isAuthorized = key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_COMMIT_GLOBAL, request);
        if (isAuthorized == ClientAuthorization.AUTHORIZED)
        {
            return isAuthorized;
        }

        if (request.getDirectoryPath().startsWith("metavc/packages/")) //$NON-NLS-1$
        {
            //package
        	String filt = request.getDirectoryPath().substring("metavc/packages/".length()); //$NON-NLS-1$
        	if (filt.endsWith("/")) { //$NON-NLS-1$
        	    filt = filt.substring(0, filt.length()-1);
        	}
			isAuthorized = key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_COMMIT_PACKAGE, filt, request);
        }
        
        // For other paths the result of the global check is returned.
        return isAuthorized;
    }

    
    /**
     * Publishes the SyncEvent for a commit off the request thread.
     */
    private final class NotifyJob extends Job
    {
        
        private final CommitRequest request;
        private boolean fullSync;
        private boolean retried = false;

        private NotifyJob(String name, CommitRequest request, boolean fullSync)
        {
            super(name);
            this.request = request;
            this.fullSync = fullSync;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor)
        {
            try
            {
                // A full sync publishes an event with no originator; otherwise the event carries
                // the requester's originator ID.
                EventsService.getInstance().publish(fullSync ? new SyncEvent() : new SyncEvent(request.getOriginatorID()));
            }
            catch (Throwable e)
            {
                DeliveryLog.io().log(Level.SEVERE, "Error trying to publish event", e);
                // Retries only once, because the same job instance is rescheduled and keeps its
                // retried field.
                if (!retried)
                {
                    retried = true;
                    // retry once after 150ms
                    schedule(150);
                }
            }

            // Always reports OK, so a publish failure is visible only in the log.
            return Status.OK_STATUS;
        }
    }
    
    /**
     * Records one commit or promote metric tick when the lazy write service runs it with an
     * EntityManager.
     */
    private final class LogTickWork implements ILazyDatabaseWriteWork
    {
        private long scheduledAt;
        private PersistentMetricType metricType;
        private LogTickWork(PersistentMetricType type)
        {
            this.metricType = type;
            // Captures the time the tick was created, not the time it is written.
            this.scheduledAt = System.currentTimeMillis();
        }
        @Override
        public long getScheduledAt()
        {
            return scheduledAt;
        }
        @Override
        public void doWork(EntityManager transaction)
        {
            try
            {
                // If the property is unset, service is null and MessageFormat produces
                // "null-Hub-User".
                String service = System.getProperty("server.hostname"); //$NON-NLS-1$
                String adminConsoleVersion = InetAddress.getLocalHost().getHostAddress();
                MetricsTrackerService instance = MetricsTrackerService.getInstance();
                
                // logMachine receives the local host address, a loopback address, the host name
                // property and the derived user name; its result feeds logTick for the system-wide
                // admin-console entity.
                instance.logTick(transaction, 
                        instance.logMachine(transaction, 
                                adminConsoleVersion, 
                                "127.0.0.1", //$NON-NLS-1$
                                service, 
                                MessageFormat.format("{0}-Hub-User", service)),//$NON-NLS-1$ 
                        Collections.singleton(new MetricEntity(GlobalMetricsEntityType.ADMIN_CONSOLE, "system-wide")),//$NON-NLS-1$ 
                        metricType, 
                        PersistentMetricTypeScope.FROM_ADMIN_TOOL);
            } catch (Exception e) {
                // Failures are only logged, so a broken metric never affects the commit.
                DeliveryLog.io().log(Level.SEVERE, "Unable to log tick for commit/promote", e);
            }
        }
        
        @Override
        public boolean isCollapsable()
        {
            // Both hooks answer false for every tick, whatever the other work is.
            return false;
        }
        
        @Override
        public boolean acceptOtherWork(ILazyDatabaseWriteWork other)
        {
            return false;
        }
    }
}
