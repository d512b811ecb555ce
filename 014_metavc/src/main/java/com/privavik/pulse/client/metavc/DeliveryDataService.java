/*
 * Keeps an in-memory cache of model objects, one collection per class, and reads those objects
 * from the local metadata store through the DataService singleton. It also creates, commits,
 * promotes, reverts and rebuilds objects through that service. Classes are loaded lazily by get.
 * Composite classes are assembled from the collections of their child classes, which are loaded
 * first. Per-object decorators hold the version history and copies fetched from the server until a
 * commit or promote resets them. Inbound file modifications reported by DataService are applied to
 * whatever classes are already cached, and the changes are then reported to registered listeners.
 */
package com.privavik.pulse.client.metavc;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.CompositeComputedModelObject;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IContentProvider;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.VersionedRoot;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageRequest;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.Version;

/**
 * The constructor registers the instance with DataService as a file modification listener, so
 * inbound changes arrive at receivedInboundModifications. The cachedValues map is the shared state
 * that the loading, creating and inbound-change paths all read and update.
 */
public class DeliveryDataService implements IModelAwareDataService, IFileModificationListener {
    /**
     * A decorator that caches the version history of one versioned object. The first call to
     * getHistory fetches it, and modelReloaded discards it; commit and promote call modelReloaded
     * after any status that does not match ERROR.
     */
    public static final class CachedHistory implements IModelDecorator {

        /**
         * Set by initialize; the attachment data passed there is not stored.
         */
        private VersionedModelObject modelObject;
        private History history;

        @Override
        public void initialize(ModelObject modelObject, Object attachmentData) {
            // The cast throws ClassCastException if the decorated object is not a
            // VersionedModelObject.
            this.modelObject = (VersionedModelObject) modelObject;
            
        }
        
        /**
         * The first call asks DataService for the history of the object's root, and later calls
         * return that same History. A null answer is never cached, so every call asks again until
         * a non-null history comes back.
         */
        public History getHistory() {
            if (history == null) {
                history = DataService.getInstance().getVersionHistoryFor(modelObject.getRoot());
            }
            return history;
        }

        @Override
        public void modelReloaded() {
            // Clearing the field makes the next getHistory fetch again, so the history picks up
            // the commit that triggered the reload.
            history = null;
        }
        
    }
    
    /**
     * A decorator that caches copies of one versioned object as they are stored on the server.
     * latestFromServer holds the head copy, and versionCache holds copies keyed by version string.
     * Both are read under the decorator's monitor.
     */
    public static final class CachedVersionsOnServer implements IModelDecorator {
        
        private VersionedModelObject modelObject;
        private VersionedModelObject latestFromServer;
        /**
         * Both getLatestFromServer (keyed by the head version) and getVersion (keyed by the
         * caller's string) fill this map, so a version fetched by one method is served from the
         * map by the other.
         */
        private Map<String, VersionedModelObject> versionCache = new HashMap<String, VersionedModelObject>();
        
        @Override
        public void initialize(ModelObject modelObject, Object attachmentData) {
            this.modelObject = (VersionedModelObject) modelObject;
        }
        
        /**
         * The method is synchronized on the decorator, so two callers for the same object do not
         * both download. An object with no committed versions is rejected with
         * NotCommitedException before any server access.
         */
        public synchronized VersionedModelObject getLatestFromServer() throws DeliveryException, FileNotFoundException, NotCommitedException {
            if (modelObject.getContentProvider().isLocalOnly()) {
                throw new NotCommitedException("This object has not been committed yet");
            }
            
            // The server is contacted only while no head copy is held. modelReloaded clears the
            // held copy after a commit or promote.
            if (latestFromServer == null) {
                String headVersion = null;
                // The head version comes from the cached history. Any exception, including a
                // missing history or commit, leaves headVersion null; the download then proceeds,
                // but its result is not stored under a version key.
                try {
                    headVersion = DeliveryDataService.getInstance().getVersionHistoryFor(modelObject).getLatestCommit().getVersion();
                }catch (Exception e) {
                    
                }
                // If the head version was already downloaded, perhaps through getVersion, it is
                // returned from the map. latestFromServer stays null on this path, so the next
                // call checks the map again.
                if (headVersion != null && versionCache.containsKey(headVersion)) {
                    return versionCache.get(headVersion);
                }
                
                // The file name comes from the @MetaDataPath name of the object's class. The file
                // is read relative to the object's root, with a NullProgressMonitor, so no
                // progress is reported.
                IVersionedContent content = DataService.getInstance().getLatestFileFromServer(modelObject.getRoot(), new Path(modelObject.getClass().getAnnotation(MetaDataPath.class).name()), new NullProgressMonitor());
                try {
                    // This sits inside the try block, so a null content or a failed stream also
                    // ends in the DeliveryDataException below.
                    InputStream stream = content.getInputStream();

                    try {
                        // Unmarshalling uses the decorated object's own runtime class, which is
                        // why the result can be cast back to the caller's type.
                        VersionedModelObject latest = (VersionedModelObject) DeliveryMarshaller.getInstance().unmarshalFromInputStream(modelObject.getClass(), stream, false);
                        latestFromServer = latest;
                        if (headVersion != null) {
                            versionCache.put(headVersion, latest);      
                        }
                    } finally {
                        // The stream is closed even when unmarshalling throws.
                        stream.close();
                    }
                } catch (Exception e) {
                    // Every failure after the download call is wrapped the same way, including a
                    // failed close or cast, and latestFromServer keeps its previous null.
                    throw new DeliveryDataException("Unable to unmarshall file from server", e);
                }
            }
            
            return latestFromServer;
        }

        @Override
        public void modelReloaded() {
            // Only the head copy is dropped. Entries in versionCache stay, so versions fetched
            // earlier are still answered without a download.
            this.latestFromServer = null;
        }
        
        /**
         * A version that is already in the map is returned at once. Otherwise that exact version
         * is downloaded and stored under the caller's string. The string goes through
         * Version.parseVersion, so "1.2" is requested as 1.2.0 but is stored under "1.2".
         */
        public synchronized VersionedModelObject getVersion(String version) {
            VersionedModelObject value = versionCache.get(version);
            if (value != null) {
                return value;
            }
            
            try {
                IVersionedContent content = DataService.getInstance().getVersionedFileFromServer(modelObject.getRoot(), 
                        new Path(modelObject.getClass().getAnnotation(MetaDataPath.class).name()), 
                        Version.parseVersion(version), new NullProgressMonitor());
                InputStream stream = content.getInputStream();                
                try {
                    // This local variable hides the field; this.modelObject names the decorated
                    // object, which supplies the class to unmarshal into.
                    VersionedModelObject modelObject = (VersionedModelObject) DeliveryMarshaller.getInstance().unmarshalFromInputStream(this.modelObject.getClass(), stream, false);
                    versionCache.put(version, modelObject);
                    return modelObject;
                } finally {
                    stream.close();
                }                
            } catch (Exception e) {
                // A malformed version string, a missing file or an unmarshal error are all logged
                // at WARNING, and null is returned. Nothing is stored in the map, so the next call
                // tries again.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not get version", e);
            }
            
            return null;
        }
    }
    
    /**
     * Created eagerly when the class initializes, so registration with DataService happens on
     * first use of DeliveryDataService.
     */
    private static DeliveryDataService instance = new DeliveryDataService();
    
    /**
     * Returns a shared instance of the data service. 
     */
    public static DeliveryDataService getInstance() {
        return instance;
    }
    
    /**
     * The cached values in memory
     */
    private Map<Class<? extends ModelObject>, Collection<? extends ModelObject>> cachedValues;
    /**
     * A synchronized list. receivedInboundModifications copies it while holding its lock and
     * notifies the copy, so a listener can add or remove listeners during notification.
     */
    private List<IInboundModelObjectsListener> inboundListeners = Collections.synchronizedList(new ArrayList<IInboundModelObjectsListener>());
    
    /**
     * VersionedContentProvider.persist queues objects on this job for a later background save.
     * Before committing or promoting an object, commit and promote take it back out and write it
     * themselves.
     */
    private DelayedPersistJob delayedPersistJob;
    
    /**
     * Private constructor to force singleton
     */
    private DeliveryDataService() {
        // The map starts empty; each class enters it only through get.
        cachedValues = new HashMap<Class<? extends ModelObject>, Collection<? extends ModelObject>>();
        delayedPersistJob = new DelayedPersistJob();
        // Registers this as a listener so inbound changes reach receivedInboundModifications.
        DataService.getInstance().addFileModificationListener(this);        
    }
    
    /**
     * Returns the same DataService singleton that other methods call directly; both routes reach
     * one instance.
     */
    private IDataService getDataService() {
        return DataService.getInstance();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })    
    public <E extends VersionedModelObject> void create(E modelObject) throws IOException {
        MetaDataPath mdPathDef = modelObject.getClass().getAnnotation(MetaDataPath.class);
        // Without the annotation neither the base folder nor the file name is known. This
        // IllegalArgumentException is then wrapped as an IOException at the end of the method.
        if (mdPathDef == null) {
            throw new IllegalArgumentException(modelObject.getClass().getSimpleName() + " does not define @MetaDataPath");
        }

        // The root is the annotation base plus the object's relative path, always ending in a
        // slash. For example, base "groups" with relative path "east" gives "groups/east/", and
        // "east/" is appended as is. A null or empty relative path leaves the root at the base.
        IPath root = new Path(mdPathDef.base());
        
        String relativeRootPath = modelObject.getRelativeVCPathUnderBase();
        if (relativeRootPath != null && relativeRootPath.length() > 0) {
            root = root.append(relativeRootPath.endsWith("/") ? relativeRootPath : relativeRootPath + "/");
        }
        VersionedRoot vRoot = new VersionedRoot(root);
        
        // init runs before marshalling because getRoot, used to open the output stream further
        // down, depends on this provider.
        modelObject.init(new VersionedContentProvider(modelObject, vRoot));
        try {
            // marshal to xml in memory
            modelObject.lock();

            // Marshalling happens while the object is locked, so the bytes are one consistent
            // snapshot; unlock runs in the finally block even if marshalling throws.
            byte[] contents;
            try {
                contents = DeliveryMarshaller.getInstance().marshalToByteArray(modelObject);
            } finally {
                modelObject.unlock();
            }
            
            // Validation comes after marshalling. A status that is not OK becomes a CoreException,
            // which the final catch turns into an IOException, and no file is written.
            IStatus status = modelObject.validate();
            if (!status.isOK()) {
                throw new CoreException(status);
            }
            
            
            //write to the current file
            CancellableOutputStream os = DataService.getInstance().getOutputStreamToLocalFile(modelObject.getRoot(), new Path(modelObject.getClass().getAnnotation(MetaDataPath.class).name()));
            // ok turns true only after write and close both succeed. In that case cancel is
            // skipped; if either one throws, the stream is cancelled instead of being kept.
            boolean ok = false;
            try {
                os.write(contents);
                os.close();
                ok = true;
            } finally {
                if (!ok) {
                    os.cancel();
                }
            }
    
            //Add to the holding collection of objects and fire listeners
            Collection col = cachedValues.get(modelObject.getClass());
            // The cache is updated only if this class was already loaded. Otherwise a later get
            // reads the new file from disk along with the others.
            if (col != null) {
                // Adding goes through reflection, because the cached collection is typed with a
                // wildcard.
                addToCollection(col, modelObject);
                
            }
            
            //attach the new object to the loaded composites, creating a new composite if none accepts it
            classes: for (Class clazz : cachedValues.keySet()) {
                // Only composite classes that are already cached are considered. Composites that
                // have never been loaded will be built from their children later by get.
                if (CompositeComputedModelObject.class.isAssignableFrom(clazz)) {
                    boolean added = false;
                    Collection composites = cachedValues.get(clazz);
                    for (ModelObject mo : (Collection<ModelObject>) composites) {
                        CompositeComputedModelObject composite = (CompositeComputedModelObject) mo;
                        // isAssignableFrom lets a subclass of a listed child class count as a
                        // child.
                        boolean childType = false;
                        for (Class cc : composite.getChildClasses()) {
                            if (cc.isAssignableFrom(modelObject.getClass())) {
                                childType = true;
                                break;
                            }
                        }
                        // The child-class test is applied to the composite being examined. When
                        // that composite does not take this object's class, the labelled continue
                        // skips the whole composite class, including the creation of a new
                        // instance below.
                        if (!childType) {
                            continue classes;
                        }
                        // The first composite that accepts the object takes it, and no further
                        // composites of this class are tried.
                        if (composite.addCompositeChildIfParentMatches(modelObject)) {
                            added = true;
                            break;
                        }
                    }
                    // This branch also runs when the class has an empty collection. A fresh
                    // composite is kept only if it accepts the object; otherwise it is thrown
                    // away.
                    if (!added) {
                        CompositeComputedModelObject newInstance;
                        try {
                            // newInstance needs an accessible no-argument constructor. Its failure
                            // becomes an IllegalStateException, which the final catch wraps as an
                            // IOException after the file has already been written.
                            newInstance = (CompositeComputedModelObject) clazz.newInstance();
                        } catch (Exception e) {
                            throw new IllegalStateException("Unable to create a new " + clazz.getSimpleName(), e);
                        }
                        if (newInstance.addCompositeChildIfParentMatches(modelObject)) {
                            composites.add(newInstance);
                        }
                    }
                }
            }
            // Listeners are notified from a copy, so a listener may unregister itself. A throwing
            // listener is logged at WARNING, and the remaining listeners are still called.
            for (IVersionedModelObjectListener listener : new ArrayList<IVersionedModelObjectListener>(modelObject.getVersionedModelObjectListeners())) {
                try {
                    listener.modelAdded(modelObject);
                } catch (Throwable t) {
                    DeliveryLog.admin().log(Level.WARNING, "Unexpected error while notifying listener: " + listener, t);
                }
            }
        } catch (IOException e) {
            // IOException is rethrown as is so that write errors keep their type; the catch below
            // converts everything else.
            throw e;
        } catch (Exception e) {
            // The IOException(String) constructor takes no cause, so initCause attaches the
            // original exception.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <E extends VersionedModelObject> IStatus commit(E modelObject, String commitMessage, IProgressMonitor monitor) {
        IStatus status = Status.OK_STATUS;
        
        IVersionedRoot root = modelObject.getRoot();
        
        modelObject.lock();
        try  {
            // If the object was still waiting on the delayed persist job, its current in-memory
            // state is written here so the commit includes it.
            if (delayedPersistJob.removeIfScheduled(modelObject)) {
               //Persist the model if it was scheduled to be saved in later
                try {
                byte[] contents = DeliveryMarshaller.getInstance().marshalToByteArray(modelObject);
                //write to the current file
                CancellableOutputStream os = DataService.getInstance().getOutputStreamToLocalFile(modelObject.getRoot(), new Path(modelObject.getClass().getAnnotation(MetaDataPath.class).name()));
                // As in create: the stream is cancelled only when write or close throws.
                boolean ok = false;
                try {
                    os.write(contents);
                    os.close();
                    ok = true;
                } finally {
                    if (!ok) {
                        os.cancel();
                    }
                }
                } catch (Exception e) {
                    // A failed write returns ERROR right away. The finally block still unlocks,
                    // nothing is committed and no listener is called.
                    return new Status(
                            Status.ERROR,
                            "com.privavik.pulse.client.metavc",
                            "Could not persist " + modelObject, e);
                }
            }
            
            // The author is the user id held by the console root.
            String author = AdminConsoleRoot.getRoot().getUserId();
            status = DataService.getInstance().commitLocallyChangedFilesAt(root, commitMessage, author, monitor);
        } finally {
            modelObject.unlock();
        }
        
        // Status.matches tests the severity bits, so OK, INFO, WARNING and CANCEL statuses all go
        // on to the reset and notification steps.
        if (!status.matches(IStatus.ERROR)) {
            // Resetting every decorator makes CachedHistory and CachedVersionsOnServer fetch again
            // after the commit. The list is copied before the loop runs.
            for (IModelDecorator deco : new ArrayList<IModelDecorator>(modelObject.getAllDecorators())) {
                deco.modelReloaded();
            }
            
            //notify the model that a commit occured
            for (IVersionedModelObjectListener listener : new ArrayList<IVersionedModelObjectListener>(modelObject.getVersionedModelObjectListeners())) {
                try {
                    // Each listener is told of the commit separately; a failure is logged and does
                    // not stop the rest.
                    listener.modelCommitted(modelObject);
                } catch (Throwable t) {
                    DeliveryLog.admin().log(Level.WARNING, "Unexpected error while notifying listeners", t);
                }
            }
        }
        
        return status;
    }

    /**
     * Asks the server to build the given delivery package.
     */
    public IStatus buildPackage(DeliveryPackage dp, IProgressMonitor monitor) {        
        // The request carries only the package id, and the server's status is returned whatever it
        // is. An ERROR status is first logged at SEVERE, with its message and exception. Any
        // Throwable, including a null response, becomes an ERROR status that names the package.
        IStatus status = Status.OK_STATUS;
        try {
            BuildPackageRequest request = new BuildPackageRequest();
            request.setGuid(dp.getId());
            BuildPackageResponse resp = DeliveryWebServiceClient.getInstance().invoke(request);
            status = resp.getStatus();
            
            if (!status.matches(IStatus.ERROR)) {
                return status;
            } else {
                DeliveryLog.admin().log(Level.SEVERE, status.getMessage(), status.getException());
                return status;
            }
        } catch (Throwable e) {
            return new Status(Status.ERROR, "com.privavik.pulse.client.metavc", 
                    "Could not build " + dp, e);
        }
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public <E extends VersionedModelObject> IStatus promote(E modelObject, String commitMessage, boolean onlyLatestPack, IProgressMonitor monitor) {
        IStatus status = Status.OK_STATUS;
        
        IVersionedRoot root = modelObject.getRoot();
        
        modelObject.lock();
        try {
            
            // Writes the pending in-memory state first so that the promote works on the latest
            // content.
            if (delayedPersistJob.removeIfScheduled(modelObject)) {
                 //Persist the model if it was scheduled to be saved in later
                 try {
                 byte[] contents = DeliveryMarshaller.getInstance().marshalToByteArray(modelObject);
                 
                 
                 //write to the current file
                 CancellableOutputStream os = DataService.getInstance().getOutputStreamToLocalFile(modelObject.getRoot(), new Path(modelObject.getClass().getAnnotation(MetaDataPath.class).name()));
                 boolean ok = false;
                 try {
                     os.write(contents);
                     os.close();
                     ok = true;
                 } finally {
                     if (!ok) {
                         os.cancel();
                     }
                 }
                 } catch (Exception e) {
                     // A failed write returns ERROR before any promote is attempted; the finally
                     // block still unlocks.
                     return new Status(
                             Status.ERROR,
                             "com.privavik.pulse.client.metavc",
                             "Could not persist " + modelObject, e);
                 }
             }
            
            String author = AdminConsoleRoot.getRoot().getUserId();
            status = DataService.getInstance().promoteVersionedModelObject(root, commitMessage, author, onlyLatestPack, monitor);
        } finally {
            modelObject.unlock();
        }
        
        
        if (!status.matches(IStatus.ERROR)) {
            
            // This loop runs over the decorator collection itself rather than a copy.
            for (Iterator itr = modelObject.getAllDecorators().iterator(); itr.hasNext();) {
                IModelDecorator deco = (IModelDecorator) itr.next();
                deco.modelReloaded();
            }
                       
            //notify the model that a commit occured
            for (Iterator itr = new ArrayList(modelObject.getVersionedModelObjectListeners()).iterator(); itr.hasNext();) {
                IVersionedModelObjectListener listener = (IVersionedModelObjectListener) itr.next();
                try {
                    listener.modelPromoted(modelObject);
                } catch (Throwable t) {
                    DeliveryLog.admin().log(Level.WARNING, "Unexpected error while notifying listeners", t);
                }
            }
        }
        
        return status;
    }

    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public synchronized <E extends ModelObject> Collection<E> get(Class<E> type, IProgressMonitor monitor) {
        
        // The key is the exact class passed in, so a subclass and its superclass are loaded and
        // cached separately.
        Collection<E> coll = (Collection<E>) cachedValues.get(type);
        if (coll == null) {
            // Loading a composite calls get again for each child type. Java monitors are
            // reentrant, so that nested call on the same thread does not block.
            coll = loadType(type, SubMonitor.convert(monitor));
            cachedValues.put(type, coll);
        }
        return coll;
    }
    
    /**
     * Loads all of a particular type from the local metadata directory.  If the type is a subclass
     * of {@link CompositeComputedModelObject}, then its child types are loaded first.
     * @param type
     * @param subMonitor the progress monitor used to keep track of job progress
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <E extends ModelObject> Collection<E> loadType(Class<E> type, SubMonitor subMonitor) {
        // The composite test comes first, so a composite class goes down the composite path even
        // if it also matches one of the other two kinds.
        if (CompositeComputedModelObject.class.isAssignableFrom(type)) {
            return (Collection<E>) getComposite((Class) type, subMonitor);
        } else if (VersionedModelObject.class.isAssignableFrom(type)) {
            return (Collection<E>) getVersioned((Class) type);
        } else if (ImmutableModelObject.class.isAssignableFrom(type)) {
            return (Collection<E>) getImmutable((Class) type);
        } else {
            throw new IllegalArgumentException(type.getSimpleName() + " must be one of " 
                    + VersionedModelObject.class.getSimpleName() +", " 
                    + CompositeComputedModelObject.class.getSimpleName() 
                    + ", or " + ImmutableModelObject.class.getSimpleName());
        }
    }

    /**
     * Reads every instance of a versioned class found under the annotation's base folder. A
     * HashSet is used, so objects that are equal collapse to one.
     */
    private <E extends VersionedModelObject> Collection<E> getVersioned(Class<E> type) {
        MetaDataPath mdPathDef = type.getAnnotation(MetaDataPath.class);
        if (mdPathDef == null) {
            throw new IllegalArgumentException(type.getSimpleName() + " does not define @MetaDataPath");
        }
        
        Set<E> results = new HashSet<E>();
        // nesting counts how many folder levels lie between the base and each object's root. With
        // base "packs" and nesting 1, each child folder of packs is treated as one root, and the
        // annotation's file name is read inside it.
        loadVersionedCandidatesByName(type, new Path(mdPathDef.base()), mdPathDef.nesting(), new Path(mdPathDef.name()), results);
        return results;
    }

    private <E extends VersionedModelObject> void loadVersionedCandidatesByName(Class<E> type, IPath path, int nesting, IPath fileName,
            Set<E> returnVersions) {
        // Each level of recursion lowers nesting by one. When it reaches 0, the current path is
        // used as the object's root.
        if (nesting != 0) {
            List<IPath> children = DataService.getInstance().getChildrenAt(path);
            for (IPath child : children) { 
                loadVersionedCandidatesByName(type, child, nesting - 1, fileName, returnVersions);
            }
        } else {
            VersionedRoot root = new VersionedRoot(path);
            
            // A null content means this folder holds no such file, and it is skipped without a
            // message.
            IVersionedContent content = getDataService().getCurrentFileFromLocalSystem(root, fileName);
            if (content != null) {
                try {
                    InputStream stream = content.getInputStream();
                    
                    try {
                        E object = DeliveryMarshaller.getInstance().unmarshalFromInputStream(type, stream, false);
                        // init comes before validate, so validation can rely on the object's root
                        // and provider.
                        object.init (new VersionedContentProvider(object, root));
                        
                        IStatus status = object.validate();
                        // An invalid object is logged and dropped. The return ends only this
                        // folder's call, so sibling folders are still read.
                        if (!status.isOK()) {
                            logInvalidObject(object, status);
                            return;
                        }
                        
                        returnVersions.add(object);           
                    } finally {
                        stream.close();
                    }
                } catch (Exception e) {
                    // Any read or unmarshal failure is printed and skips this folder only.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs at SEVERE on the io log, using only the status message.
     */
    private void logInvalidObject(ModelObject object, IStatus status) {
        DeliveryLog.io().log(Level.SEVERE, "Failure loading object; object will be ignored: " + status.getMessage());
    }

    /**
     * Works like getVersioned, but reads immutable objects from content that is not under version
     * control.
     */
    private <E extends ImmutableModelObject> Collection<E> getImmutable(Class<E> type) {
        MetaDataPath mdPathDef = type.getAnnotation(MetaDataPath.class);
        if (mdPathDef == null) {
            throw new IllegalArgumentException(type.getSimpleName() + " does not define @MetaDataPath");
        }
        
        Set<E> results = new HashSet<E>();
        loadImmutableCandidatesByName(type, new Path(mdPathDef.base()), mdPathDef.nesting(), new Path(mdPathDef.name()), results);
        return results;
    }


    /**
     * Recurses through nesting folder levels the same way as the versioned loader, then reads path
     * plus name as a plain file.
     */
    private <E extends ImmutableModelObject> void loadImmutableCandidatesByName(Class<E> type, IPath path, int nesting, IPath name, Set<E> returnVersions) {
        if (nesting != 0) {
            List<IPath> children = DataService.getInstance().getChildrenAt(path);
            for (IPath child : children) {
                loadImmutableCandidatesByName(type, child, nesting - 1, name, returnVersions);
            }
        } else {
            IPath totalPath = path.append(name);
            IContent content = getDataService().getNonVCContentFromLocalSystem(totalPath);
            if (content != null) {
                try {
                    InputStream stream = content.getInputStream();
                    E object;
                    try {
                        // The stream is closed before init runs, because init and validation only
                        // need the unmarshalled object.
                        object = DeliveryMarshaller.getInstance().unmarshalFromInputStream(type, stream, false);
                    } finally {
                        stream.close();
                    }
                    // The provider and the stored path are both the containing folder.
                    // findObjectForPath later matches incoming paths against that folder.
                    object.init(new NonVCContentProvider(path));
                    
                    object.setNonVCPath(path);
                    
                    IStatus status = object.validate();
                    if (!status.isOK()) {
                        logInvalidObject(object, status);
                        return;
                    }

                    // Failures at any step are printed and skip only this folder.
                    returnVersions.add(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For composites, all of the children are loaded first
     * @param type
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <E extends CompositeComputedModelObject> Collection<E> getComposite(Class<E> type, SubMonitor subMonitor) {
        // A first instance provides the list of child classes and becomes the first composite.
        // Each child class is loaded through get, so children are cached as well. The first child
        // the first instance accepts starts the result list. Each later child goes to the first
        // listed composite that accepts it, or to a new instance if none does. Example: A1 is
        // refused, A2 is accepted, and A3 is refused, so the result is the first instance holding
        // A2 and a new instance holding A3, while A1 is in neither.
        CompositeComputedModelObject instance;

        try {
            instance = type.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create a new " + type.getSimpleName(), e);
        }

        // The work is one unit per child class, and each call to get receives a child monitor
        // worth one unit.
        subMonitor.beginTask("", instance.getChildClasses().length);
        
        List<CompositeComputedModelObject> composites = null;
        for (Class childType : instance.getChildClasses()) {
             for (ModelObject childObject : (Collection<ModelObject>) get(childType, subMonitor.newChild(1))) {
                if (composites == null) {
                    if (instance.addCompositeChildIfParentMatches(childObject)) {
                        composites = new ArrayList<CompositeComputedModelObject>();
                        composites.add(instance);
                    }
                } else {
                    boolean added = false;
                    for (CompositeComputedModelObject composite : composites) {
                        if (composite.addCompositeChildIfParentMatches(childObject)) {
                            added = true;
                            break;
                        }
                    }
                    // No existing composite accepts the child. A new instance is kept only if it
                    // accepts the child; a refused child is left out of every composite.
                    if (!added) {
                        CompositeComputedModelObject newInstance;
                        try {
                            newInstance = type.newInstance();
                        } catch (Exception e) {
                            throw new IllegalStateException("Unable to create a new " + type.getSimpleName(), e);
                        }
                        if (newInstance.addCompositeChildIfParentMatches(childObject)) {
                            composites.add(newInstance);
                        }
                    }
                }
            }
        }
        // If no child was accepted, an empty HashSet is returned. get caches it, so the class is
        // not loaded again.
        if (composites == null) {
            return new HashSet<E>();
        }
        
        //Call to postLoad will run the generate connections method on the object.  Therefore this 
        //must only be done at load time so the initial model is properly assembled
        for (CompositeComputedModelObject composite : composites) {
            composite.postLoad();       
        }
        return (Collection<E>) composites;
    }

    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public <E extends VersionedModelObject> E getLatestFromServer(E object) throws FileNotFoundException, DeliveryException, NotCommitedException {
        // Delegates to the object's CachedVersionsOnServer decorator; the NotCommitedException
        // rule and the caching are described there. The cast is valid because the copy is
        // unmarshalled into the object's own class.
        return (E) object.getDecorator(CachedVersionsOnServer.class, object).getLatestFromServer();
    }

    /**
     * {@inheritDoc}
     */
    public <E extends VersionedModelObject> void removeVersionedModel(E object, IProgressMonitor monitor) throws DeliveryException {
        // The whole root of the object is handed to DataService for removal. The cache held here
        // is not changed by this method.
        DataService.getInstance().removeVersionedModel(object.getRoot(), monitor);
    }
    
    
    /**
     * {@inheritDoc}
     */
    public <E extends VersionedModelObject> boolean revertLocallyChangedFiles(E object, IProgressMonitor monitor) throws DeliveryException {
        // Only the object's own metadata file under its root is named in the revert call. The
        // returned boolean comes straight from DataService.
        return DataService.getInstance().revertLocallyChangedFilesAt(
                object.getRoot(), 
                new Path(object.getClass().getAnnotation(MetaDataPath.class).name()), 
                monitor);
    }
    
    /**
     * Checks that the default policies and delivery group of the latest committed version still exist.
     * @param systemConfig
     * @return the id or title of the first missing or deleted one, or null if the configuration can be reverted
     * @throws DeliveryException
     */
    public String canRevert(SystemConfiguration systemConfig) throws DeliveryException {
        // Compares the access policy, security policy and delivery group of the local
        // configuration with the latest server copy. A reference is checked against the console
        // root only when it differs. The first check that fails decides the result: if the
        // committed id cannot be found, the id is returned; if it is found but marked deleted, its
        // title or name is returned. Example: the access policy differs, and its committed id "p1"
        // has no policy, so "p1" is returned.
        SystemConfiguration sc = null;
        try {
            sc = getLatestFromServer(systemConfig);
        } catch (FileNotFoundException fne) {
            // Only FileNotFoundException is converted here; the other exceptions thrown by
            // getLatestFromServer pass through unchanged.
            throw new DeliveryException(fne.getMessage(), fne);
        }
        
        // The default policies and their three references are dereferenced here without null
        // checks; checkIsNull reports whether any of them is null.
        DefaultPolicies currentPolicies = systemConfig.getDefaultPolicies();
        DefaultPolicies versionedPolicies = sc.getDefaultPolicies();
        
        if (!currentPolicies.getAccessPolicy().equals(versionedPolicies.getAccessPolicy())) {
            AccessPolicy policy = AdminConsoleRoot.getRoot().getAccessPolicy(versionedPolicies.getAccessPolicy().getId());
            if (policy == null || policy.isDeleted()) {
                return policy == null ? versionedPolicies.getAccessPolicy().getId() : policy.getTitle();
            }
        }
        
        if (!currentPolicies.getSecurityPolicy().equals(versionedPolicies.getSecurityPolicy())) {
            SecurityPolicy policy = AdminConsoleRoot.getRoot().getSecurityPolicy(versionedPolicies.getSecurityPolicy().getId());
            if (policy == null || policy.isDeleted()) {
                return policy == null ? versionedPolicies.getSecurityPolicy().getId() : policy.getTitle();
            }
        }
        
        if (!currentPolicies.getDeliveryGroup().equals(versionedPolicies.getDeliveryGroup())) {
            DeliveryGroup group = AdminConsoleRoot.getRoot().getDeliveryGroup(versionedPolicies.getDeliveryGroup().getId());
            if (group == null || group.isDeleted()) {
                return group == null ? versionedPolicies.getDeliveryGroup().getId() : group.getName();
            }
        }
        
        return null;
    }
    
    /**
     * Returns true as soon as either configuration, either set of default policies, or any one of
     * the three references on either side is null. It returns false only when all of them are
     * present.
     */
    public boolean checkIsNull(SystemConfiguration current, SystemConfiguration  versioned){
        if (current == null || versioned == null)
            return true;
        
        DefaultPolicies currentPolicies = current.getDefaultPolicies();
        DefaultPolicies versionedPolicies = versioned.getDefaultPolicies();
 
        
        if (currentPolicies == null || versionedPolicies == null)
            return true;
        
        if (currentPolicies.getAccessPolicy() == null || versionedPolicies.getAccessPolicy() == null)
            return true;
        
        if (currentPolicies.getSecurityPolicy() == null || versionedPolicies.getSecurityPolicy() == null)
            return true;
        
        if (currentPolicies.getDeliveryGroup() == null || versionedPolicies.getDeliveryGroup() == null)
            return true;

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public <E extends VersionedModelObject> void revertVersionFromServer(E object, String version, IProgressMonitor monitor) throws DeliveryException {
       // Version.parseVersion throws IllegalArgumentException when the string is malformed, before
       // DataService is called.
       DataService.getInstance().revertRootFromServer(object.getRoot(), 
               new Path(object.getClass().getAnnotation(MetaDataPath.class).name()), 
               Version.parseVersion(version), 
               monitor);
    }
    
    
    @SuppressWarnings({ "unchecked" })
    public <E extends VersionedModelObject> E getVersionedFromServer(E object, String version) throws FileNotFoundException, DeliveryException {
        // The decorator's getVersion logs its own failures and returns null, so on failure this
        // method returns null.
        return (E) object.getDecorator(CachedVersionsOnServer.class, object).getVersion(version);
    }
    

    public History getVersionHistoryFor(VersionedModelObject object) {
        // CachedHistory ignores the attachment data, so null is passed.
        return object.getDecorator(CachedHistory.class, null).getHistory();
    }

    /**
     * Reads the file again through the object's content provider, using the annotation's name. The
     * fresh copy is passed to reload on the existing object, so the instance already in the cache
     * and held by callers stays the same. Any failure is printed, and the object is left unchanged
     * if the failure comes before reload.
     */
    public void reloadFromDisk(ImmutableModelObject modelObject) {
       try {
           Class clazz = modelObject.getClass();
           // A class without @MetaDataPath causes a NullPointerException here, which the catch
           // below prints.
           InputStream s = modelObject.getContentProvider().getStream(((MetaDataPath)clazz.getAnnotation(MetaDataPath.class)).name());
           ImmutableModelObject reloaded;
           try {
               reloaded = (ImmutableModelObject) DeliveryMarshaller.getInstance().unmarshalFromInputStream(clazz, s, false);
           } finally {
               s.close();
           }
           modelObject.reload(reloaded);
       } catch (Exception e) {
           e.printStackTrace();
       }
   }
    
    /**
     * Works like the immutable overload, and after a successful reload it also restores the
     * primary pack link of a delivery package.
     */
    public void reloadFromDisk(VersionedModelObject modelObject) {
        try {
            Class clazz = modelObject.getClass();
            InputStream s = modelObject.getContentProvider().getStream(((MetaDataPath)clazz.getAnnotation(MetaDataPath.class)).name());
            VersionedModelObject reloaded;
            try {
                reloaded = (VersionedModelObject) DeliveryMarshaller.getInstance().unmarshalFromInputStream(clazz, s, false);
            } finally {
                s.close();
            }
            modelObject.reload(reloaded);

            //a reloaded delivery package needs its primary pack reference restored
            if (modelObject instanceof DeliveryPackage) {
                //make sure to fix the connection
                DeliveryPackage dp = (DeliveryPackage) modelObject;
                // The pack is looked up in the console root by the id of the reloaded primary
                // pack, and the result is set as the reference.
                dp.setPrimaryPackReference(AdminConsoleRoot.getRoot().getPackByID(dp.getPrimaryPack().getId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * {@inheritDoc}
     */
    public void rescannedFilesModified(IPath[] changedFiles) {
                
    }

    /**
     * Per-file notifications are ignored; the cache changes only through
     * receivedInboundModifications.
     */
    public void individualFileModified(IPath relativePath) {
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void receivedInboundModifications(Set<InboundFileModification> modifications) {
        Set<ModelObject> addedObjects = new HashSet<ModelObject>();
        Set<ModelObject> removedObjects = new HashSet<ModelObject>();
        
        // Each object is reloaded once per batch, even if several files under its root changed.
        Set<ModelObject> reloadedObjects = new HashSet<ModelObject>();
        for (InboundFileModification mod : modifications) {
            switch (mod.getType()) {
            case REMOVE:
                //File removed
                ModelObject object = findObjectForPath(mod.getPath());
                if (object == null) {
                    break;
                }
                
                //lets make sure to remove the atom, not a child of it
                if (!isExactPathMatch(mod.getPath(), object)) {
                    break;
                }
                
                removedObjects.add(object);
                Collection<? extends ModelObject> cols = cachedValues.get(object.getClass());
                // The collection comes from the object's exact class. That object was found
                // through the cache, so the class has an entry.
                cols.remove(object);
                // Composites that held the object are updated, and any that become empty are added
                // to removedObjects.
                unlinkObsoleteObjectFromComposites(removedObjects, object);
                break;
            case ADD:
                ModelObject newObject = null;
                
                //we don't refresh atoms so will not see the atom name this is a version/immutable object
                String stringPath = mod.getPath().toPortableString();
                
                //count the nesting of the path
                int counter = mod.getPath().segmentCount() - 2;
                
                // Tries the cached classes in HashMap order, which has no defined sequence. The
                // first class that produces an object ends the loop.
                for (Class clazz : cachedValues.keySet()) {
                    MetaDataPath mdPath = (MetaDataPath) clazz.getAnnotation(MetaDataPath.class);
                    // Matching is by plain string: the path must start with the base and end with
                    // the file name. For example, "packs/alpha/pack.xml" matches base "packs" with
                    // name "pack.xml".
                    if (mdPath == null || !stringPath.startsWith(mdPath.base()) || !stringPath.endsWith(mdPath.name())) {
                        continue;
                    }
                    
                    if (VersionedModelObject.class.isAssignableFrom(clazz)) {
                        // The object's root is the folder that contains the added file, and the
                        // file is read by its last segment within that root.
                        IPath rootPath = new Path(stringPath).removeLastSegments(1);
                        
                        VersionedRoot root = new VersionedRoot(rootPath);
                        IVersionedContent content = getDataService().getCurrentFileFromLocalSystem(root, new Path(new Path(stringPath).lastSegment()));
                        if (content != null) {
                            try {
                                InputStream stream = content.getInputStream();
                                
                                try {
                                    VersionedModelObject vobject = (VersionedModelObject) DeliveryMarshaller.getInstance().unmarshalFromInputStream(clazz, stream, false);
                                    vobject.init (new VersionedContentProvider(vobject, root));
                                    
                                    IStatus status = vobject.validate();
                                    if (!status.isOK()) {
                                        logInvalidObject(vobject, status);
                                        // This break leaves the class loop rather than the switch,
                                        // so an invalid object is logged, no other class is tried,
                                        // and nothing is added.
                                        break;
                                    }
                                    
                                    // The class is already a key in cachedValues because the loop
                                    // runs over those keys, so the collection exists.
                                    addToCollection(cachedValues.get(clazz), vobject);
                                    newObject = vobject;
                                } finally {
                                    stream.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // This is a separate if rather than an else, so a class that is both kinds is
                    // tried on both paths.
                    if (ImmutableModelObject.class.isAssignableFrom(clazz)) {
                        
                        // counter is the path's segment count minus 2. For "logs/a/b/entry.xml", 4
                        // segments give 2. When exactNesting is set, that number must equal the
                        // annotation's nesting; otherwise any depth is accepted.
                        if (!mdPath.exactNesting() || counter == mdPath.nesting()) {
                            IContent content = DataService.getInstance().getNonVCContentFromLocalSystem(new Path(stringPath));
                            if (content != null) {
                                try {
                                    InputStream stream = content.getInputStream();
                                    ImmutableModelObject immutable;
                                    try {
                                        immutable = (ImmutableModelObject) DeliveryMarshaller.getInstance().unmarshalFromInputStream(clazz, stream, false);
                                    } finally {
                                        stream.close();
                                    }
                                    // As in the initial load, the provider and the stored path are
                                    // the folder that contains the file.
                                    immutable.init(new NonVCContentProvider(new Path(stringPath).removeLastSegments(1)));
                                    immutable.setNonVCPath(new Path(stringPath).removeLastSegments(1));
                                    
                                    IStatus status = immutable.validate();
                                    if (!status.isOK()) {
                                        logInvalidObject(immutable, status);
                                        // This break also leaves the class loop, so the invalid
                                        // object is dropped and no other class is tried.
                                        break;
                                    }
                                    
                                    addToCollection(cachedValues.get(clazz), immutable);
                                    newObject = immutable;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                    // Stops at the first class that produced an object, so one file never yields
                    // two objects.
                    if (newObject != null) {
                        break;
                    }
                }
                if (newObject != null) {
                    addedObjects.add(newObject);
                    // Links the object into composites. This may create new composites, which are
                    // also added to addedObjects.
                    linkNewObjectToComposites(addedObjects, newObject);
                }
                break;
            case UPDATE:
                //File changed, update path
                ModelObject update = findObjectForPath(mod.getPath());
                // continue moves on to the next modification rather than leaving the switch, so an
                // object already reloaded in this batch is skipped.
                if (reloadedObjects.contains(update)) {
                    continue;
                }
                // A null result is recorded too, so later unmatched paths are also skipped.
                reloadedObjects.add(update);
                
                if (update != null && update instanceof VersionedModelObject) {
                    VersionedModelObject vm = (VersionedModelObject) update;
                    // getInstance() returns this same singleton.
                    getInstance().reloadFromDisk(vm);
                    
                    // Listeners are notified from a copy of the list, and a failing listener does
                    // not stop the others.
                    for (IVersionedModelObjectListener listener : new ArrayList<IVersionedModelObjectListener>(vm.getVersionedModelObjectListeners())) {
                        try {
                            listener.modelReceivedInboundChanges(vm);
                        } catch (Throwable t) {
                            DeliveryLog.admin().log(Level.WARNING, "Unexpected error while notifying listener: " + listener, t);
                        }
                    }
                    
                } else if (update != null && update instanceof ImmutableModelObject) {
                    ImmutableModelObject im = (ImmutableModelObject) update;
                    getInstance().reloadFromDisk(im);
                    
                    for (IImmutableModelObjectListener listener : new ArrayList<IImmutableModelObjectListener>(im.getImmutableModelObjectListeners())) {
                        try {
                            listener.modelReceivedInboundChanges(im);
                        } catch (Throwable t) {
                            DeliveryLog.admin().log(Level.WARNING, "Unexpected error while notifying listener: " + listener, t);
                        }
                    }
                }
                break;
            }
        }
        
        // The listener list is copied while holding its lock, and the copy is notified with the
        // full added and removed sets.
        if (!addedObjects.isEmpty() || !removedObjects.isEmpty()) {
            List<IInboundModelObjectsListener> listeners;
            synchronized (inboundListeners) {
                listeners = new ArrayList<IInboundModelObjectsListener>(inboundListeners);
            }
            for (IInboundModelObjectsListener listener : listeners) {
                try {
                    listener.receivedInboundModelChanges(addedObjects, removedObjects);
                } catch (Throwable t) {
                    DeliveryLog.admin().log(Level.WARNING, "Unexpected error while notifying listener: " + listener, t);
                }
            }
        }
    }

    /**
     * returns true if the path matches the given model object exactly, not just a child path
     * @param path
     * @param object
     */
    private boolean isExactPathMatch(IPath path, ModelObject object) {
        // Compares only the last segment of the path with the annotation's name. For name
        // "pack.xml", "packs/alpha/pack.xml" matches, while "packs/alpha/res/img.png" does not.
        MetaDataPath mdPath = object.getClass().getAnnotation(MetaDataPath.class);
        return path.lastSegment().equals(mdPath.name());
    }

    /**
     * updates/removes any composite objects that contained the object that has been removed
     * @param removedObjects
     * @param object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void unlinkObsoleteObjectFromComposites(
            Set<ModelObject> removedObjects, ModelObject object) {
        // Walks the cached composite classes. A child class counts only if it equals the removed
        // object's exact class, without subclass matching.
        for (Class clazz : cachedValues.keySet()) {
            if (CompositeComputedModelObject.class.isAssignableFrom(clazz)) {
                for (ModelObject mo : cachedValues.get(clazz)) {
                    boolean found = false;
                    CompositeComputedModelObject instance = (CompositeComputedModelObject) mo;
                    for (Class cc : instance.getChildClasses()) {
                        if (cc.equals(object.getClass())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        break;
                    } 
                    
                    // When a composite gives up the child and is left empty, it is removed from
                    // the cache and reported as removed. It is then unlinked from any composites
                    // above it, recursively, and the scan of this class stops.
                    if (instance.removeCompositeChildIfNeeded(object) && instance.isEmptyComposite()) {
                        cachedValues.get(clazz).remove(instance);
                        removedObjects.add(instance);
                        unlinkObsoleteObjectFromComposites(removedObjects, instance);
                        break;
                    } 
                }
            }
        }
        
    }

    /**
     * attaches a new object to any appropriate composite
     * @param addedObjects
     * @param object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void linkNewObjectToComposites(
            Set<ModelObject> addedObjects, ModelObject object) {
        // Offers a newly added object to each cached composite class whose child classes include
        // its exact class. If no existing composite accepts it, a new composite is created. When
        // that composite accepts the object, it is cached, reported as added, and itself offered
        // to composites one level up. Example: new pack P is refused by every composite, so a new
        // composite C takes P, and C is then offered to the composite classes that list C's class.
        classes: for (Class clazz : cachedValues.keySet()) {
            if (CompositeComputedModelObject.class.isAssignableFrom(clazz)) {
                boolean foundFlag = false;
                for (ModelObject mo : cachedValues.get(clazz)) {
                    boolean found = false;
                    CompositeComputedModelObject instance = (CompositeComputedModelObject) mo;
                    for (Class cc : instance.getChildClasses()) {
                        if (cc.equals(object.getClass())) {
                            found = true;
                            break;
                        }
                    }
                    // The labelled continue skips the rest of this composite class, including the
                    // creation of a new one, when the composite examined does not list the
                    // object's class.
                    if (!found) {
                        continue classes;
                    } 
                    
                    // The first composite that accepts the object ends the search for this class.
                    if (instance.addCompositeChildIfParentMatches(object)) {
                        foundFlag = true;
                        break;
                    } 
                }
                if (!foundFlag) {
                    CompositeComputedModelObject instance; 
                    try {
                        instance = (CompositeComputedModelObject) clazz.newInstance();
                    } catch (Exception e) {
                        throw new IllegalStateException("Unable to create a new " + clazz.getSimpleName(), e);
                    }
                    
                    // A new composite that refuses the object is discarded.
                    if (instance.addCompositeChildIfParentMatches(object)) {
                        addedObjects.add(instance);
                        addToCollection(cachedValues.get(clazz), instance);
                        linkNewObjectToComposites(addedObjects, instance);
                    }
                }
            }
        }
    }

    /**
     * Finds the cached model object whose location contains the given path
     * @param path
     * @return the matching object, or null if none is cached
     */
    public ModelObject findObjectForPath(IPath path) {
        // Returns the first cached object whose location is a prefix of the path. Classes are
        // visited in HashMap order, so if locations overlap, which one wins is not fixed. A null
        // return means no cached object covers the path.
        for (Map.Entry<Class<? extends ModelObject>, Collection<? extends ModelObject>> entry : cachedValues.entrySet()) {            
            if (VersionedModelObject.class.isAssignableFrom(entry.getKey())) {
                for (ModelObject mo : entry.getValue()) {
                    VersionedModelObject vm = (VersionedModelObject) mo;
                    // For versioned objects the test is the root folder alone, so any file under
                    // the root matches.
                    if (vm.getRoot().getPathInMetaVC().isPrefixOf(path)) {
                        return vm;
                    }
                }
            }
            if (ImmutableModelObject.class.isAssignableFrom(entry.getKey())) {
                // For classes marked singleFile, the file name must also be the class's own name,
                // so a parent folder's object is not returned for a file from some other class.
                boolean singleFile = entry.getKey().getAnnotation(MetaDataPath.class).singleFile();
                for (ModelObject mo : entry.getValue()) {
                    ImmutableModelObject im = (ImmutableModelObject) mo;
                    if (singleFile) {
                        //make sure that we don't get the parent...
                        if (im.getNonVCPath().isPrefixOf(path) && isExactPathMatch(path, im)) {
                            return im;
                        }
                    } else {
                        if (im.getNonVCPath().isPrefixOf(path)) {
                            return im;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Uses reflection to add the element to the collection
     * @param col
     * @param value
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void addToCollection(Collection col, ModelObject value) {
        // Uses the first public one-argument method named "add" that the runtime class reports. On
        // ArrayList and HashSet this is add(E); ArrayList's add(int, E) takes two arguments and is
        // skipped. Errors from the call, and the case where no such method exists, both become
        // RuntimeException.
        Method m = null;
        for (Method method : col.getClass().getMethods()) {
            if (method.getName().equals("add") && method.getParameterTypes().length == 1) {
                m = method;
                break;
            }
        }
        if (m != null) {
            try {
                m.invoke(col, value);
            } catch (Exception e) {
                
                throw new RuntimeException("Unable to use reflection to add to the specified collection", e);
            }
        } else {
            throw new RuntimeException("Unable to use reflection to add to the specified collection: no add method found");                        
        }
    }
    
    /**
     * Adds a new listener but does not guarantee uniqueness
     * @param listener
     */
    public void addInboundModelObjectsListener(IInboundModelObjectsListener listener) {
        // The same listener registered twice is called twice per notification.
        inboundListeners.add(listener);
    }
    
    /**
     * Removes a listener but does not guarantee that it existed
     * @param listener
     */
    public void removeInboundModelObjectsListener(IInboundModelObjectsListener listener) {
        // Removes one occurrence; removing a listener that was never added does nothing.
        inboundListeners.remove(listener);
    }
    
    /**
     * Gives a versioned object access to the files under its root, all through DataService.
     * Because it is an inner class, persist can reach the service's delayed persist job.
     */
    private class VersionedContentProvider implements IVersionedContentProvider {
        private IVersionedRoot root;
        
        private VersionedModelObject modelObject;
        
        VersionedContentProvider(VersionedModelObject modelObject, IVersionedRoot root) {
            this.root = root;
            this.modelObject = modelObject;
        }
        
        /**
         * Missing content becomes a FileNotFoundException naming the root folder and the file,
         * instead of a null stream.
         */
        public InputStream getStream(String name) throws IOException {
            IVersionedContent content = getDataService().getCurrentFileFromLocalSystem(root, new Path(name));
            if (content == null) {
                throw new FileNotFoundException(root.getPathInMetaVC().toOSString() + " containing " + name);
            }
            return content.getInputStream();
        }

        public CancellableOutputStream getOutputStream(String name) throws IOException {
            // A null stream from DataService becomes a FileNotFoundException as well.
            CancellableOutputStream os = getDataService().getOutputStreamToLocalFile(root, new Path(name));
            if (os == null) {
                throw new FileNotFoundException(root.getPathInMetaVC().toOSString() + " containing " + name);
            }
            return os;
        }

        public IVersionedRoot getRoot() {
            return root;
        }
        
        /**
         * scheduled the object for being saved in the background
         * @param modelObject
         */
        public void persist(VersionedModelObject modelObject) {
            // Only queues the object. commit and promote take pending objects back out and write
            // them before they run.
            delayedPersistJob.addForPersist(modelObject);
        }
        
        /**
         * Returns null when the file is not present under the root.
         */
        public File getFileFor(String name) {
            IVersionedContent content = getDataService().getCurrentFileFromLocalSystem(root, new Path(name));
            if (content == null) {
                return null;
            }
            return content.getPathOnLocalSystem();
        }

        @Override
        public boolean isLocalOnly() {
            // The object counts as local-only when there is no history, no version list, or an
            // empty one. CachedVersionsOnServer relies on this to refuse server access.
            History history = getDataService().getVersionHistoryFor(root);
            
            
            if ( history == null || history.getVersions() == null || history.getVersions().isEmpty()) {
                return true;    
            }
            
            return false;            
        }

        /**
         * Returns "0.0" in case no version history is available
         */
        @Override
        public String getVCVersion() {
            // Goes through the CachedHistory decorator, so the version stays cached until a commit
            // or promote resets it.
            final History vHistory = DeliveryDataService.this.getVersionHistoryFor(modelObject);
            
            if ( vHistory == null ) {
                return "0.0";
            }
            
            return vHistory.getLatestCommit().getVersion();
        }

        @Override
        public long lastModified() {
            // The file is found by the annotation's name under this provider's root.
            final String modelObjectFileName = modelObject.getClass().
                    getAnnotation(MetaDataPath.class).name();
            
            final File file = getFileFor(modelObjectFileName);
            
            // If the file is missing or is not a regular file, a WARNING is logged and -1 is
            // returned in place of a time.
            if ( file != null && file.isFile() == true ) {
                return file.lastModified();
            }
            
            DeliveryLog.io().log(Level.WARNING, "File " + modelObjectFileName +" doesn't exist. Unable to get last modified date." );
            
            return -1;
        }

        @SuppressWarnings("unchecked")
        @Override
        public String[] getAllChildPaths() throws InterruptedException{
            // A singleFile type has no child files, so an empty array is returned. Otherwise the
            // method walks the root's folder on disk, which is the service's base path joined with
            // the root path, and collects the path of every regular file. Because of the set, the
            // order of the array is not fixed.
            final Set<String> childPaths = new HashSet<String>();
            
            final MetaDataPath metaDataPathDefinition = 
                    this.modelObject.getClass().getAnnotation(MetaDataPath.class);
            
            if( metaDataPathDefinition.singleFile() == true ) {
                return new String[0];
            }
            
            final String basePath = getDataService().getBasePath().getPath();
            
            final File rootPathInOSFS = new Path( basePath).append( getRoot().getPathInMetaVC() ).toFile();
            
            // The visitor fills childPaths during the walk, and the NullProgressMonitor means no
            // progress is reported.
            PlatformServices.getInstance().depthFirstVisit(rootPathInOSFS,  new GetChildsVisitor(childPaths),  new NullProgressMonitor());
            
            return childPaths.toArray( new String[0] );
        }

		@Override
		public URI getURIToContentsInMetaVC(String name) {
			// The URI is resolved by DataService for the current local file under this root.
			return getDataService().getURIToCurrentFileOnLocalSystem(root, new Path(name));
		}
    }
    
    /**
     * Gives an immutable object access to plain files under a fixed folder, with no version
     * control involved.
     */
    private class NonVCContentProvider implements IContentProvider {
        private IPath root;
        
        NonVCContentProvider(IPath root) {
            this.root = root;
        }
        
        /**
         * Missing content becomes a FileNotFoundException naming the full path.
         */
        public InputStream getStream(String name) throws IOException {
            IContent content = getDataService().getNonVCContentFromLocalSystem(root.append(name));
            if (content == null) {
                throw new FileNotFoundException(root.append(name).toOSString());
            }
            return content.getInputStream();
        }
        
        public File getFileFor(String name) {
            return getDataService().getNonVCContentFile(root.append(name));
        }
    }

    /**
     * Creates a unique temporary file
     * @param prefix
     * @param suffex
     * @param isDir whether to create the file as a directory
     * @throws IOException
     */
    public File createTempFile(String prefix, String suffex, boolean isDir) throws IOException {
       // Names are built from a counter in the "work" folder under the base path. The counter
       // starts at the current time and goes up until the name is free. With prefix "pkg", stamp
       // 1000 and suffix ".zip", the name is "pkg1000.zip"; if that exists, "pkg1001.zip" is
       // tried. For a file only the name is returned and nothing is created; for a directory it is
       // created.
       File workDir = new File(getDataService().getBasePath(), "work");
       long stamp = System.currentTimeMillis();
       File f = new File(workDir, prefix + stamp + suffex);
       while (f.exists()) {
           stamp++;
           f = new File(workDir, prefix + stamp + suffex);
       }
       
       if (!isDir) {
           return f;
       } else {
           return safeCreate(f);
       }
    }
    
    /**
     * Makes up to three attempts. The result of mkdirs is not used; exists is checked again, so a
     * directory that appears by any means counts. After the third failure an IllegalStateException
     * is thrown.
     */
    private File safeCreate(File f) {
        //retry up to three times so that the caller gets an existing directory
        int i = 0;
        while (i < 3) {
            if (!f.exists()) {
                f.mkdirs();
            }
            
            if (f.exists()) {
                return f;
            }
            
            i++;
        }
        
        throw new IllegalStateException("Could not create directory [" + f.getAbsolutePath() + "]");
    }
    
    /**
     * Collects the path of each regular file it visits into the shared set. Directories are walked
     * through but not recorded.
     */
    private class GetChildsVisitor implements IPlatformServices.FileVisitor {
        private Set<String> childPaths;
        
        public GetChildsVisitor(Set<String> childPaths) { this.childPaths = childPaths;  }

        @Override
        public void handle(File file, IProgressMonitor monitor)
                throws InterruptedException {
            if (file.isFile()) {
                childPaths.add(file.getPath());
            }
        }
    }
    
}
