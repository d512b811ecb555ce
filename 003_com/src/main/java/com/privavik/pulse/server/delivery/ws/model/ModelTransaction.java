/*
 * Reads delivery model objects from a data directory on disk, unmarshalling their metadata files
 * with DeliveryMarshaller and caching each result for the life of the transaction in a map keyed
 * by class name and id. Versioned objects live in per-id folders that hold numeric version
 * subfolders, each with a vc.meta commit record; a content map is built from the unchanged files
 * listed in that record plus the files in the chosen version folder. Immutable objects are read
 * straight from their folders, optionally several levels deep, and composites gather versioned or
 * immutable children found under one id. The locked flag starts true; after unlock(), uncached
 * reads through the getAll methods, getVersioned and getImmutable, and saveImmutable, throw
 * IllegalAccessError. getComposite and getVersionedForRevision never check the flag. Promotion
 * lookups read promotion.xml files under artifacts/promoted-packages.
 */
package com.privavik.pulse.server.delivery.ws.model;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.CompositeComputedModelObject;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedFile;
import com.privavik.pulse.server.delivery.ws.metavc.MetaVCURLStreamHandlerService;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

public class ModelTransaction {
    /**
     * Key under which getVCedContentsForVersion stores the chosen version folder itself in a
     * content map; VersionedModelContents takes that folder's name as the VC version, and
     * getAllChildPaths leaves the key out.
     */
    private static final String PROJECT_ROOT = "PROJECT_ROOT";
    /**
     * Name of the commit record inside every version folder; getAllVersioned lists only ids that
     * have a "1.0/vc.meta" file.
     */
    private static final String VC_META = "vc.meta";

    /**
     * Root that every MetaDataPath base is resolved against, taken from the system property once
     * at construction.
     */
    private File dataArea;

    /**
     * True means reads and saves are allowed; unlock sets it to false and nothing sets it back.
     */
    private boolean locked = true;

    /**
     * Per-transaction cache with no eviction. Key formats differ by kind: "class-id" for
     * composites, versioned and immutable objects, "class-id#unpromoted" for versioned reads that
     * skip the promotion check, "class-id-version" for specific revisions, the bare class name for
     * getImmutable with a null id, and class name directly followed by the OS path in
     * loadAllImmutable.
     */
    private Map<String, ModelObject> objectCache = new HashMap<String, ModelObject>();

    public ModelTransaction() {
        dataArea = getDataDirectory();
    }

    /**
     * Once called, uncached reads and saveImmutable throw IllegalAccessError; objects already in
     * objectCache are still returned by the getters that check the cache first.
     */
    public void unlock() {
        this.locked = false;
    }

    /**
     * Each subdirectory of the composite's base folder, except one named CVS, is treated as a
     * composite id and loaded through getComposite. Ids that yield null are dropped, and ids that
     * throw are logged at WARNING and skipped, so one bad folder does not fail the whole list. An
     * absent or unreadable base folder makes listFiles return null, which gives an empty list.
     */
    public <E extends CompositeComputedModelObject> List<E> getAllComposites(Class<E> clazz) throws Exception {
        if (locked) {
            MetaDataPath path = clazz.getAnnotation(MetaDataPath.class);
            if (path == null) {
                throw new IllegalArgumentException(clazz.getSimpleName() +
                    " does not define @MetaDataPath");
            }

            IPath basePath = new Path(path.base());
            File baseFolder = new File(dataArea, basePath.toPortableString());
            File[] files = baseFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // directory and not CVS
                    if (pathname.isDirectory() && !pathname.getName().equals("CVS")) {
                        return true;
                    }
                    return false;
                }
            });

            if (files == null || files.length == 0) {
                return Collections.emptyList();
            }
            List<E> result = new ArrayList<E>(files.length);
            for (File file : files) {
                try {
                    CompositeComputedModelObject obj = getComposite(clazz, file
                            .getName());
                    if (obj != null) {
                        result.add((E) obj);
                    }
                } catch (Exception e) {
                    Logger
                            .getLogger(ModelTransaction.class.getName())
                            .log(
                                    Level.WARNING,
                                    "Unable to parse metadata from "
                                            + clazz.getSimpleName() + ":"
                                            + file.getName()
                            );
                }
            }
            return result;

        } else {
            throw new IllegalAccessError("Objects can not be read once unlocked");
        }
    }

    public <E extends CompositeComputedModelObject> E getComposite(Class<E> clazz, String id) throws Exception {
        String key = clazz.getName() + "-" + id;
        if (objectCache.containsKey(key)) {
            return (E) objectCache.get(key);
        }

        MetaDataPath path = clazz.getAnnotation(MetaDataPath.class);
        if (path == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() +
                " does not define @MetaDataPath");
        }

        IPath basePath = new Path(path.base()).append(id);
        File baseFolder = new File(dataArea, basePath.toPortableString());
        if (!baseFolder.isDirectory()) {
            return null;
        }

        // The owned type must itself carry @MetaDataPath, because its name() picks the marker file
        // that DirectoryFilter looks for.
        Class childType = path.ownedType();
        E rv;
        try {
            // The composite class needs an accessible no-argument constructor; any failure is
            // rethrown as IllegalStateException.
            rv = clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create a new " + clazz.getSimpleName(), e);
        }


        File[] childDirs = baseFolder.listFiles(new DirectoryFilter(((MetaDataPath) childType.getAnnotation(
                MetaDataPath.class)).name()));
        for (File childDir : childDirs) {
            ModelObject made = null;
            try {
                // Only versioned or immutable child types are loaded; any other owned type leaves
                // made null and adds nothing.
                if (VersionedModelObject.class.isAssignableFrom(childType)) {
                    made = getVersioned(childType, id + "/" + childDir.getName());
                } else if (ImmutableModelObject.class.isAssignableFrom(childType)) {
                    made = getImmutable(childType, id + "/" + childDir.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // problem, keep going
            }
            if (made != null) {
                // The composite decides whether the child belongs to it, so a child that was
                // loaded may still be left out.
                rv.addCompositeChildIfParentMatches(made);
            }
        }

        // A composite with no accepted children gives null and is not cached, so the next call
        // scans the disk again.
        if (rv.isEmptyComposite()) {
            return null;
        }
        ((Map) objectCache).put(key, rv);
        return rv;
    }

    /**
     * Only subfolders with a "1.0/vc.meta" file are listed. A folder holding delete.flag is
     * skipped without unmarshalling. A loaded object that reports isDeleted is left out of the
     * result and gets a delete.flag, so later listings skip it cheaply. Errors are logged per
     * folder and the loop carries on.
     */
    public <E extends VersionedModelObject> List<E> getAllVersioned(Class<E> clazz) throws Exception {
        if (locked) {
            MetaDataPath path = clazz.getAnnotation(MetaDataPath.class);
            if (path == null) {
                throw new IllegalArgumentException(clazz.getSimpleName() +
                    " does not define @MetaDataPath");
            }
            IPath basePath = new Path(path.base());
            File baseFolder = new File(dataArea, basePath.toPortableString());
            // filter out folders that are not version controlled
            File[] files = baseFolder.listFiles(new FileFilter(){
                @Override
                public boolean accept(File pathname) {
                    // The test looks for the "1.0" folder specifically, so an id whose versions do
                    // not include 1.0 is not listed even if later versions exist.
                    File vcMeta = new File(pathname, "1.0/" + VC_META);
                    return vcMeta.exists();
                }
            });
            if (files == null || files.length == 0) {
                return Collections.emptyList();
            }
            List<E> result = new ArrayList<E>(files.length);
            for (File file : files) {
                try {
                    File deletedFlag = new File(file, "delete.flag");
                    if (!deletedFlag.exists()) {
                        E versioned = getVersioned(clazz, file.getName());
                        if (versioned != null) {
                            if (!versioned.isDeleted()) {
                                result.add(versioned);
                            } else {
                                // Writes to disk during a read; createNewFile returns false
                                // without error if the flag already exists.
                                deletedFlag.createNewFile();
                            }
                        }
                    }
                } catch (Exception e) {
                    DeliveryLog.io().log(Level.WARNING,
                            "Unable to parse metadata from " +
                                clazz.getSimpleName() + ":" + file.getName(), e);
                }
            }
            return result;

        } else {
            throw new IllegalAccessError("Objects can not be read once unlocked");
        }
    }

    /**
     * Uses checkPromoted true, so only version folders whose names end in ".0" are considered.
     */
    public <E extends VersionedModelObject> E getVersioned(Class<E> clazz, String id) throws Exception {
        return getVersioned(clazz, id, true);
    }

    public <E extends VersionedModelObject> E getVersioned(Class<E> clazz, String id, boolean checkPromoted)
            throws Exception {
        String revisionKeyBase = clazz.getName() + "-" + id;
        // The two variants get separate cache keys, so the promoted and unpromoted views of one id
        // can coexist. The cache is checked before the lock, so cached objects are still returned
        // after unlock.
        String key = checkPromoted ? revisionKeyBase : revisionKeyBase + "#unpromoted";
        if (objectCache.containsKey(key)) {
            return (E) objectCache.get(key);
        }

        if (locked) {
            MetaDataPath path = clazz.getAnnotation(MetaDataPath.class);
            if (path == null) {
                throw new IllegalArgumentException(clazz.getSimpleName() +
                    " does not define @MetaDataPath");
            }
            IPath basePath = new Path(path.base()).append(id);
            File baseFolder = new File(dataArea, basePath.toPortableString());
            // Null here means there are no qualifying version folders, the commit record could not
            // be read, or an unchanged file it names is missing.
            Map<String,File> filePaths = getVCedContents(baseFolder, checkPromoted);
            if (filePaths == null) {
                return null;
            }
            // The annotation's name() selects the main metadata file from the content map, e.g.
            // the file mapped under that name in the chosen version.
            E data = DeliveryMarshaller.getInstance()
                    .unmarshalFromFile(clazz, filePaths.get(path.name()), false);
            // The PROJECT_ROOT entry is the chosen version folder, so its name such as "2.0"
            // becomes the provider's VC version.
            IVersionedContentProvider provider = new VersionedModelContents(basePath,
                    filePaths.get(PROJECT_ROOT).getName(), filePaths, data);
            data.init(provider);

            objectCache.put(key, data);
            // Also caches under "class-id-version", e.g. "Foo-bar-2.0", which is exactly the key
            // getVersionedForRevision(Foo, "bar", "2.0") checks, so that call reuses this object.
            objectCache.put(revisionKeyBase + "-" + provider.getVCVersion(), data);

            return data;
        } else {
            throw new IllegalAccessError("Objects can not be read once unlocked");
        }
    }

    /**
     * Loads one named version folder directly, whether promoted or not, with no lock check. It
     * returns null when that version's vc.meta cannot be read or an unchanged file it references
     * is missing.
     */
    public <E extends VersionedModelObject> E getVersionedForRevision(Class<E> clazz,
            String id, String revision) throws Exception {
        String key = clazz.getName() + "-" + id + "-" + revision;
        if (objectCache.containsKey(key)) {
            return (E) objectCache.get(key);
        }
        MetaDataPath path = clazz.getAnnotation(MetaDataPath.class);
        if (path == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() +
                " does not define @MetaDataPath");
        }
        IPath basePath = new Path(path.base()).append(id);
        File baseFolder = new File(dataArea, basePath.toPortableString());
        File specificVersionFolder = new File(baseFolder, revision);
        Map<String,File> filePaths = getVCedContentsForVersion(baseFolder, 
                specificVersionFolder);
        if (filePaths == null) {
            return null;
        }
        E data = DeliveryMarshaller.getInstance()
                .unmarshalFromFile(clazz, filePaths.get(path.name()), false);
        data.init(new VersionedModelContents(basePath, filePaths
                .get(PROJECT_ROOT).getName(), filePaths, data));

        objectCache.put(key, data);

        return data;
    }

    /**
     * Walks path.nesting() directory levels below the base and loads the path.name() file from
     * every folder found at that depth.
     */
    public <E extends ImmutableModelObject> List<E> getAllImmutable(Class<E> clazz) throws Exception {
        if (locked) {
            MetaDataPath path = clazz.getAnnotation(MetaDataPath.class);
            if (path == null) {
                throw new IllegalArgumentException(clazz.getSimpleName() +
                    " does not define @MetaDataPath");
            }
            IPath basePath = new Path(path.base());
            ArrayList<E> rv = new ArrayList<E>();
            loadAllImmutable(clazz, basePath, path.nesting(), new Path(path.name()), rv);
            return rv;
        } else {
            throw new IllegalAccessError("Objects can not be read once unlocked");
        }
    }

    private <E extends ImmutableModelObject> void loadAllImmutable(Class<E> clazz, IPath basePath,
            int nesting, IPath filePath, List<E> result) {
        if (nesting == 0) {
            String key = clazz.getName() + basePath.toOSString();
            // check cache:
            if (objectCache.containsKey(key)) {
                result.add((E) objectCache.get(key));
                return;
            }
            // not in cache, read from disk:
            File deliveryFile = toFile(basePath);
            // getChildrenAt also yields plain files, and those stop here because they are not
            // directories.
            if (deliveryFile.isDirectory()) {
                IContentProvider contentProvider = new ImmutableModelContents(deliveryFile);
                // The content provider returns null when the metadata file is absent, so folders
                // without it are silently skipped.
                File contents = contentProvider.getFileFor(filePath.toOSString());
                if (contents != null) {
                    try {
                        E data = DeliveryMarshaller.getInstance()
                                .unmarshalFromFile(clazz, contents, false);
                        data.init(contentProvider);
                        // The recorded relative path is what saveImmutable later appends the
                        // metadata file name to.
                        data.setNonVCPath(basePath);
                        objectCache.put(key, data);
                        result.add(data);
                    } catch (Exception e) {
                        DeliveryLog.io().log(Level.WARNING, "Unable to retrieve " + clazz.getName() +
                                " from " + contents.getPath(), e);
                    }
                }
            }
        } else {
            List<IPath> children = getChildrenAt(basePath);
            for (IPath child : children) {
                loadAllImmutable(clazz, child, nesting - 1, filePath, result);
            }
        }
    }

    /**
     * Returns every entry of the folder relative to the data area, with directory names given a
     * trailing "/". It returns an empty list when the path is not a directory or cannot be listed.
     */
    private List<IPath> getChildrenAt(IPath pathRelativeToDataDir) {
        File deliveryFile = toFile(pathRelativeToDataDir);
        if (deliveryFile.isDirectory()) {
            List<IPath> result = new ArrayList<IPath>();
            File[] files = deliveryFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        result.add(pathRelativeToDataDir.append(file.getName() + "/"));
                    } else {
                        result.add(pathRelativeToDataDir.append(file.getName()));
                    }
                }
                return result;
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    private File toFile(IPath pathRelativeToDataDir) {
        return new File(dataArea, pathRelativeToDataDir.toOSString());
    }

    /**
     * A null id reads the base folder itself and caches under the bare class name. Returns null
     * when the folder or its metadata file is absent. The non-VC path is set so saveImmutable can
     * write the object back to the same place.
     */
    public <E extends ImmutableModelObject> E getImmutable(Class<E> clazz, String id) throws Exception {
        String key = clazz.getName() + (id != null ? "-" + id : "");
        if (objectCache.containsKey(key)) {
            return (E) objectCache.get(key);
        }

        if (locked) {
            MetaDataPath path = clazz.getAnnotation(MetaDataPath.class);
            if (path == null) {
                throw new IllegalArgumentException(clazz.getSimpleName() +
                    " does not define @MetaDataPath");
            }

            IPath basePath = new Path(path.base());
            if (id != null) {
                basePath = basePath.append(id);
            }
            File baseFolder = new File(dataArea, basePath.toPortableString());
            if (!baseFolder.isDirectory()) {
                return null;
            }

            IContentProvider contentProvider = new ImmutableModelContents(baseFolder);
            File contents = contentProvider.getFileFor(path.name());
            if (contents == null) {
                return null;
            }
            E data = DeliveryMarshaller.getInstance()
                    .unmarshalFromFile(clazz, contents, false);
            data.init(contentProvider);
            data.setNonVCPath(basePath);
            objectCache.put(key, data);
            return data;

        } else {
            throw new IllegalAccessError("Objects can not be read once unlocked");
        }
    }

    /**
     * Reads the property on every call, so the promotion lookups see its current value. If the
     * property is unset, new File(null) throws NullPointerException.
     */
    public static final File getDataDirectory() {
        return new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
    }

    /**
     * Read-only provider over a prebuilt name-to-file map for one version; persist and
     * getOutputStream always throw.
     */
    private class VersionedModelContents implements IVersionedContentProvider, IVersionedRoot {

        private Map<String,File> filePaths;

        private IPath pathInVC;

        private String baseVersion;

        private VersionedModelObject modelObject;
        
        private String urlID;

        <E extends VersionedModelObject> VersionedModelContents(IPath pathInDir,
                String baseVersion, Map<String, File> versionSpecificFiles, E object) {
            this.filePaths = versionSpecificFiles;
            this.pathInVC = pathInDir;
            this.baseVersion = baseVersion;
            this.modelObject = object;
        }

        @Override
        public InputStream getStream(String name) throws IOException {
            // Unknown names give null instead of an exception; a known name opens a new stream
            // that the caller must close.
            File file = filePaths.get(name);
            if (file == null) {
                return null;
            }
            return new FileInputStream(file);
        }

        @Override
        public IVersionedRoot getRoot() {
            return this;
        }

        @Override
        public void persist(VersionedModelObject object) {
            throw new IllegalAccessError("Not supported on the server");
        }

        @Override
        public boolean isLocalOnly() {
            return false;
        }

        @Override
        public IPath getPathInMetaVC() {
            return pathInVC;
        }

        @Override
        public File getFileFor(String relativePath) {
            return filePaths.get(relativePath);
        }

        /**
         * Sorted content names without the PROJECT_ROOT pseudo-entry.
         */
        @Override
        public String[] getAllChildPaths() {
            TreeSet<String> paths = new TreeSet<String>();
            paths.addAll(filePaths.keySet());
            paths.remove(PROJECT_ROOT);
            return paths.toArray(new String[paths.size()]);
        }

        @Override
        public CancellableOutputStream getOutputStream(String name) throws IOException {
            throw new IllegalAccessError("Not available on the server");
        }

        @Override
        public String getVCVersion() {
            return baseVersion;
        }

        @Override
        public long lastModified() {
            File file = getFileFor(modelObject.getClass().getAnnotation(MetaDataPath.class)
                    .name());
            return file.lastModified();
        }

        /**
         * Returns null unless some content name starts with the given string. On the first match
         * this provider is registered with MetaVCURLStreamHandlerService and the returned id is
         * reused afterwards. For example, "docs" matches "docs/readme.txt" and gives
         * metavc:/urlID/docs.
         */
        @Override
        public URI getURIToContentsInMetaVC(String string) {
            boolean found = false;
            for (String path : filePaths.keySet()) {
                if (path.startsWith(string) || path.equals(string)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                try {
                    if (urlID == null) {
                        urlID = MetaVCURLStreamHandlerService.register(this);
                    }
                    return new URI("metavc", null, "/" + urlID + "/" + string, null);
                } catch (URISyntaxException e) {
                    DeliveryLog.io().log(Level.WARNING, "Unable to create URI to path in metavc area", e);
                }
            }
            return null;
        }

        /**
         * The stream handler registration is released only when this provider is garbage
         * collected, so the metavc URIs stay resolvable while it is reachable.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (urlID != null) {
                MetaVCURLStreamHandlerService.unregister(urlID);
            }
        }
        
    }

    /**
     * Resolves names directly under one folder; getFileFor returns null for a missing name, while
     * getStream throws FileNotFoundException.
     */
    private class ImmutableModelContents implements IContentProvider {

        private File baseDirectory;

        ImmutableModelContents(File baseDirectory) {
            this.baseDirectory = baseDirectory;
        }

        @Override
        public InputStream getStream(String name) throws IOException {
            return new FileInputStream(new File(baseDirectory, name));
        }

        @Override
        public File getFileFor(String relativePath) {
            File bundle = new File(baseDirectory, relativePath);
            if (!bundle.exists()) {
                return null;
            }
            return bundle;
        }

    }

    /**
     * Accepts a directory only if it holds a regular file with the required name, which is how
     * getComposite recognises child objects.
     */
    private class DirectoryFilter implements FileFilter {

        private String requiredChildName;

        public DirectoryFilter(String requiredChildName) {
            this.requiredChildName = requiredChildName;
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname.isDirectory()) {
                File child = new File(pathname, requiredChildName);
                if (child.isFile()) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Version folder names must parse as a double, and with checkPromoted they must also end in
     * ".0", so "1.0.1" is always excluded. The highest version by OSGi ordering is chosen. For
     * example, with "1.0", "1.9" and "1.10" an unpromoted read picks "1.10" and a promoted read
     * picks "1.0". Returns null when nothing qualifies.
     */
    public static Map<String,File> getVCedContents(File baseFolder, boolean checkPromoted) throws Exception {
        File[] versions = baseFolder.listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String name) {
                try {
                    if (checkPromoted && !name.endsWith(".0")) {
                        return false;
                    }
                    Double.parseDouble(name);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        if (versions == null || versions.length == 0) {
            // no version controlled contents yet
            return null;
        }
        sortDirectories(versions);
        File lastVersionFolder = versions[0];
        return getVCedContentsForVersion(baseFolder, lastVersionFolder);
    }

    
    /**
     * First maps each unchanged file in the commit record to baseFolder/fromVersion/fileName, and
     * returns null if any is missing. For a folder not ending in ".0", every regular file in it is
     * then added under its relative path, replacing any unchanged entry with the same name.
     * Folders ending in ".0" are not walked, so their contents come only from the unchanged list.
     */
    private static Map<String, File> getVCedContentsForVersion(File baseFolder, File lastVersionFolder)
            throws DeliverySerializationException, InterruptedException {
        File commitMD = new File(lastVersionFolder, VC_META);
        Commit commit;
        try {
            commit = DeliveryMarshaller.getInstance()
                    .unmarshalFromFile(Commit.class, commitMD, false);
        } catch (Exception e) {
            DeliveryLog
                    .io()
                    .log(
                            Level.SEVERE,
                            "Could not read vc contents for version "
                                    + commitMD, e);
            return null;
        }
        final Map<String,File> filePaths = new HashMap<String,File>();
        if (commit.getUnchangedData() != null
                && commit.getUnchangedData().getUnchangedFiles() != null) {
            Iterator<UnchangedFile> i = commit.getUnchangedData()
                    .getUnchangedFiles().iterator();
            while (i.hasNext()) {
                UnchangedFile next = i.next();
                File fileLocation = new File(baseFolder, next
                        .getFromVersion()
                        + "/" + next.getFileName());
                if (fileLocation.exists()) {
                    filePaths.put(next.getFileName(), fileLocation);
                } else {
                    DeliveryLog.io().log(
                            Level.SEVERE,
                            "Unchanged file " + fileLocation
                                    + " not found");
                    return null;
                }
            }
        }
        if (!lastVersionFolder.getName().endsWith(".0")) {
            // The +1 skips the separator after the folder path; e.g. folder /d/x/1.5 and file
            // /d/x/1.5/sub/a.xml give "sub/a.xml".
            final int relativePathStart = lastVersionFolder.getAbsolutePath().length() + 1;
            PlatformServices.getInstance().depthFirstVisit(lastVersionFolder,
                    new IPlatformServices.FileVisitor() {
                        @Override
                        public void handle(File visit, IProgressMonitor monitor)
                                throws InterruptedException {

                            if (visit.isDirectory()) {
                                return;
                            }
                            // Backslashes become "/" so keys match the forward-slash names used in
                            // commit records and lookups on any platform.
                            String relative = visit.getAbsolutePath().substring(relativePathStart).replace('\\','/');
                            filePaths.put(relative, visit);
                        }
                    }, new NullProgressMonitor());
        }
        filePaths.put(PROJECT_ROOT, lastVersionFolder);
        return filePaths;
    }

    protected static void getContentProviderFor(IVersionedRoot installersRoot,
            String string) {
    }

    /**
     * Sorts newest first using OSGi Version ordering, so index 0 is the highest version. A name
     * that is not a valid OSGi version makes the Version constructor throw
     * IllegalArgumentException.
     */
    protected static void sortDirectories(File[] dirs) {
        Arrays.sort(dirs, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                Version v1 = new Version(f1.getName());
                Version v2 = new Version(f2.getName());
                // sorts into reverse order:
                return v2.compareTo(v1);
            }
        });
    }

    // note-- this does NOT save in the contentProvider, only the metadata file.
    public void saveImmutable(ImmutableModelObject data) throws DeliverySerializationException {
        // Needs a non-VC path, which getImmutable and loadAllImmutable set. It writes to
        // dataArea/nonVCPath/name and then notifies ModelCache. This transaction's objectCache
        // still holds the same object.
        if (locked) {
            File location = null;
            // look for file name in annotations
            String name = data.getClass().getAnnotation(MetaDataPath.class).name();
            location = new File(dataArea, data.getNonVCPath().append(name).toPortableString());
            DeliveryMarshaller.getInstance().marshalToFile(data, location);
            ModelCache.getInstance().clearCacheIfNeeded(data);
        } else {
            throw new IllegalAccessError("Objects can not be written once unlocked");
        }
    }

    /**
     * Reads one promotion.xml per subfolder of the repository's folder; unreadable ones are logged
     * at INFO and skipped. A missing folder gives an empty set. The TreeSet orders promotions by
     * their natural ordering, and any that compare equal collapse into one entry.
     */
    public SortedSet<PackagePromotion> getPackagePromotionsFor(String localRepoID) {
        SortedSet<PackagePromotion> result = new TreeSet<PackagePromotion>();
        File baseFolder = new File(getDataDirectory(), "artifacts/promoted-packages/" + localRepoID);
        if (baseFolder.isDirectory()) {
            File[] files = baseFolder.listFiles();
            for (File folder : files) {
                if (folder.isDirectory()) {
                    File promotion = new File(folder, "promotion.xml");
                    if (promotion.isFile()) {
                        try {
                            result.add(DeliveryMarshaller.getInstance()
                                    .unmarshalFromFile(PackagePromotion.class, promotion, false));
                        } catch (Exception e) {
                            DeliveryLog.io().log(Level.INFO, "Unable to read promotion " + promotion, e);
                        }
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Each package folder's available-installers-description.xml gives the current version, whose
     * promotion.xml is then read; e.g. version "3.1" reads packageFolder/3.1/promotion.xml. A
     * failure in either read skips that package.
     */
    public SortedSet<PackagePromotion> getAllCurrentPackagePromotions() {
        SortedSet<PackagePromotion> result = new TreeSet<PackagePromotion>();
        File baseFolder = new File(getDataDirectory(), "artifacts/promoted-packages/");
        if (baseFolder.isDirectory()) {
            File[] files = baseFolder.listFiles();
            for (File packageFolder : files) {
                if (packageFolder.isDirectory()) {
                    File availableInstallersDescription = new File(packageFolder,
                            "available-installers-description.xml");
                    if (availableInstallersDescription.isFile()) {
                        try {
                            AvailableInstallersDescription aid = DeliveryMarshaller
                                    .getInstance().unmarshalFromFile(AvailableInstallersDescription.class,
                                            availableInstallersDescription, false);
                            File promotion = new File(packageFolder, aid.getVersion()
                                    + "/promotion.xml");
                            result.add(DeliveryMarshaller.getInstance()
                                    .unmarshalFromFile(PackagePromotion.class, promotion, false));
                        } catch (Exception e) {
                            DeliveryLog.io().log(Level.INFO, "Unable to read promotion " +
                                    packageFolder, e);
                        }
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }

}
