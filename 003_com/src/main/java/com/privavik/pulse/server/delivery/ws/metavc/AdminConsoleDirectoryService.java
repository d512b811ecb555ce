/*
 * Keeps an on-disk index of the files under each data-directory root that holds a sync.meta, and
 * packs those files plus the index into a zip for the admin console. Scans run as an Eclipse Job.
 * scanForChanges records which roots to scan, restarts the job and blocks on scanMutex until run
 * notifies it. run walks each root with a walker chosen by its policy; the walker's
 * SyncDifferenceHandler edits the in-memory index. run then deletes the cached zip and rewrites
 * the index under ON_DISK_META_MUTEX. getAdminConsoleZip rebuilds the zip lazily.
 * scheduleFirstFullScan starts a one-off full scan that ends by starting the installer build job.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.Directory;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metavc.SyncPolicyType;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.ws.event.DataFilesResetEvent;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.SequenceControlHelper;
import com.privavik.pulse.server.delivery.ws.common.CVSNonMetaVCFileFilter;
import com.privavik.pulse.server.delivery.ws.common.DirectoryStructureServices;
import com.privavik.pulse.server.delivery.ws.installer.BuildAdminConsoleInstallerJob;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Version;

public class AdminConsoleDirectoryService extends Job {

  private static final String DIR_SYNC_META = "dir.sync.meta";

  private static final String ADMIN_CONSOLE = "admin.console";

  private static final String ADMIN_CONSOLE_DIR_SYNC_META = "work/sync/admin.console.dir.sync.meta";

  /**
   * Lock held while the index file and the cached retrieve zip are read, written or deleted, so a
   * zip is never built from a half-written index.
   */
  public final static Object ON_DISK_META_MUTEX = new Object();

  /**
   * Created on the first getInstance call and reused after that.
   */
  private static AdminConsoleDirectoryService instance;

  protected final Logger log;

  private File dataDir;

  /**
   * Guards the scan request fields and firstFullScanInVM. It is also the monitor on which
   * scanForChanges callers wait for run to call notifyAll.
   */
  private final Object scanMutex = new Object();

  /**
   * Minimum index version; getStructure discards a stored index older than this. A missing or
   * unparsable property gives 2.0.
   */
  private volatile Version dirVersion;

  private File syncFile;

  /**
   * Set by scheduleFirstFullScan and cleared when that scan's run ends. While set, deep checksum
   * checks may run, the reset or sync events are published, and the installer job starts
   * afterwards.
   */
  private boolean firstFullScanInVM = false;

  /**
   * Three states: null means no request is pending, true means scan every root, and false means
   * scan only the root names in toScan.
   */
  protected Boolean toScanAll = null;

  protected Set<String> toScan = new HashSet<String>();

  /**
   * Time of the last run that found changes; scanForChanges compares it with its own start time.
   */
  private long lastChangesFoundAt;

  private AdminConsoleDirectoryService() {
    super("AdminConsoleRefreshMetaWorker");

    try {
      dirVersion = Version.parseVersion(System.getProperty("com.privavik.pulse.server.sync.dir.version",
          "2.0"));
    } catch (Exception ex) {
      dirVersion = new Version("2.0");
    }
    this.log = Logger.getLogger(getClass().getPackage().getName());
    this.dataDir = new File(System.getProperty(
        "com.privavik.pulse.server.delivery.data.dir"));
    this.syncFile = new File(dataDir, ADMIN_CONSOLE_DIR_SYNC_META);
  }

  public static AdminConsoleDirectoryService getInstance() {
    if (instance == null) {
      instance = new AdminConsoleDirectoryService();
    }
    return instance;
  }

  @Deprecated
  public void scanNow(String... resources) {
    scanForChanges(resources);
  }

  /**
   * Returns true only if a run found changes after this call began. For example, a call at t=1000
   * followed by a run that records changes at 1500 returns true.
   */
  public boolean scanForChanges(String... resources) {
    long lastChange = System.currentTimeMillis();
    synchronized (scanMutex) {
      // A full request empties the name set, since every root will be walked.
      if (resources == null || resources.length == 0) {
        toScanAll = true;
        toScan.clear();
      } else if (toScanAll == null || toScanAll != true) {
        toScanAll = false;
        toScan.addAll(Arrays.asList(resources));
      }
      // Cancelling first lets a job waiting out its 30-minute delay start at once.
      cancel();
      schedule();
      try {
        // wait releases scanMutex so run can enter it, and returns when run calls notifyAll.
        scanMutex.wait();
      } catch (InterruptedException ex) {
      }
    }
    return lastChangesFoundAt > lastChange ? true : false;
  }

  /**
   * Holds scanMutex for the whole scan, so new requests block until this one ends.
   */
  protected IStatus run(IProgressMonitor monitor) {
    synchronized (scanMutex) {

      if (firstFullScanInVM) {
        DeliveryLog
            .io()
            .log(
                Level.INFO,
                "Starting first full scan of directory structure in the virtual machine");
      }

      try {
        boolean hadChanges = false;
        DirectoryStructure structure = getStructure();
        // Only direct subfolders of the data directory that contain a sync.meta file count as
        // roots. If the folder cannot be listed, vcs is null, and the loop's failure is logged by
        // the catch below.
        File[] vcs = dataDir.listFiles(new FileFilter() {
          @Override
          public boolean accept(File pathname) {
            File meta = new File(pathname, "sync.meta");
            return meta.isFile();
          }
        });
        for (File rootDir : vcs) {
          Directory dir = structure.getDirectory(rootDir.getName());
          List<String> patterns = new ArrayList<String>();
          // Fills patterns from the same sync.meta that gives the policy.
          SyncPolicyType policy = detectPolicy(rootDir, patterns);
          // A root whose policy is NONE, or whose sync.meta cannot be read, is removed from the
          // index.
          if (policy == SyncPolicyType.NONE) {
            if (dir != null) {
              structure.removeDirectory(dir);
              hadChanges = true;
            }
            continue;
          }
          // A root the index does not know yet is always added and walked, even during a partial
          // scan.
          if (dir == null) {
            dir = new Directory();
            dir.setPolicy(policy);
            dir.setPath(rootDir.getName());
            structure.addDirectory(dir);
          } else if (toScanAll == null || toScanAll != true) {
            if (!toScan.contains(rootDir.getName())) {
              continue;
            }
          }

          DirectoryWalkerContext context = new DirectoryWalkerContext();
          context.directory = dir;
          SyncDifferenceHandler handler = new SyncDifferenceHandler(
              context);
          context.handler = handler;
          context.rootDirectory = dataDir;
          // Checksums are validated only during the first full scan, and only when
          // directory.scan.deep is "true".
          context.validateChecksums = firstFullScanInVM
              && "true".equals(System.getProperty("directory.scan.deep"));
          if (patterns != null)
            context.patterns = patterns;

          DirectoryWalker walker = createWalkerFor(context, dir.getPolicy());
          walker.walk(rootDir);
          if (handler.hadChanges) {
            hadChanges = true;
          }
        }
        // Indexed roots whose folder or sync.meta no longer exists are dropped from the index.
        for (Directory dir : new ArrayList<Directory>(structure.getDirectories())) {
          if (!new File(new File(dataDir, dir.getPath()), "sync.meta").isFile()) {
            structure.removeDirectory(dir);
            hadChanges = true;
          }
        }
        // A change anywhere makes the cached zip stale, so it is deleted before the new index is
        // written.
        if (hadChanges) {
          lastChangesFoundAt = System.currentTimeMillis();
          synchronized (ON_DISK_META_MUTEX) {
            if (getRetrieveFile().exists()) {
              // If the zip cannot be deleted, the index is not written and the job retries in 5
              // seconds. Returning here skips the clean-up after the catch: the pending names, the
              // 30-minute reschedule and notifyAll are left to the retry.
              if (!getRetrieveFile().delete()) {
                schedule(5000L);
                return Status.OK_STATUS;
              }
            }
            syncFile.getParentFile().mkdirs();
            DeliveryMarshaller.getInstance().marshalToFile(structure,
                syncFile);
            // On the first scan, DataFilesResetEvent is published when a sequence reset is needed,
            // and SyncEvent otherwise. Without changes, only the reset event can be sent.
            if (firstFullScanInVM) {
              if (SequenceControlHelper.getInstance().needsReset(true)) {
                EventsService.getInstance().publish(
                    new DataFilesResetEvent());
              } else {
                EventsService.getInstance()
                    .publish(new SyncEvent());
              }
            }
          }
        } else {
          if (firstFullScanInVM) {
            if (SequenceControlHelper.getInstance().needsReset(true)) {
              EventsService.getInstance().publish(
                  new DataFilesResetEvent());
            }
          }
        }
      } catch (Throwable e) {
        log.log(Level.INFO,
            "Unexpected error refreshing meta for admin console", e);
      }
      toScan.clear();
      toScanAll = null;
      // rescan in about 30 minutes, with up to 30 seconds of jitter
      schedule(1800000
          + (int) (Math.random() * 30000));
      if (firstFullScanInVM) {
        DeliveryLog
            .io()
            .log(
                Level.INFO,
                "Completed first full scan of directory structure in the virtual machine");
        firstFullScanInVM = false;
        // Runs only once the first scan has completed, whether or not it found changes.
        BuildAdminConsoleInstallerJob.startJob(false);
      }
      // Wakes every caller blocked in scanForChanges, including callers whose request came in
      // after this run started.
      scanMutex.notifyAll();
    }
    return Status.OK_STATUS;
  }

  /**
   * Hands back the cached zip. It is rebuilt under the lock only when missing, which happens after
   * run deleted it for changes.
   */
  public File getAdminConsoleZip() throws Exception {
    File outputFile = null;
    synchronized (ON_DISK_META_MUTEX) {
      outputFile = getRetrieveFile();
      if (!outputFile.exists()) {
        rebuildZip();
      }
    }
    return outputFile;
  }

  /**
   * Writes one entry for each indexed file, then the index itself as dir.sync.meta. When this is
   * called from getAdminConsoleZip the lock is held, so the empty-index scan below is skipped.
   */
  private void rebuildZip() throws Exception {
    File file = getRetrieveFile();
    file.getParentFile().mkdirs();
    ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(file));
    DirectoryStructure structure = getInstance().getStructure();
    // An empty index triggers a full scan before packing, unless this thread holds the index's
    // mutex: the scan's job reads the index under it, and waiting for the scan would never end.
    if (structure.getDirectories().isEmpty() && !Thread.holdsLock(ON_DISK_META_MUTEX)) {
      getInstance().scanForChanges();
      structure = getInstance().getStructure();
    }
    boolean complete = false;
    try {
      byte[] buf = new byte[35536];
      // One buffer is shared by every file copy.
      for (Directory dir : structure.getDirectories()) {
        for (VCFile vcFile : dir.getFiles()) {
          // NONE has the lowest ordinal, so no "#FORCE" suffix is ever added here.
          addVCFileToZip(zipOut, buf, vcFile, ClientSyncCompatibility.NONE);
        }
      }

      zipOut.putNextEntry(new ZipEntry(DIR_SYNC_META));
      DeliveryMarshaller.getInstance().marshalToOutputStream(
          structure, zipOut);
      zipOut.closeEntry();
      complete = true;
    } finally {
      try {
        zipOut.close();
      } finally {
        // complete is set only after the last entry, so any failure removes the partial zip, and
        // the next request rebuilds it instead of serving a truncated file.
        if (!complete) {
          file.delete();
        }
      }
    }
  }

  /**
   * Clients at UPDATE_3_V_1 or later get "#FORCE" added to the name of a force-overwrite file, for
   * example "a/b.xml#FORCE". The content comes from the file's server path under the data
   * directory.
   */
  public void addVCFileToZip(ZipOutputStream zipOut, byte[] buf, VCFile vcFile,
      ClientSyncCompatibility clientSyncCompatibility) throws FileNotFoundException, IOException {
    String virtualName = vcFile.getVirtualPath();
    if (clientSyncCompatibility.ordinal() >= ClientSyncCompatibility.UPDATE_3_V_1.ordinal()) {
      if (vcFile.isForceOverwrite())
        virtualName = virtualName + "#FORCE";
    }
    ZipEntry entry = new ZipEntry(virtualName);
    entry.setTime(vcFile.getLastModified());
    zipOut.putNextEntry(entry);
    File contentFile = new File(dataDir, vcFile.getServerPath());
    // A vc.meta is replaced by a vcroot.meta in its grandparent folder when one exists; for
    // example, x/1/vc.meta is sent as x/vcroot.meta. The entry time still comes from the indexed
    // file.
    if (contentFile.getName().equals("vc.meta") && contentFile.getParentFile() != null
        && contentFile.getParentFile().getParent() != null) {
      File probe = new File(contentFile.getParentFile().getParent(), "vcroot.meta");
      if (probe.exists()) {
        DeliveryLog.io().log(Level.WARNING, "Sending {0} in place of {1}", new Object[] { probe, contentFile });
        contentFile = probe;
      }
    }
    InputStream input = new FileInputStream(contentFile);
    try {
      StreamServices.copy(input, zipOut, buf);
    } finally {
      input.close();
    }
    zipOut.closeEntry();
  }

  /**
   * Clears unchangedData on every commit before marshalling the history to bytes.
   */
  public byte[] calculateHistory(File serverSideContainer) throws DeliverySerializationException {
    History history = readVersionedHistory(serverSideContainer);
    for (Commit commit : history.getVersions()) {
      commit.setUnchangedData(null);
    }
    return DeliveryMarshaller.getInstance().marshalToByteArray(history);
  }

  /**
   * The container is the model object's root path in the meta VC, resolved against the data
   * directory.
   */
  public History readVersionedHistory(VersionedModelObject modelObject)
      throws DeliverySerializationException {
    File serverSideContainer = new File(getDataDir(),
        modelObject.getContentProvider()
            .getRoot().getPathInMetaVC().toString());
    return readVersionedHistory(serverSideContainer);
  }

  /**
   * Reads a Commit from the vc.meta of each subfolder that DirectoryStructureServices accepts as a
   * version folder. The TreeSet sorts commits by their natural order and drops any that compare
   * equal.
   */
  public History readVersionedHistory(File vcMetaDir)
      throws DeliverySerializationException {
    File[] commitDirs = vcMetaDir.listFiles(new CVSNonMetaVCFileFilter());
    History history = new History();
    SortedSet<Commit> commits = new TreeSet<Commit>();
    for (File commitDir : commitDirs) {
      if (commitDir.isDirectory() && DirectoryStructureServices.isVersionDirectory(commitDir)) {
        File vcMeta = new File(commitDir, "vc.meta");
        if (vcMeta.exists()) {
          Commit commit = DeliveryMarshaller.getInstance()
              .unmarshalFromFile(Commit.class, vcMeta, false);
          commits.add(commit);
        }
      }
    }
    history.setVersions(commits);
    return history;
  }

  protected File getRetrieveFile() {
    return new File(dataDir, "work/sync/retrieve-response.zip");
  }

  public File getDataDir() {
    return dataDir;
  }

  /**
   * A READONLY root named exactly "artifacts" gets the artifacts walker, other READONLY roots get
   * the read-only walker, and VC roots get the versioned walker. run skips NONE roots before
   * calling this.
   */
  private DirectoryWalker createWalkerFor(DirectoryWalkerContext context,
      SyncPolicyType policy) {
    DirectoryWalker walker = null;
    switch (policy) {
    case READONLY:
      if (context.directory.getPath().equals("artifacts")) {
        walker = new ArtifactsDirectoryWalker(context);
      } else {
        walker = new ReadOnlyDirectoryWalker(context);
      }
      break;
    case VC:
      walker = new VersionedDirectoryWalker(context);
      break;
    default:
      throw new IllegalAccessError("Unexpected policy: " + policy);
    }
    return walker;
  }

  /**
   * Reads sync.meta as properties. admin.console.patterns is split on commas with no trimming, so
   * "a, b" gives "a" and " b". The policy is upper-cased before valueOf, so "vc" gives VC. A
   * missing or unknown policy, or an unreadable file, is logged and returns NONE, even after
   * patterns were added.
   */
  private SyncPolicyType detectPolicy(File rootDir, List<String> patterns) {
    File meta = new File(rootDir, "sync.meta");
    if (!meta.exists()) {
      return SyncPolicyType.NONE;
    }
    try {
      Properties props = new Properties();
      FileInputStream input = new FileInputStream(new File(rootDir,
          "sync.meta"));
      try {
        props.load(input);
      } finally {
        input.close();
      }
      String withs = props
          .getProperty("admin.console.patterns");
      if (withs != null) {
        patterns.addAll(Arrays.asList(withs.split(",")));
      }
      return SyncPolicyType.valueOf(props.getProperty(
          "admin.console.policy").toUpperCase());
    } catch (Exception ex) {
      log.log(Level.WARNING, "Could not read sync.meta for " + rootDir, ex);
    }
    return SyncPolicyType.NONE;
  }

  /**
   * Each call returns a freshly read object, and run writes it back when it found changes. A
   * missing or unreadable file, or a stored version below dirVersion, gives an empty 2.0 index.
   */
  public DirectoryStructure getStructure() throws Exception {
    DirectoryStructure structure = null;
    synchronized (ON_DISK_META_MUTEX) {
      structure = new DirectoryStructure();
      structure.setVersion("2.0");
      if (syncFile != null) {
        if (syncFile != null && syncFile.exists()) {
          try {
            structure = DeliveryMarshaller
                .getInstance().unmarshalFromFile(
                    DirectoryStructure.class, syncFile, false);
            Version structVersion = Version.parseVersion(structure
                .getVersion());
            // For example, with dirVersion 2.0 a stored "1.5" compares lower, so the stored index
            // is discarded.
            if (dirVersion.compareTo(structVersion) > 0) {
              structure = new DirectoryStructure();
              structure.setVersion("2.0");
            }
          } catch (Exception ex) {
            log.log(Level.WARNING,
                "Could not read index of files from disk, will recreate",
                ex);
          }
        }
      }
    }
    return structure;
  }

  /**
   * Sets up a full scan and runs it on a separate thread instead of going through the job queue.
   */
  public void scheduleFirstFullScan() {
    DeliveryLog.io().log(Level.INFO, "Scheduling scan of directory contents");
    synchronized (scanMutex) {
      firstFullScanInVM = true;
      toScanAll = true;
      toScan.clear();
      new FirstScanThread().start();
    }
  }

  /**
   * A daemon thread, so it does not keep the VM alive. It calls run directly after a 5-second
   * pause, and run then schedules the regular job.
   */
  private class FirstScanThread extends Thread {
    public FirstScanThread() {
      super("first-scan");
      setDaemon(true);
    }

    @Override
    public void run() {
      try {
        Thread.sleep(5000L);
      } catch (Exception wakingUp) {
      }
      AdminConsoleDirectoryService.this.run(new NullProgressMonitor());
    }
  }

  /**
   * Applies the walker's findings to the directory being walked and flags whether anything
   * changed.
   */
  private final class SyncDifferenceHandler implements DifferenceHandler {

    public boolean hadChanges;

    private DirectoryWalkerContext context;

    public SyncDifferenceHandler(DirectoryWalkerContext context) {
      this.context = context;
    }

    /**
     * Files that do not match the root's patterns are not indexed. The stored server path is
     * relative to the data directory.
     */
    @Override
    public void foundNew(String fileName, File workingFile, boolean forceOverwrite) throws Exception {
      if (!matchesPattern(fileName)) {
        return;
      }
      hadChanges = true;
      VCFile vcFile = new VCFile();
      vcFile.setCheckSum(BinarySignatureService.calculateBinarySignature(workingFile));
      vcFile.setDeleted(false);
      vcFile.setFileName(workingFile.getName());
      vcFile.setLastModified(workingFile.lastModified());
      vcFile.setLength(workingFile.length());
      vcFile.setVirtualPath(fileName);
      vcFile.setActualServerPath(context.makeRelative(workingFile));
      vcFile.setForceOverwrite(forceOverwrite);
      context.directory.addFile(vcFile);
    }

    @Override
    public void foundRemoval(String fileName, VCFile obj, boolean forceOverwrite) {
      hadChanges = true;
      obj.setForceOverwrite(true);
      context.directory.getFiles().remove(obj);
    }

    @Override
    public void foundChange(String fileName, VCFile obj, File workingFile, boolean forceOverwrite) throws Exception {
      // A file that no longer matches the patterns is treated as removed.
      if (!matchesPattern(fileName)) {
        foundRemoval(fileName, obj, forceOverwrite);
        return;
      }
      hadChanges = true;
      obj.setCheckSum(BinarySignatureService.calculateBinarySignature(workingFile));
      obj.setLastModified(workingFile.lastModified());
      obj.setLength(workingFile.length());
      obj.setActualServerPath(context.makeRelative(workingFile));
      obj.setForceOverwrite(forceOverwrite);
    }

    /**
     * Checks the patterns in order. A satisfied negated pattern "!(p)" rejects the file at once,
     * and any satisfied plain pattern accepts it. An empty pattern list matches nothing, so no new
     * files are indexed for that root.
     */
    private boolean matchesPattern(String fileName) {
      IPath testPattern = new Path(fileName);
      boolean matches = false;
      for (String pattern : context.patterns) {
        boolean not = false;
        if (pattern.startsWith("!(") && pattern.endsWith(")")) {
          not = true;
          pattern = pattern.substring(2, pattern.length() - 1);
        }
        boolean patternSatisfied = false;
        // A "*sub*" pattern is satisfied when the name contains sub, or when sub contains the last
        // segment of a path with more than two segments. It is also satisfied by any path with
        // fewer than three segments, so "*foo*" accepts "a/b".
        if (pattern.length() > 1 && pattern.startsWith("*") && pattern.endsWith("*")) {
          String sub = pattern.substring(1, pattern.length() - 1);
          if (testPattern.segmentCount() > 2 && testPattern.lastSegment() != null) {
            if (sub.contains(testPattern.lastSegment())) {
              patternSatisfied = true;
            }
          }
          if (fileName.contains(sub)) {
            patternSatisfied = true;
          }
          if (testPattern.segmentCount() < 3) {
            patternSatisfied = true;
          }
        } else if (pattern.length() == 1 && pattern.endsWith("*")) {
          // match all
          patternSatisfied = true;
        } else if (pattern.length() > 1 && pattern.endsWith("*")) {
          // Drops the last two characters, so "abc*" tests whether the name contains "ab".
          String sub = pattern.substring(0, pattern.length() - 2);
          if (fileName.contains(sub)) {
            patternSatisfied = true;
          }
        } else if (testPattern.segmentCount() == 0 || testPattern.lastSegment().equals(pattern)) {
          patternSatisfied = true;
        }
        if (not && patternSatisfied) {
          return false;
        }
        if (patternSatisfied)
          matches = true;
      }
      return matches;
    }
  }

}
