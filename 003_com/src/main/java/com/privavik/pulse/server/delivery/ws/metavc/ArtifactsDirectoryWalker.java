/*
 * Walks the artifacts root depth-first and collects each regular file under its path relative to
 * the data directory. It then calls detectChanges with that map and the files from
 * getAllFilesAt(null). Files under artifacts/promoted-packages/<guid>/ are skipped when
 * metavc/packages/<guid>/delete.flag exists in the model data directory. That check is cached per
 * guid for the length of one walk. Files inside CVS folders, and .cvsignore, .gitignore and
 * .DS_Store files, are left out.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ArtifactsDirectoryWalker extends DirectoryWalker {

  private static final String ARTIFACTS_PROMOTED_PACKAGES = "artifacts/promoted-packages/";

  public ArtifactsDirectoryWalker(DirectoryWalkerContext context) {
    super(context);
  }

  public void walk(File rootDir) throws Exception {
    final Map<String, Boolean> packageGuids = new HashMap<String, Boolean>();
    final Map<String, File> actualMeta = new HashMap<String, File>();
    PlatformServices.getInstance().depthFirstVisit(rootDir,
        new IPlatformServices.FileVisitor() {
          @Override
          public void handle(File file, IProgressMonitor monitor) throws InterruptedException {
            String name = file.getName();
            String path = context.makeRelative(file);
            if (path.startsWith(ARTIFACTS_PROMOTED_PACKAGES)) {
              // For example, "artifacts/promoted-packages/abc/x.zip" gives the guid "abc". With no
              // further slash, the whole remainder is the guid.
              String guid = path.substring(ARTIFACTS_PROMOTED_PACKAGES.length());
              int nextSlash = guid.indexOf('/');
              if (nextSlash > 0) {
                guid = guid.substring(0, nextSlash);
              }
              Boolean b = packageGuids.get(guid);
              if (b == null) {
                b = !new File(ModelTransaction.getDataDirectory(), "metavc/packages/" + guid
                    + "/delete.flag").exists();
                packageGuids.put(guid, b);
              }
              if (!b) {
                return;
              }
            }
            if (file.isFile() && !file.getParentFile().getName().equals("CVS")
                && !name.equals(".cvsignore") && !name.equals(".gitignore") && !name.equals(".DS_Store")) {
              actualMeta.put(path, file);
            }
          }
        }, new NullProgressMonitor());
    detectChanges(actualMeta, getAllFilesAt(null), false);
  }

}
