/*
 * Builds the product and plugin nodes for a set of JetBrains software packs and hands them to a
 * graph tool. Each pack component becomes a product node, keyed by its product code and build
 * version. For each product, the plugin list is loaded from the repository, optionally cut down to
 * top-rated and top-downloaded plugins plus plugins linked to them, and merged into one sorted
 * list in which each plugin node records the products it was found for. doWork must run before
 * getGraphTool returns anything but null.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.secure.jetbrains.plugin.inspector.PluginManagerCore;
import com.privavik.secure.jetbrains.plugin.inspector.RepositoryHelper;
import com.privavik.secure.jetbrains.plugin.inspector.util.JetBrainsSoftwareUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.util.graph.Graph;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.Version;

public class JetbrainsPopularPluginMetadataToolWorker {
	private boolean priority;
	/**
	 * Cap on the size of each of the two ranked lists built in priority mode, so at most 2 ×
	 * prioritySize plugins are picked before linked plugins are added.
	 */
	private int prioritySize = 20;
	private Collection<SoftwarePackVersion> packs;
	/**
	 * Set only by a doWork run that completes without an exception.
	 */
	private JetbrainsPopularSoftwareGraphTool graphTool;

	public JetbrainsPopularPluginMetadataToolWorker(
			Collection<SoftwarePackVersion> packs, boolean priority) {
		this.packs = packs;
		this.priority = priority;
	}

	public JetbrainsPopularPluginMetadataToolWorker(
			Collection<SoftwarePackVersion> packs, boolean priority, int prioritySize) {
		this.packs = packs;
		this.priority = priority;
		this.prioritySize = prioritySize;
	}

	/**
	 * Progress is reported through a SubMonitor split into a pack pass, a per-product plugin pass
	 * and, in priority mode, a second pass that links products to kept plugins by id. Any
	 * exception is turned into an ERROR status.
	 */
	public IStatus doWork(IProgressMonitor monitor) {
		// Priority mode reserves 20 more ticks for the extra pass, e.g. 2 packs give 220 rather
		// than 200.
		SubMonitor subMonitor = SubMonitor.convert(monitor,
				priority ? 100 * this.packs.size() + 20 : 100 * this.packs
						.size());
		subMonitor.beginTask("Processing plugin metadata for jetbrains packs",
				100 * this.packs.size());
		IStatus status = Status.OK_STATUS;
		try {
			// A HashSet, so components that yield equal product nodes are processed once.
			Set<JetbrainsPopularPackNode> products = new HashSet<>();
			// Kept in the node's natural order after every insertion, so Collections.binarySearch
			// below gives a correct answer.
			List<JetbrainsPopularPackNode> allPlugins = new ArrayList<>();
			for (SoftwarePackVersion pack : this.packs) {
				for (SoftwarePackVersionComponent component : pack
						.getComponents().getComponents()) {
					products.add(new JetbrainsPopularPackNode(pack, component
							.getParameter("intellij.product.code"),
							component
									.getParameter("intellij.build.version"),
							pack.getVersion()));
				}
				subMonitor.worked(10);
			}
			for (JetbrainsPopularPackNode product : products) {
				// The repository key joins product id and build version with a dash, e.g. id "X"
				// and build "1.2" give "X-1.2".
				List<IdeaPluginDescriptor> plugins = RepositoryHelper
						.loadPluginsFromRepository(MessageFormat.format("{0}-{1}",
								product.getId(), product.getBuildVersion()));
				subMonitor.worked(20);
				if (priority) {
					// Replaces the list's contents in place, so the loop below only sees the
					// selected plugins.
					filterWithPriority(plugins);
				}
				SubMonitor localMonitor = subMonitor.newChild(50, 0);
				localMonitor.setWorkRemaining(plugins.size());
				for (IdeaPluginDescriptor plugin : plugins) {
					Version osgiVersion = JetBrainsSoftwareUtil
							.convertToOSGiVersion(plugin.getVersion());
					// Plugins whose version converts to null or to the empty OSGi version get no
					// node; they are only logged.
					if (osgiVersion != null
							&& !(Version.emptyVersion.equals(osgiVersion))) {
						JetbrainsPopularPackNode node = new JetbrainsPopularPackNode(
								plugin.getPluginId().getIdString(),
								osgiVersion, plugin);
						int indexOf = Collections.binarySearch(allPlugins,
								node);
						// An equal node already exists, so the product is attached to it and no
						// duplicate is stored.
						if (indexOf >= 0) {
							node = allPlugins.get(indexOf);
						} else {
							allPlugins.add(node);
							// Re-sorting after each insert keeps the binary-search precondition
							// for the next plugin.
							Collections.sort(allPlugins);
						}
						node.addProduct(product);
						localMonitor.worked(1);
					} else {
						Logger.getLogger(this.getClass().getName()).log(
								Level.WARNING,
								"Plugin with invalid osgi version: ["
										+ plugin.getPluginId().getIdString()
										+ " : " + plugin.getVersion() + " ]");
					}
				}
			}
			// The lists are loaded again without filtering, so a node kept for one product is also
			// linked to every other product whose full list has a plugin with the same id.
			if (priority) {
				IdeaPluginComparator pluginsComparator = new IdeaPluginComparator();
				for (JetbrainsPopularPackNode product : products) {
					List<IdeaPluginDescriptor> plugins = RepositoryHelper
							.loadPluginsFromRepository(MessageFormat.format("{0}-{1}",
									product.getId(), product.getBuildVersion()));
					subMonitor.worked(5);
					// Sorting by id string is required for the binarySearch below, which uses the
					// same comparator.
					Collections.sort(plugins, pluginsComparator);
					subMonitor.worked(5);
					SubMonitor localSubMonitor = subMonitor.newChild(10);
					localSubMonitor.beginTask("Processing priority",
							allPlugins.size());
					for (JetbrainsPopularPackNode pluginNode : allPlugins) {
						// Only the plugin id is compared, so version differences do not matter
						// here.
						if (Collections.binarySearch(plugins,
								pluginNode.getPlugin(), pluginsComparator) >= 0) {
							pluginNode.addProduct(product);
						}
						localSubMonitor.worked(1);
					}
				}
			}

			this.graphTool = new JetbrainsPopularSoftwareGraphTool(products,
					allPlugins,
					subMonitor.newChild(40 * this.packs.size(), 0));
		} catch (Exception e) {
			// The graph tool is not replaced on failure.
			status = new Status(IStatus.ERROR,
					"com.privavik.secure.jetbrains.plugin.inspector.test",
					"Can not get Jetbrains metadata", e);
		}
		return status;
	}

	/**
	 * The list is replaced with the top-download set followed by the top-rated set. The top-rated
	 * set may also gain plugins returned by the dependency graph's getIn for a selected plugin,
	 * unless the selected plugin's id starts with "com.intellij" or "org.jetbrains.plugins".
	 */
	private void filterWithPriority(List<IdeaPluginDescriptor> plugins) {
		SortedSet<IdeaPluginDescriptor> topPlugins = getTopRatedPlugins(plugins);
		SortedSet<IdeaPluginDescriptor> topDownloadPlugins = getTopDownloadPlugins(plugins, topPlugins);

		// Maps every loaded plugin by id so graph results, which are ids, can be turned back into
		// descriptors.
		Map<PluginId, IdeaPluginDescriptor> pluginsMap = new HashMap<>();
		for (IdeaPluginDescriptor plugin : plugins) {
			pluginsMap.put(plugin.getPluginId(), plugin);
		}
		
		Map<PluginId, IdeaPluginDescriptor> topPluginsMap = new HashMap<>();
		for (IdeaPluginDescriptor plugin : topDownloadPlugins) {
			topPluginsMap.put(plugin.getPluginId(), plugin);
		}
		for (IdeaPluginDescriptor plugin : topPlugins) {
			topPluginsMap.put(plugin.getPluginId(), plugin);
		}
		final Graph<PluginId> pluginIdGraph = PluginManagerCore
				.createPluginIdGraph(pluginsMap);
		for (PluginId key : topPluginsMap.keySet()) {
			for (Iterator<PluginId> iterator = pluginIdGraph.getIn(key); iterator
					.hasNext();) {
				PluginId plugin = iterator.next();
				// The prefix test is made on the selected plugin, not on the plugin being added,
				// and plugins that are already selected are skipped.
				if (!key.getIdString().startsWith("com.intellij")
						&& !key.getIdString().startsWith("org.jetbrains.plugins")
						&& !topPluginsMap.containsKey(plugin)) {
					// Plugins added here go past the prioritySize cap, since nothing is trimmed
					// after this point.
					topPlugins.add(pluginsMap.get(plugin));
				}
			}
		}

		plugins.clear();
		plugins.addAll(topDownloadPlugins);
		plugins.addAll(topPlugins);
	}
	
	/**
	 * Keeps a bounded top-k set: each plugin is inserted, and when the size goes past
	 * prioritySize, the last element under the descending rating order is dropped. With size 20,
	 * the 21st insert evicts the lowest-ranked of the 21.
	 */
	private SortedSet<IdeaPluginDescriptor> getTopRatedPlugins(List<IdeaPluginDescriptor> plugins) {
		SortedSet<IdeaPluginDescriptor> topRatedPlugins = new TreeSet<>(new TopRatedPluginComparator());
		for (IdeaPluginDescriptor plugin : plugins) {
			topRatedPlugins.add(plugin);
			if (topRatedPlugins.size() > getPrioritySize()) {
				topRatedPlugins.remove(topRatedPlugins.last());
			}
		}
		return topRatedPlugins;
	}

	/**
	 * Same bounded top-k method ordered by downloads, but skipping plugins that are already in the
	 * top-rated set, so the two sets do not overlap.
	 */
	private SortedSet<IdeaPluginDescriptor> getTopDownloadPlugins(List<IdeaPluginDescriptor> plugins, SortedSet<IdeaPluginDescriptor> topRatedPlugins) {
		SortedSet<IdeaPluginDescriptor> topPlugins = new TreeSet<>(new TopDownloadPluginComparator());
		for (IdeaPluginDescriptor plugin : plugins) {
			// contains on this TreeSet uses TopRatedPluginComparator, so a plugin that merely
			// compares equal to a selected one by score is skipped too.
			if (!topRatedPlugins.contains(plugin)) {
				topPlugins.add(plugin);
				if (topPlugins.size() > getPrioritySize()) {
					topPlugins.remove(topPlugins.last());
				}
			}
		}
		return topPlugins;
	}

	private int getPrioritySize() {
		return prioritySize;
	}

	/**
	 * Orders descriptors by plugin id string only; the priority pass uses it to sort and search
	 * the plugin lists.
	 */
	private final class IdeaPluginComparator implements
	Comparator<IdeaPluginDescriptor> {
		@Override
		public int compare(IdeaPluginDescriptor o1, IdeaPluginDescriptor o2) {
			return o1.getPluginId().getIdString()
					.compareTo(o2.getPluginId().getIdString());
		}
	}

	public JetbrainsPopularSoftwareGraphTool getGraphTool() {
		return this.graphTool;
	}
}
