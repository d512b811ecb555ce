/*
 * Builds a list of IntelliJ updater actions that turn one staged plugin layout into another,
 * stores that list in a binary stream, and replays it against an installation directory. The first
 * constructor stages every matching plugin archive plus the runtime file in a temporary directory
 * and records a delete action for each digested file. It then restages only the additions, records
 * a create action for each, and adds an update of bin/idea.properties with appended update URLs
 * and per-package paths. The second constructor rebuilds the list from the format produced by
 * write. The action list is the shared state: validate, apply and revert walk it in order, and
 * apply backs up files before changing them and reverts in reverse order on failure.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.patch;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.JetBrainsTarget;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;
import com.intellij.updater.CreateAction;
import com.intellij.updater.DeleteAction;
import com.intellij.updater.DeleteZipAction;
import com.intellij.updater.Digester;
import com.intellij.updater.OperationCancelledException;
import com.intellij.updater.PatchAction;
import com.intellij.updater.UpdateAction;
import com.intellij.updater.UpdateZipAction;
import com.intellij.updater.UpdaterUI;
import com.intellij.updater.Utils;
import com.intellij.updater.ValidationResult;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Creates or applies a patch made of updater actions.
 *
 */
@SuppressWarnings("all")
public class SDCJetBrainsPatch {
  /**
   * Ordered actions used by write, validate and apply; built by calculateActions or replaced as a
   * whole by read.
   */
  private List<PatchAction> myActions = new ArrayList<PatchAction>();

  /**
   * Type codes written before each action by write and matched by read; changing a value breaks
   * streams written with the old one.
   */
  private static final int CREATE_ACTION_KEY = 1;
  private static final int UPDATE_ACTION_KEY = 2;
  private static final int UPDATE_ZIP_ACTION_KEY = 3;
  private static final int DELETE_ACTION_KEY = 4;
  private static final int DELETE_ZIP_ACTION_KEY = 5;

  /**
   * Upper-case hex digits, indexed by a nibble value 0 to 15 in toHex.
   */
  private static final char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',  'C', 'D', 'E', 'F' };

  /**
   * Wipes and recreates tempDir before staging, so leftovers from an earlier run are not digested
   * into the delete actions; any exception from staging, digesting or copying propagates out of
   * the constructor.
   */
  public SDCJetBrainsPatch(JetBrainsTarget target,
                           DeliveryPackage dp,
                           Set<JetBrainsSoftwarePatchOperation> operations,
                           File runtimeFile,
                           SoftwarePack pack,
                           File tempDir,
                           File ideaHome,
                           String updateUrl,
                           String patchesUrl) throws Exception {
    if (tempDir.exists()) {
      PlatformServices.getInstance().deleteAll(tempDir, new NullProgressMonitor());
    }
    tempDir.mkdirs();
    calculateActions(target, dp, operations, runtimeFile, pack, tempDir, ideaHome, updateUrl, patchesUrl);
  }

  /**
   * Reads the whole action list at construction; the stream is not closed here.
   */
  public SDCJetBrainsPatch(InputStream in) throws IOException {
    read(in);
  }

  /**
   * Two staging passes share tempDir: the first collects matching plugins of every kind to derive
   * deletes, the second only ADDITION operations to derive creates. Both passes add runtimeFile
   * under the key "sdc-runtime", so it is part of both sets.
   */
  private void calculateActions(JetBrainsTarget target, DeliveryPackage dp, Set<JetBrainsSoftwarePatchOperation> operations, File runtimeFile,
      SoftwarePack pack, File tempDir, File ideaHome, String updateUrl, String patchesUrl) throws IOException, OperationCancelledException, InterruptedException,
      DeliverySerializationException {
    ///////////Create temp dir for the old version////////////////
    SDCIntellijUpdaterUI ui = new SDCIntellijUpdaterUI();
    // A null kind filter lets every operation count, so the old layout covers all kinds.
    Map<String, File> dir1Plugins = getPopularPluginFiles(pack, operations, null);
    dir1Plugins.putAll(getLibraryPluginFiles(operations, null));
    dir1Plugins.put("sdc-runtime", runtimeFile);
    File plugins1 = new File (tempDir, "plugins");
    plugins1.mkdirs();
    // Jar files are copied unchanged into plugins, and any other archive is extracted there.
    for (String version : dir1Plugins.keySet()) {
      File sourceFile = dir1Plugins.get(version);
      if (sourceFile.getName().endsWith(".jar")) {
        File targetFile = new File (plugins1, sourceFile.getName());
        InputStream in = new FileInputStream(sourceFile);
        try {
          OutputStream out = new FileOutputStream(targetFile);
          try {
            StreamServices.copy(in, out);
          } finally {
            out.close();
          }
        } finally {
          in.close();
        }
      } else {
        unzipArchive(plugins1, sourceFile);
      }
    }
    
    Map<String, Long> dir1Files = new HashMap<String, Long>();
    for (String version : dir1Plugins.keySet()) {
      File sourceFile = dir1Plugins.get(version);
      if (sourceFile.getName().endsWith(".jar")) {
        // Jar paths are keyed as plugins/<name> with the digest of the source file, which matches
        // the copy just written.
        dir1Files.put("plugins/" + sourceFile.getName(), Digester.digestFile(sourceFile));
      }
    }
    // Digests of the whole staged tree are merged on top, so they overwrite any equal key set by
    // the jar loop; the UI passed in never cancels.
    dir1Files.putAll(Digester.digestFiles(tempDir, new ArrayList<>(), ui));
    List<PatchAction> result = new ArrayList<PatchAction>();
    ///////////////Delete actions////////////////////
    for (Map.Entry<String, Long> dir1Entry : dir1Files.entrySet()) {
      // Every file of the old layout gets a required delete action carrying its digest.
      DeleteAction da = new DeleteAction(dir1Entry.getKey(), dir1Entry.getValue());
      da.setRequired(true);
      result.add(da);
    }
    
    ///////////Create temp dir for the new version////////////////
    if (tempDir.exists()) {
      PlatformServices.getInstance().deleteAll(tempDir, new NullProgressMonitor());
    }
    tempDir.mkdirs();
    File binDir = new File (tempDir, "bin");
    binDir.mkdirs();
    plugins1.mkdirs();
    dir1Plugins.clear();
    dir1Files.clear();
    
    //////////////Create actions////////////////////
    Map<String, File> dir2Plugins = getPopularPluginFiles(pack, operations, JetBrainsPatchSoftwareOperationKind.ADDITION);
    dir2Plugins.putAll(getLibraryPluginFiles(operations, JetBrainsPatchSoftwareOperationKind.ADDITION));
    dir2Plugins.put("sdc-runtime", runtimeFile);
    for (String version : dir2Plugins.keySet()) {
      File sourceFile = dir2Plugins.get(version);
      if (sourceFile.getName().endsWith(".jar")) {
        File targetFile = new File (plugins1, sourceFile.getName());
        InputStream in = new FileInputStream(sourceFile);
        try {
          OutputStream out = new FileOutputStream(targetFile);
          try {
            StreamServices.copy(in, out);
          } finally {
            out.close();
          }
        } finally {
          in.close();
        }
      } else {
        unzipArchive(plugins1, sourceFile);
      }
    }
    
    // Each non-jar archive merges a digest of the whole staged tree, which already holds every
    // extracted archive; when every source is a jar, only the jar keys are recorded.
    Map<String, Long> dir2Files = new HashMap<String, Long>();
    for (String version : dir2Plugins.keySet()) {
      File sourceFile = dir2Plugins.get(version);
      if (sourceFile.getName().endsWith(".jar")) {
        dir2Files.put("plugins/" + sourceFile.getName(), Digester.digestFile(sourceFile));
      } else {
        dir2Files.putAll(Digester.digestFiles(tempDir, new ArrayList<>(), ui));
      }
    }
    
    for (Map.Entry<String, Long> dir2Entry : dir2Files.entrySet()) {
      // Each new file gets a required create action keyed only by its relative path.
      CreateAction ca = new CreateAction(dir2Entry.getKey());
      ca.setRequired(true);
      result.add(ca);
    }

    // idea.properties is copied from the IDE home into the staged bin directory after the create
    // digests were taken, so it is not among the created files and is covered by the update action
    // below.
    File ideaProperties1 = new File (ideaHome, "bin/idea.properties");
    File ideaProperties2 = new File (binDir, "idea.properties");
    InputStream in = new FileInputStream(ideaProperties1);
    try {
      OutputStream out = new FileOutputStream(ideaProperties2);
      try {
        StreamServices.copy(in, out);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    try {
      // The FileWriter opens in append mode, so the new keys follow the copied content; an
      // IOException while appending is swallowed, and the update action is still added for
      // whatever the copy then holds.
      PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(ideaProperties2, true)));
      writer.println(MessageFormat.format("{0}={1}", "idea.updates.url", saveConvert(updateUrl, false, false)));
      writer.println(MessageFormat.format("{0}={1}", "idea.patches.url", saveConvert(patchesUrl, false, false)));
      // On MAC all three paths point to the same folder under
      // ~/Library/Preferences/ideaSDC/<package id>; on other targets config, system and plugins
      // get separate subfolders under ${user.home}/.ideaSDC/<package id>.
      if (JetBrainsTarget.MAC.equals(target)) {
        writer.println("idea.config.path=" + saveConvert("~/Library/Preferences/ideaSDC/" + dp.getId() , false, false));
        writer.println("idea.system.path=" + saveConvert("~/Library/Preferences/ideaSDC/" + dp.getId() , false, false));
        writer.println("idea.plugins.path=" + saveConvert("~/Library/Preferences/ideaSDC/" + dp.getId() , false, false));
      } else {
        writer.println("idea.config.path=" + saveConvert("${user.home}/.ideaSDC/" + dp.getId() + "/config" , false, false));
        writer.println("idea.system.path=" + saveConvert("${user.home}/.ideaSDC/" + dp.getId() + "/system" , false, false));
        writer.println("idea.plugins.path=" + saveConvert("${user.home}/.ideaSDC/" + dp.getId() + "/plugins" , false, false));
      }
      writer.close();
    } catch (IOException e) {
      // ignore
    }
    // The update action carries the digest of the modified staged copy, not of the IDE's original
    // file.
    result.add(new UpdateAction("bin/idea.properties", Digester.digestFile(ideaProperties2)));
    
    // Actions keep the order deletes, creates, then the properties update; only the action for
    // bin/idea.properties is flagged critical, in addition to required.
    for (PatchAction action : result) {
      myActions.add(action);
      if ("bin/idea.properties".equals(action.getPath())) {
        action.setCritical(true);
        action.setRequired(true); 
      }
    }
    
  }


  // Escapes a value for writing into a properties file
 private String saveConvert(String theString,
      boolean escapeSpace, 
      boolean escapeUnicode) {
      // Applies the same escaping as java.util.Properties uses when storing a value, so the
      // appended lines read back as the given strings.
      int len = theString.length();
      // Doubling overflows int for very long input, so a negative size is clamped to
      // Integer.MAX_VALUE; the buffer still grows past this initial capacity as needed.
      int bufLen = len * 2;
      if (bufLen < 0) {
          bufLen = Integer.MAX_VALUE;
      }
      StringBuffer outBuffer = new StringBuffer(bufLen); 
  
      for(int x=0; x<len; x++) {
          char aChar = theString.charAt(x);
          // Handle common case first, selecting largest block that
          // avoids the specials below
          if ((aChar > 61) && (aChar < 127)) {
              if (aChar == '\\') {
                  outBuffer.append('\\'); outBuffer.append('\\');
                  continue;
              }
            outBuffer.append(aChar);
            continue;
          }
        switch(aChar) {
            case ' ':
                // A leading space is always escaped because a properties reader skips leading
                // whitespace in a value; later spaces only when escapeSpace is true, so " a b"
                // becomes "\ a b".
                if (x == 0 || escapeSpace) 
                    outBuffer.append('\\');
                outBuffer.append(' ');
                break;
            case '\t':outBuffer.append('\\'); outBuffer.append('t');
                      break;
            case '\n':outBuffer.append('\\'); outBuffer.append('n');
                      break;
            case '\r':outBuffer.append('\\'); outBuffer.append('r');
                      break;
            case '\f':outBuffer.append('\\'); outBuffer.append('f');
                      break;
            // These characters act as key/value separators or comment markers in properties
            // syntax, so they are prefixed with a backslash.
            case '=': // Fall through
            case ':': // Fall through
            case '#': // Fall through
            case '!':
                outBuffer.append('\\'); outBuffer.append(aChar);
                break;
            default:
                if (((aChar < 0x0020) || (aChar > 0x007e)) & escapeUnicode ) {
                    outBuffer.append('\\');
                    outBuffer.append('u');
                    outBuffer.append(toHex((aChar >> 12) & 0xF));
                    outBuffer.append(toHex((aChar >>  8) & 0xF));
                    outBuffer.append(toHex((aChar >>  4) & 0xF));
                    outBuffer.append(toHex( aChar        & 0xF));
                } else {
                    outBuffer.append(aChar);
                }
          }
      }
      return outBuffer.toString();
  }

  /**
   * Masks again, so any int maps into the 16-entry table.
   */
  private static char toHex(int nibble) {
        return hexDigit[(nibble & 0xF)];
  }

//====================================================

  public List<PatchAction> getActions() {
    // Returns the live list, so changes made by the caller affect later write, validate and apply
    // calls.
    return myActions;
  }


  /**
   * Writes the action count, then for each action its type code followed by the action's own
   * serialized form. Matching is on the exact class, so a subclass of any listed action raises
   * RuntimeException. The stream is flushed but left open for the caller.
   */
  public void write(OutputStream out) throws IOException {
    DataOutputStream dos = new DataOutputStream(out);
    try {
      dos.writeInt(myActions.size());
      for (PatchAction action : myActions) {
        int code = 0;
        Class<? extends PatchAction> actionClass = action.getClass();
        if (actionClass == CreateAction.class) code = CREATE_ACTION_KEY;
        else if (actionClass == UpdateAction.class) code = UPDATE_ACTION_KEY;
        else if (actionClass == UpdateZipAction.class) code = UPDATE_ZIP_ACTION_KEY;
        else if (actionClass == DeleteZipAction.class) code = DELETE_ZIP_ACTION_KEY;
        else if (actionClass == DeleteAction.class) code = DELETE_ACTION_KEY;
        else throw new RuntimeException("Unknown action " + action);

        dos.writeInt(code);
        action.write(dos);
      }
    }
    finally {
      dos.flush();
    }
  }

  private Map<String, File> getPopularPluginFiles(SoftwarePack pack, Set<JetBrainsSoftwarePatchOperation> operations,
      final JetBrainsPatchSoftwareOperationKind filterOp) throws InterruptedException {
    final HashMap<String, File> result = new HashMap<String, File>();
    if (pack != null) {
      for (SoftwarePackVersion version : pack.getVersions()) {
        File contentDir = version.getContentProvider().getFileFor("popular-plugins");
        if (contentDir == null) {
        	DeliveryLog.io().log(Level.SEVERE, "Intellij Popular software version is not ready to do patches ["  + version.getVersion() + "]");
            continue;
        }

        PlatformServices.getInstance().depthFirstVisit(contentDir, new IPlatformServices.FileVisitor() {
          public void handle(File path, IProgressMonitor monitor) throws InterruptedException {
        	  // Only .zip and .jar files count; the parent is treated as the version directory and
        	  // the grandparent as the hash directory.
        	  if (path.getName().endsWith(".zip") || path.getName().endsWith(".jar")) {
                if (isInteresting(path.getParentFile())) {
                  result.put(path.getParentFile().getParentFile().getName(), path);
                }
              }
          }

          // Matches when some non third-party operation that passes the kind filter has a software
          // id whose UTF-8 hex MD5 equals the grandparent name and a version whose string equals
          // the parent name.
          private boolean isInteresting(File file) {
            File kindDirectory = file.getParentFile();
            for (JetBrainsSoftwarePatchOperation patchOperation : operations) {
              if (filterOp != null && !filterOp.equals(patchOperation.getKind())) {
                continue;
              }
              if (!patchOperation.isThirdPartySoftware()) {
                try {
                  if (kindDirectory.getName().equals(BinarySignatureService
                      .calculateHexedMD5(patchOperation.getExposedSoftware().getSoftwareId().getBytes("UTF-8")))) {
                    if (file.getName().equals(patchOperation.getVersion().toString())) {
                      return true;
                    }
                  }
                } catch (UnsupportedEncodingException e) {
                	DeliveryLog.io().log(Level.SEVERE, "Error while calculating md5 for plugin "
                      + patchOperation.getExposedSoftware().getSoftwareId(), e);
                }
              }
            }
            return false;
          }
        }, new NullProgressMonitor());

      }
    }
    return result;
  }

  /**
   * For each third-party operation, walks <data dir>/third-party/<library id>/<version>/software
   * and keeps archives whose directories match a plugin, keyed like the popular plugins. A missing
   * software directory is logged and skipped.
   */
  private Map<? extends String, ? extends File> getLibraryPluginFiles(Set<JetBrainsSoftwarePatchOperation> operations,
      final JetBrainsPatchSoftwareOperationKind kind) throws InterruptedException {
    final HashMap<String,File> result = new HashMap<String, File>();
    for (final JetBrainsSoftwarePatchOperation op : operations) {
      if (op.isThirdPartySoftware()){
        File dataDir = ModelTransaction.getDataDirectory();
        File baseDir = new File(dataDir, "third-party");
        ThirdPartyLibrarySoftware tpl = op.getThirdPartySoftware();
        File thirdPartyInstallationDir = new File(baseDir, tpl.getId());
        File contentDir = new File(thirdPartyInstallationDir, op.getVersion() + "/software");
        if (!contentDir.isDirectory()) { 
        	DeliveryLog.io().log(Level.SEVERE, "Intellij thied party software version is not ready to do patches ["  + op.getVersion() + "]");
            continue;
        }
        
        PlatformServices.getInstance().depthFirstVisit(contentDir, new IPlatformServices.FileVisitor() {
          public void handle(File path, IProgressMonitor monitor) throws InterruptedException {
        	if (path.getName().endsWith(".zip") || path.getName().endsWith(".jar")) {
              if (isInteresting(path.getParentFile())) {
                result.put(path.getParentFile().getParentFile().getName(), path);
              }
            }
          }

          // Any third-party operation that passes the kind filter and has a PluginNode can match:
          // the grandparent name must equal the hex MD5 of its UTF-8 plugin id string and the
          // parent name its version string.
          private boolean isInteresting(File file) {
            File kindDirectory = file.getParentFile();
            for (JetBrainsSoftwarePatchOperation patchOperation : operations) {
              if (kind != null && !kind.equals(patchOperation.getKind())) {
                continue;
              }
              if (patchOperation.isThirdPartySoftware()) {
                PluginNode pluginNode = patchOperation.getPluginNode();
                if (pluginNode != null){
                  try {
                    if (kindDirectory.getName().equals(BinarySignatureService
                        .calculateHexedMD5(pluginNode.getPluginId().getIdString().getBytes("UTF-8")))) {
                      if (file.getName().equals(patchOperation.getVersion().toString())) {
                        return true;
                      }
                    }
                  } catch (UnsupportedEncodingException e) {
                	  DeliveryLog.io().log(Level.SEVERE, "Error while calculating md5 for plugin "
                        + pluginNode.getPluginId().getIdString(), e);
                  }
                }
              }
            }
            return false;
          }
        }, new NullProgressMonitor());
      }
    }
    return result;
  }

  /**
   * Extracts each entry under targetDir, comparing canonical paths so an entry such as ../x that
   * resolves outside targetDir raises IOException before anything is written for it.
   */
  private void unzipArchive(File targetDir, File archive) throws FileNotFoundException, IOException {
    ZipInputStream zin = new ZipInputStream(new FileInputStream(archive));
    try {
      String basePath = targetDir.getCanonicalPath();
      // The trailing separator stops a sibling such as /tmp/plugins2 from passing a prefix test
      // against /tmp/plugins.
      String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      ZipEntry entry;
      while((entry = zin.getNextEntry()) != null) {
        File targetFile = new File(targetDir, entry.getName());
        String targetPath = targetFile.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
          throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
        }
        if (entry.isDirectory()) {
          targetFile.mkdirs();
        } else {
          // Parent folders are created because a file entry may come before, or without, an entry
          // for its directory.
          targetFile.getParentFile().mkdirs();
          OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
          try {
            // ZipInputStream returns only the current entry's bytes, so the copy ends at that
            // entry's end.
            StreamServices.copy(zin, out);
          } finally {
            out.close();
          }
          // Keeps the entry's stored time on the extracted file.
          targetFile.setLastModified(entry.getTime());
        }
      }
    } finally {
        zin.close();
    }
  }


  /**
   * Reads the count produced by write, then one type code and one action per item; an unknown code
   * raises RuntimeException, and a count of zero or less reads nothing.
   */
  private void read(InputStream in) throws IOException {
    List<PatchAction> actions = new ArrayList<PatchAction>();

    DataInputStream dis = new DataInputStream(in);
    int numberOfActions = dis.readInt();

    while (numberOfActions-- > 0) {
      int code = dis.readInt();
      PatchAction action;

      switch (code) {
        case CREATE_ACTION_KEY:	 action = new CreateAction(dis); break;
        case UPDATE_ACTION_KEY:	 action = new UpdateAction(dis); break;
        case UPDATE_ZIP_ACTION_KEY:	 action = new UpdateZipAction(dis); break;
        case DELETE_ACTION_KEY:	 action = new DeleteAction(dis); break;
        case DELETE_ZIP_ACTION_KEY:	 action = new DeleteZipAction(dis); break;
        default: throw new RuntimeException("Unknown action type " + code);
      }

      actions.add(action);
    }

    // The field is replaced only after every action was read, so a failure partway leaves the
    // previous list in place.
    myActions = actions;
  }


  /**
   * Runs each action's validate against toDir in list order and returns only the non-null results;
   * an empty list means no action reported a problem.
   */
  public List<ValidationResult> validate(final File toDir) throws IOException, OperationCancelledException {
    final Set<String> files = Utils.collectRelativePaths(toDir);
    final List<ValidationResult> result = new ArrayList<ValidationResult>();

    forEach(myActions, "Validating installation...", true, new ActionsProcessor() {
      public void forEach(PatchAction action) throws IOException {
        ValidationResult r = action.validate(toDir);
        if (r != null) result.add(r);
        files.remove(action.getPath());
      }
    });

   return result;
  }

  /**
   * Only actions whose shouldApply accepts toDir and the given options are used, and all of them
   * are backed up before the first one is applied.
   */
  public ApplicationResult apply(final ZipFile patchFile,
                                 final File toDir,
                                 final File backupDir,
                                 Map<String, ValidationResult.Option> options) throws IOException, OperationCancelledException {
    List<PatchAction> toConsider = new ArrayList<PatchAction>();
    for (PatchAction each : myActions) {
      if (each.shouldApply(toDir, options)) {
        toConsider.add(each);
      }
    }

    forEach(toConsider, "Backing up files...", true, new ActionsProcessor() {
      public void forEach(PatchAction action) throws IOException {
        action.backup(toDir, backupDir);
      }
    });

    final List<PatchAction> appliedActions = new ArrayList<PatchAction>();
    boolean success = true;
    boolean cancelled = false;
    try {
      forEach(toConsider, "Applying patch...", true, new ActionsProcessor() {
        public void forEach(PatchAction action) throws IOException {
          appliedActions.add(action); // add action early to save it for revert if failed
          action.apply(patchFile, toDir);
        }
      });

    }
    catch (OperationCancelledException e) {
      // Cancellation and any other failure both revert; only cancellation is rethrown, while
      // another failure returns a result with an empty list, so applied is false.
      success = false;
      cancelled = true;
    }
    catch (Throwable e) {
      success = false;
    }

    if (!success) {
      // revert reverses appliedActions in place, then the list is cleared.
      revert(appliedActions, backupDir, toDir);
      appliedActions.clear();
      if (cancelled) throw new OperationCancelledException();
    }

    // Reached on success and on a non-cancel failure, so the directory timestamp changes in both
    // cases.
    toDir.setLastModified(System.currentTimeMillis());
    return new ApplicationResult(appliedActions);
  }

  /**
   * Reverses the caller's list in place so the last applied action is undone first; each action
   * restores its file from backupDir.
   */
  public void revert(final List<PatchAction> actions, final File backupDir, final File toDir) throws OperationCancelledException, IOException {
    Collections.reverse(actions);
    forEach(actions, "Reverting...", false, new ActionsProcessor() {
      public void forEach(PatchAction action) throws IOException {
        action.revert(toDir, backupDir);
      }
    });
  }

  /**
   * Runs the processor on each action by index; the first exception stops the loop and propagates
   * to the caller.
   */
  private static void forEach(List<PatchAction> actions,
                              String progressTitle,
                              boolean validate,
                              ActionsProcessor run) throws OperationCancelledException, IOException {
    for (int i = 0; i < actions.size(); i++) {
      run.forEach(actions.get(i));
    }
  }

  /**
   * Per-action callback used by validate, apply and revert.
   */
  public interface ActionsProcessor {
    void forEach(PatchAction action) throws IOException;
  }

  public static class ApplicationResult {
    final boolean applied;
    final List<PatchAction> appliedActions;

    public ApplicationResult(List<PatchAction> appliedActions) {
      // applied is true exactly when at least one action is listed, so after a reverted failure it
      // is false.
      this.applied = !appliedActions.isEmpty();
      this.appliedActions = appliedActions;
    }
  }

  /**
   * Passive UpdaterUI handed to Digester during staging: every progress callback does nothing,
   * checkCancelled never throws, and askUser answers with an empty option map.
   */
  private static class SDCIntellijUpdaterUI implements UpdaterUI
  {
    private String myStatus;

    public void startProcess(String title) {
    }

    public void setProgress(int percentage) {
    }

    public void setProgressIndeterminate() {
    }

    public void setStatus(String status) {
    }

    public void showError(Throwable e) {
    }

    public void checkCancelled() throws OperationCancelledException {
    }

    public Map<String, ValidationResult.Option> askUser(List<ValidationResult> validationResults) {
      return Collections.emptyMap();
    }

    public String toString() {
      return "Status: '" + myStatus + '\'';
    }
  }
}
