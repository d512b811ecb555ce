/*
 * Reads a popular-pack p2 update site that is already on disk and turns it into a plugin/product
 * graph. doWork loads the site's metadata repository and finds the IUs that satisfy a
 * jetbrains.popular.plugin requirement and carry a filter matching a Linux/GTK/x86 context. It
 * unzips each one's companion meta artifact into workDirectory/<footprint.id>/<version>. Each pack
 * is then walked: every component becomes a product node, and each exposed software of the popular
 * pack that has a node.xml in that scratch layout becomes a plugin node linked to the product. The
 * collected products and nodes feed a JetbrainsPopularSoftwareGraphTool, read through getGraphTool
 * once doWork has run, and the scratch directory is deleted in doWork's finally block.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class JetbrainsPopularPackReadFromDiskWorker {

  /**
   * Each constant bundles an os, windowing system and architecture triple for contextIU; the
   * constructor takes (os, ws, arch) while contextIU takes (ws, os, arch), so pass the getters by
   * name.
   */
  private static enum ReadFromDiskTargets {
    WIN32("win32", "win32", "x86"), LINUX("linux", "gtk", "x86"), //$NON-NLS-3$
    MACOSX("macosx", "cocoa", "x86_64");//$NON-NLS-3$//$NON-NLS-2$

    private String os;

    private String ws;

    private String arch;

    private ReadFromDiskTargets(String os, String ws, String arch) {
      this.os = os;
      this.ws = ws;
      this.arch = arch;
    }

    public String getOs() {
      return os;
    }

    public String getWs() {
      return ws;
    }

    public String getArch() {
      return arch;
    }

  }

  private Collection<SoftwarePackVersion> packs;

  /**
   * Scratch area for the unzipped plugin meta; it is created if absent and deleted with its
   * contents in doWork's finally block, so nothing read from it survives the call.
   */
  private File workDirectory;

  private SoftwarePackVersion popularPack;

  /**
   * Plugin nodes kept in natural sort order so processPack can find an existing node with
   * Collections.binarySearch; adding without re-sorting would break that lookup.
   */
  private List<JetbrainsPopularPackNode> nodes;

  /**
   * Product nodes, one per pack component; being a HashSet, equal nodes collapse into one.
   */
  private Set<JetbrainsPopularPackNode> products;

  /**
   * Stays null unless doWork reaches the graph step, which needs an OK status from reading the
   * update site.
   */
  private JetbrainsPopularSoftwareGraphTool graphTool;

  private File popularPackUpdateSiteDir;

  public JetbrainsPopularPackReadFromDiskWorker(Collection<SoftwarePackVersion> packs,
      SoftwarePackVersion popularPack, File popularPackUpdateSiteDir, File workDirectory) {
    this.packs = packs;
    this.popularPack = popularPack;
    this.popularPackUpdateSiteDir = popularPackUpdateSiteDir;
    this.workDirectory = workDirectory;
    this.nodes = new ArrayList<>();
    this.products = new HashSet<>();
  }

  /**
   * Runs the whole read: the update site first, then every pack, then the graph. Returns the first
   * non-OK status; on an update-site failure it returns at once without processing packs, and
   * graphTool stays null.
   */
  public IStatus doWork(IProgressMonitor monitor) {
    IStatus status = Status.OK_STATUS;
    // Thrown before the try, so this error leaves doWork as is rather than becoming a status, and
    // the work directory is neither created nor deleted.
    if (!popularPackUpdateSiteDir.exists()) {
      throw new IllegalAccessError(
          "To read from disk the popular pack must have an existing update site, run download before");
    }
    if (!workDirectory.exists()) {
      workDirectory.mkdirs();
    }
    try {
      // Progress budget: 100 units for reading the update site, 100 per pack in processPack, and
      // 40 for building the graph tool.
      SubMonitor packsMonitor = SubMonitor.convert(monitor, packs.size() * 100);
      packsMonitor.beginTask("Processing packs", packs.size() * 100 + 60 + 80);
      SubMonitor repoMonitor = packsMonitor.newChild(100, SubMonitor.SUPPRESS_NONE);
      try {
        IMetadataRepositoryManager repoManager =
            (IMetadataRepositoryManager) P2Provider.getAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
        IMetadataRepository popularPackRepository =
            repoManager.loadRepository(popularPackUpdateSiteDir.toURI(), repoMonitor.newChild(5));
        // Bound to $0 below: the IUs sought must satisfy this requirement on
        // jetbrains.popular.plugin in the IU namespace.
        IRequirement requestedIUReq = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu",
            "jetbrains.popular.plugin", VersionRange.emptyRange, null, false, true);
        // Synthetic context bound to $1: an IU passes only if it carries a filter and that filter
        // matches os linux, ws gtk, arch x86, so IUs with no filter are excluded.
        IInstallableUnit contextIU =
            contextIU(ReadFromDiskTargets.LINUX.getWs(), ReadFromDiskTargets.LINUX.getOs(), ReadFromDiskTargets.LINUX.getArch());
        IQueryResult result = popularPackRepository
            .query(QueryUtil.createMatchQuery("(this ~= $0) && (filter != null && $1 ~= filter)", requestedIUReq, contextIU),
                packsMonitor.newChild(1));
        // An empty result throws inside the try, so it ends as an ERROR status rather than an
        // exception to the caller.
        if (result.isEmpty()) {
          throw new IllegalArgumentException(
              "Can not find intellij idea plugins on site: " + popularPackUpdateSiteDir.getAbsolutePath());
        }
        SubMonitor pluginsMonitor = repoMonitor.newChild(95, SubMonitor.SUPPRESS_NONE);
        pluginsMonitor.beginTask("Processing Jetbrains Plugins", result.toSet().size() * 30);
        for (Iterator iterator = result.iterator(); iterator.hasNext();) {
          IInstallableUnit productIU = (IInstallableUnit) iterator.next();
          // footprint.id names the companion meta IU and the scratch subdirectory; e.g. id foo at
          // version 1.2.0 looks up foo.sdcpluginmeta in the range [1.2.0, 1.2.0] and unzips it
          // into workDirectory/foo/1.2.0.
          String productId = productIU.getProperty("footprint.id");
          IRequirement requestedMetaIUReq = MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu",
              MessageFormat.format("{0}.sdcpluginmeta", productId),
              new VersionRange(productIU.getVersion(), true, productIU.getVersion(), true), null, false, true);
          IQueryResult metaResult =
              popularPackRepository.query(QueryUtil.createMatchQuery("this ~= $0", requestedMetaIUReq), pluginsMonitor.newChild(10));
          // A missing meta IU is only warned about, and 20 units of work are reported so the
          // progress bar still advances.
          if (metaResult.isEmpty()) {
            DeliveryLog.io().log(Level.WARNING,
                MessageFormat.format("Can not find plugin meta for {0}", new Object[] {productId}));
            pluginsMonitor.worked(20);
            continue;
          }
          // Only the first matching meta IU is used.
          IInstallableUnit metaIU = (IInstallableUnit) metaResult.iterator().next();
          File pluginWorkDir = new File(workDirectory, productId);
          File pluginMetaDir = new File(pluginWorkDir, productIU.getVersion().toString());
          if (!pluginMetaDir.exists()) {
            pluginMetaDir.mkdirs();
          }
          pluginsMonitor.worked(10);
          // An IU's unzip status is kept only while the running status is still OK, so the first
          // failure wins but the remaining plugins are still unzipped.
          IStatus unzipStatus = unzipArtifact(metaIU, popularPackUpdateSiteDir, pluginMetaDir, pluginsMonitor.newChild(10));
          if (status.isOK()) {
            status = unzipStatus;
          }
        }
      } catch (Exception e) {
        // Any exception while reading the site, including the empty-result case, becomes a single
        // ERROR status.
        status = new Status(IStatus.ERROR, "com.privavik.secure.jetbrains.plugin.inspector", "Failed process popular pack", e);
      }
      if (status.isOK()) {
        for (SoftwarePackVersion pack : packs) {
          // Packs are processed only after every meta archive is on disk, because processPack
          // reads node.xml files from the scratch tree.
          IStatus alterStatus = processPack(pack, packsMonitor.newChild(100));
          if (status.isOK() && alterStatus.matches(IStatus.ERROR)) {
            status = alterStatus;
          }
        }
        // The graph tool receives the products and nodes collections after all packs have filled
        // them.
        graphTool = new JetbrainsPopularSoftwareGraphTool(products, nodes, packsMonitor.newChild(40));
      } else {
        return status;
      }
    } finally {
      // Runs on both success and failure, so the unzipped meta never outlives doWork; anything
      // needed later must already be in the graph tool.
      PlatformServices.getInstance().deleteAll(workDirectory, new NullProgressMonitor());
    }
    return status;
  }

  /**
   * Extracts the IU's first artifact, read as a zip, into pluginMetaDir; any failure, such as an
   * IU with no artifacts or an I/O error, is returned as an ERROR status rather than thrown.
   */
  private IStatus unzipArtifact(IInstallableUnit iu, File releaseRepositoryLocation, File pluginMetaDir,
      IProgressMonitor monitor) {
    IStatus status = Status.OK_STATUS;
    try {
      File artifactFile = getArtifactFileForIU(iu, releaseRepositoryLocation);
      InputStream fileInputStream = new FileInputStream(artifactFile);
      try {
        ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
        ZipEntry entry = null;
        int bufferSize = 1024 * 1024;
        byte[] buffer = new byte[bufferSize];
        // The trailing separator makes the prefix check reject sibling paths that only share the
        // directory name as a prefix, e.g. .../1.2.0x next to .../1.2.0.
        String targetDirPath = pluginMetaDir.getCanonicalPath() + File.separator;
        while ((entry = zipInputStream.getNextEntry()) != null) {
          File zipEntryFile = new File(pluginMetaDir, entry.getName());
          // skip entries that would be written outside the target directory
          if (!zipEntryFile.getCanonicalPath().startsWith(targetDirPath)) {
            continue;
          }
          if (entry.isDirectory()) {
            zipEntryFile.mkdirs();
          } else {
            // A file entry can come before any entry for its directory, so its parent directories
            // are created here.
            zipEntryFile.getParentFile().mkdirs();
            unzipToFile(entry, zipInputStream, buffer, zipEntryFile);
          }
        }
      } finally {
        fileInputStream.close();
      }
    } catch (Exception e) {
      status = new Status(IStatus.ERROR, "com.privavik.secure.jetbrains.plugin.inspector",
          "Failed to unzip jetbrains plugin meta", e);
    }
    return status;
  }

  /**
   * Copies only the current entry: read returns -1 at the end of the entry, not at the end of the
   * archive. The buffer is supplied by the caller and reused for every entry.
   */
  private static void unzipToFile(ZipEntry entry, ZipInputStream zipInputStream, byte[] buffer, File zipEntryFile)
      throws FileNotFoundException, IOException {
    FileOutputStream fileOutputStream = new FileOutputStream(zipEntryFile);
    int bufferSize = 1024 * 1024;
    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream, bufferSize);
    try {
      int len;
      while ((len = zipInputStream.read(buffer)) != -1) {
        bos.write(buffer, 0, len);
      }
    } finally {
      // The nested finally makes close run even when flush throws.
      try {
        bos.flush();
      } finally {
        bos.close();
      }
    }
    // Gives the extracted file the timestamp stored in the entry instead of the extraction time.
    zipEntryFile.setLastModified(entry.getTime());
  }

  /**
   * Builds the artifact path from the first artifact key as <classifier>/<id>_<version>; e.g.
   * classifier binary, id foo, version 1.0.0 gives releaseSite/binary/foo_1.0.0. An IU without
   * artifacts throws NoSuchElementException here.
   */
  private File getArtifactFileForIU(IInstallableUnit iu, File releaseSite) {
    IArtifactKey artifactKey = iu.getArtifacts().iterator().next();
    return new File(releaseSite,
        MessageFormat.format("{0}/{1}_{2}", artifactKey.getClassifier(), artifactKey.getId(), artifactKey.getVersion().toString()));
  }

  /**
   * Builds an IU that has only an id and the osgi.ws, osgi.os and osgi.arch properties, so p2
   * filters can be evaluated against it.
   */
  private static IInstallableUnit contextIU(String ws, String os, String arch) {
    InstallableUnit contextIU = new InstallableUnit();
    contextIU.setId("org.eclipse.equinox.p2.context.iu");
    contextIU.setProperty("osgi.ws", ws);
    contextIU.setProperty("osgi.os", os);
    contextIU.setProperty("osgi.arch", arch);
    return contextIU;
  }

  /**
   * Adds one product node for each component of the pack. Links it to each popular-pack software
   * that has exactly one installable root for this pack and a node.xml on disk. A failure for one
   * software is logged and that software skipped; the returned status is OK_STATUS.
   */
  private IStatus processPack(SoftwarePackVersion pack, SubMonitor monitor) {
    monitor.beginTask("Processing pack", popularPack.getExposedSoftware().getSoftware().size() + 1);
    IStatus status = Status.OK_STATUS;
    Set<SoftwarePackVersionComponent> components = pack.getComponents().getComponents();
    for (SoftwarePackVersionComponent component : components) {
      JetbrainsPopularPackNode node = new JetbrainsPopularPackNode(pack,
          component.getParameter("intellij.product.code"), component.getParameter("intellij.build.version"),
          pack.getVersion());
      products.add(node);
      monitor.worked(1);
      for (ExposedSoftware software : popularPack.getExposedSoftware().getSoftware()) {
        try {
          // Roots are resolved by this pack's id, version and family; zero or several roots skip
          // the software, as does a root whose node.xml was never unzipped.
          InstallableRoot[] roots = software.getInstallableRootFor(pack.getId(), pack.getVersion(), pack.getFamily());
          if (roots != null && roots.length == 1) {
            InstallableRoot root = roots[0];
            File pluginDetailsDir =
                new File(workDirectory, MessageFormat.format("{0}/{1}", software.getSoftwareId(), root.getVersion()));
            File nodeXmlFile = new File(pluginDetailsDir, "node.xml");
            if (nodeXmlFile.exists()) {
              PluginNode pluginNode = DeliveryMarshaller.getInstance().unmarshalFromFile(PluginNode.class,
                  nodeXmlFile, false);
              JetbrainsPopularPackNode pluginPopularPackNode = new JetbrainsPopularPackNode(pluginNode.getId(),
                  root.getVersion(), pluginNode);
              // Plugin nodes are unique by natural order: a node equal to an existing one only
              // adds this product to it, otherwise it is inserted and the list re-sorted so
              // binarySearch stays valid.
              int index = Collections.binarySearch(nodes, pluginPopularPackNode);
              if (index >= 0) {
                JetbrainsPopularPackNode original = nodes.get(index);
                original.addProduct(node);
              } else {
                pluginPopularPackNode.addProduct(node);
                nodes.add(pluginPopularPackNode);
                Collections.sort(nodes);
              }
            }
          }
        } catch (Exception e) {
          Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
              "Error while processing software " + software.getSoftwareId(), e);
        }
        monitor.worked(1);
      }
    }
    return status;
  }

  /**
   * Null until doWork has completed the graph step.
   */
  public JetbrainsPopularSoftwareGraphTool getGraphTool() {
    return graphTool;
  }
}
