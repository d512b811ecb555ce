/*
 * Rebuilds the popular pack's exposed categories and exposed software from a plugin/product graph.
 * doWork walks every plugin node of the graph tool and passes it to processExposedSoftware. That
 * method files the plugin under a category, then handles each product that reaches the plugin in
 * the graph: it either creates an ExposedSoftware entry with one installable root and visibility,
 * or adds an include rule to the visibility of the entry already built. The rebuilt sets are set
 * on the pack, which is written to popularPackFile when one is given.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.ExposedCategory;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.pack.ExcludeIf;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftwareReference;
import com.privavik.pulse.common.delivery.model.pack.IncludeIf;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.Requirement;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.Visibility;
import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.io.File;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class JetbrainsPopularPackUpdatePackWorker {

  private SoftwarePackVersion popularPack;

  private JetbrainsPopularSoftwareGraphTool graphTool;

  private File popularPackFile;

  public JetbrainsPopularPackUpdatePackWorker(SoftwarePackVersion popularPack, File popularPackFile,
      JetbrainsPopularSoftwareGraphTool graphTool) {
    this.popularPack = popularPack;
    this.popularPackFile = popularPackFile;
    this.graphTool = graphTool;
  }

  /**
   * Returns OK unless marshalling fails; with a null popularPackFile the pack is changed only in
   * memory.
   */
  public IStatus doWork(IProgressMonitor monitor) {
    IStatus status = Status.OK_STATUS;
    SubMonitor softwareMonitor = SubMonitor.convert(monitor, graphTool.getPlugins().size());
    softwareMonitor.beginTask("Processing software", graphTool.getPlugins().size());
    // Sorted sets filled by processExposedSoftware; categories and software already in them are
    // reused for later plugins.
    SortedSet<ExposedCategory> exposedCategories = new TreeSet<>();
    SortedSet<ExposedSoftware> exposedSoftware = new TreeSet<>();
    SoftwarePackVersionExposedSoftware versionExposedSoftware = new SoftwarePackVersionExposedSoftware();
    versionExposedSoftware.setSoftware(exposedSoftware);
    versionExposedSoftware.setParent(popularPack);
    for (JetbrainsPopularPackNode node : graphTool.getPlugins()) {
      processExposedSoftware(node, exposedCategories, exposedSoftware);
      softwareMonitor.worked(1);
    }
    popularPack.setExposed(exposedCategories);
    popularPack.setExposedSoftware(versionExposedSoftware);
    if (popularPackFile != null) {
      try {
        DeliveryMarshaller.getInstance().marshalToFile(popularPack, popularPackFile);
      } catch (DeliverySerializationException e) {
        status = new Status(IStatus.ERROR, "com.privavik.secure.jetbrains.plugin.inspector",
            "Can not modify popular pack software", e);
      }
    }
    return status;
  }

  /**
   * Categories are compared by natural order, so a later plugin in an existing category reuses
   * that instance and its software set instead of adding a second category.
   */
  private void processExposedSoftware(JetbrainsPopularPackNode node, SortedSet<ExposedCategory> exposedCategories,
      SortedSet<ExposedSoftware> exposedSoftware) {
    // A null or blank plugin category maps to other.
    String categoryName =
        node.getPlugin().getCategory() != null && !"".equals(node.getPlugin().getCategory().trim()) ? node.getPlugin().getCategory()
            : "other";
    ExposedCategory category = new ExposedCategory();
    category.setName(categoryName);
    if (exposedCategories.contains(category)) {
      // TreeSet.contains only says a match exists; this loop fetches the stored instance so that
      // new references are added to it.
      for (ExposedCategory existingCategory : exposedCategories) {
        if (existingCategory.compareTo(category) == 0) {
          category = existingCategory;
        }
      }
    } else {
      category.setExposedSoftware(new TreeSet<>());
      exposedCategories.add(category);
    }
    // Root ids start at 0 on each call and advance only when a new entry is built.
    int rootId = 0;
    for (JetbrainsPopularPackNode product : graphTool.getProducts()) {
      // Only products with a graph path to this plugin make it visible.
      if (graphTool.hasPath(product, node)) {
        Version version = node.getVersion();
        // Lookup is by plugin name, so a node whose name matches an earlier entry extends that
        // entry instead of creating a new one.
        ExposedSoftware software = getExposedSoftwareForPlugin(exposedSoftware, node.getPlugin());
        if (software == null) {
          software = new ExposedSoftware();
        }
        // A new ExposedSoftware has no visibilities, so it is built in the else branch; e.g. a
        // plugin reached from products in packs P 1.0.0 and Q 2.0.0 first gets root 0 with an
        // include for P [1.0.0, 1.0.0], then root 0 is found again and an include for Q [2.0.0,
        // 2.0.0] is added.
        Visibility matchingVisibility = getMatchingVisibility(software.getInstallableRoots(), software);
        if (matchingVisibility != null) {
          VersionRange range = new VersionRange(product.getPackVersion().getVersion(), true,
              product.getPackVersion().getVersion(), true);
          IncludeIf includeIf = new IncludeIf();
          includeIf.setPackId(product.getPackVersion().getId());
          includeIf.setVersionRange(range);
          includeIf.setExcludeIfs(getExcludes(product, node));
          matchingVisibility.getIncludeIfs().add(includeIf);
        } else {
          ExposedSoftwareReference reference = new ExposedSoftwareReference();
          reference.setSoftwareId(node.getPlugin().getPluginId().getIdString());
          reference.setParent(category);
          category.getExposedSoftware().add(reference);
          software.setName(node.getPlugin().getName());
          software.setSoftwareId(node.getPlugin().getPluginId().getIdString());
          software.setRevision(1);
          software.setInstallableRoots(new TreeSet<>());
          software.setVisibilities(new TreeSet<>());
          // The root requires the p2 IU named by the plugin id at exactly the node's version, and
          // the visibility below points at it through the same rootId.
          InstallableRoot root = new InstallableRoot();
          root.setId(String.valueOf(rootId));
          root.setParent(software);
          root.setRequirements(new TreeSet<>());
          Requirement metaRequirement = new Requirement();
          metaRequirement.setNamespace("org.eclipse.equinox.p2.iu");
          metaRequirement.setName(node.getPlugin().getPluginId().getIdString());
          metaRequirement.setVersionRange(new VersionRange(version, true, version, true));
          root.getRequirements().add(metaRequirement);
          root.setVersion(version);
          software.getInstallableRoots().add(root);
          Visibility visibility = new Visibility();
          visibility.setRootId(String.valueOf(rootId));
          SortedSet<IncludeIf> includes = new TreeSet<>();
          VersionRange range =
              new VersionRange(product.getPackVersion().getVersion(), true, product.getPackVersion().getVersion(), true);
          IncludeIf includeIf = new IncludeIf();
          includeIf.setPackId(product.getPackVersion().getId());
          includeIf.setVersionRange(range);
          includeIf.setExcludeIfs(getExcludes(product, node));
          includes.add(includeIf);
          visibility.setIncludeIfs(includes);
          software.getVisibilities().add(visibility);
          exposedSoftware.add(software);
          rootId++;
        }
      }
    }
  }

  /**
   * Collects an ExcludeIf for each product of the same pack that has no path to the plugin; e.g.
   * if pack P holds products IU and IC and only IU reaches the plugin, the include for P excludes
   * IC's component. Returns null, not an empty set, when nothing is excluded; a product with no
   * matching component is logged and skipped.
   */
  private SortedSet<ExcludeIf> getExcludes(JetbrainsPopularPackNode product, JetbrainsPopularPackNode node) {
    SoftwarePackVersion pack = product.getPackVersion();
    Collection<JetbrainsPopularPackNode> allProducts = graphTool.getProducts();
    SortedSet<ExcludeIf> excludes = null;
    for (JetbrainsPopularPackNode aProduct : allProducts) {
      if (pack.equals(aProduct.getPackVersion()) && !graphTool.hasPath(aProduct, node)) {
        String componentId = getComponentId(aProduct);
        if (componentId == null) {
          Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
              "Can not find component id for product node " + aProduct.getId());
        } else {
          if (excludes == null) {
            excludes = new TreeSet<>();
          }
          ExcludeIf excludeIf = new ExcludeIf();
          excludeIf.setComponent(componentId);
          excludes.add(excludeIf);
        }
      }
    }
    return excludes;
  }

  /**
   * Returns the id of the first component of the product's pack whose intellij.product.code
   * parameter equals the node id, or null when none does.
   */
  private String getComponentId(JetbrainsPopularPackNode aProduct) {
    String productId = aProduct.getId();
    for (SoftwarePackVersionComponent component : aProduct.getPackVersion().getComponents().getComponents()) {
      if (productId.equals(component.getParameter("intellij.product.code"))) {
        return component.getId();
      }
    }
    return null;
  }

  /**
   * Linear scan returning the first entry whose name equals the plugin's name, or null.
   */
  private ExposedSoftware getExposedSoftwareForPlugin(SortedSet<ExposedSoftware> exposedSoftware,
      IdeaPluginDescriptor plugin) {
    for (ExposedSoftware software : exposedSoftware) {
      if (software.getName().equals(plugin.getName())) {
        return software;
      }
    }
    return null;
  }

  /**
   * Returns the first visibility, in set order, whose rootId equals the id of one of the
   * software's installable roots; returns null when the software has no visibilities or no roots,
   * as is the case for a new entry.
   */
  private Visibility getMatchingVisibility(SortedSet<InstallableRoot> installableRoots, ExposedSoftware software) {
    if (software.getVisibilities() == null || software.getVisibilities().isEmpty()) {
      return null;
    }
    if (software.getInstallableRoots() == null || software.getInstallableRoots().isEmpty()) {
      return null;
    }
    for (Visibility visibility : software.getVisibilities()) {
      SortedSet<InstallableRoot> visibilityInstallableRoots = software.getInstallableRoots();
      if (visibilityInstallableRoots != null && !visibilityInstallableRoots.isEmpty()) {
        InstallableRoot visibilityRoot = null;
        for (InstallableRoot root : visibilityInstallableRoots) {
          if (root.getId().equals(visibility.getRootId())) {
            visibilityRoot = root;
            break;
          }
        }
        if (visibilityRoot != null) {
          return visibility;
        }
      }
    }
    return null;
  }

}
