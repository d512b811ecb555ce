/*
 * Wraps a product-to-plugin graph and answers whether a plugin node is reachable from a product
 * node. Depth-first searches are cached per product in dfsMap and reused until remove clears them.
 * getNode uses hasPath to pick, among nodes sharing a plugin id, the first one that the given
 * product reaches. remove and resetGraph rebuild the graph from the current products and plugins.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import com.privavik.secure.jetbrains.plugin.inspector.model.PluginId;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class JetbrainsPopularSoftwareGraphTool {

	private final Collection<JetbrainsPopularPackNode> products;
	private final Collection<JetbrainsPopularPackNode> plugins;
	private PopularPackToolSymbolGraph popularGraph;
	/**
	 * Holds one search per product, built lazily by hasPath and valid only for the graph it was
	 * built on.
	 */
	private final Map<JetbrainsPopularPackNode, DepthFirstSearch> dfsMap = new HashMap<>();
	
	public JetbrainsPopularSoftwareGraphTool(
			Collection<JetbrainsPopularPackNode> products,
			Collection<JetbrainsPopularPackNode> plugins, IProgressMonitor monitor) {
		this.products = products;
		this.plugins = plugins;
		this.popularGraph = new PopularPackToolSymbolGraph(products, plugins, monitor);
	}

	/**
	 * Both nodes must be in the current graph, since inexOf unboxes the table lookup.
	 */
	public boolean hasPath(JetbrainsPopularPackNode product, JetbrainsPopularPackNode plugin) {
		DepthFirstSearch dfs = dfsMap.get(product);
		if (dfs == null) {
			dfs = new DepthFirstSearch(this.popularGraph.getGraph(), this.popularGraph.inexOf(product));
			dfsMap.put(product, dfs);
		}
		return dfs.marked(this.popularGraph.inexOf(plugin));
	}

	public Collection<JetbrainsPopularPackNode> getProducts() {
		return Collections.unmodifiableCollection(this.products);
	}

	public Collection<JetbrainsPopularPackNode> getPlugins() {
		return Collections.unmodifiableCollection(this.plugins);
	}

	/**
	 * Sorts a copy of the plugins by id. A stable sort keeps same-id nodes in their collection
	 * order, and a binary search with a probe node finds the id. It then walks back to the first
	 * equal id and returns the first of the run that hasPath accepts, or null.
	 */
	public JetbrainsPopularPackNode getNode(PluginId pluginId, JetbrainsPopularPackNode product) {
		List<JetbrainsPopularPackNode> allPlugins = new ArrayList<JetbrainsPopularPackNode>(this.plugins);
		
		Comparator<JetbrainsPopularPackNode> comparator = new Comparator<JetbrainsPopularPackNode>() {
			
			@Override
			public int compare(JetbrainsPopularPackNode o1, JetbrainsPopularPackNode o2) {
				return o1.getPlugin().getPluginId().getIdString().compareTo(o2.getPlugin().getPluginId().getIdString());
			}
		};
		Collections.sort(allPlugins, comparator);
		PluginNode pluginNode = new PluginNode(pluginId);
		int indexOf = Collections.binarySearch(allPlugins, new JetbrainsPopularPackNode(pluginId.getIdString(), null, pluginNode), comparator);
		if (indexOf >= 0) {
			// Collections.binarySearch may land on any element of a run of equal ids, so this
			// steps back to the run's start.
			while (indexOf > 0 && allPlugins.get(indexOf - 1).getPlugin().getPluginId().getIdString().equals(
					pluginId.getIdString())) {
				indexOf--;
			}
			do {
				JetbrainsPopularPackNode node = allPlugins.get(indexOf);
				indexOf++;
				if (node.getPlugin().getPluginId().getIdString().equals(
						pluginId.getIdString())) {
					if (hasPath(product, node)) {
						return node;
					}
				} else {
					break;
				}
			} while (indexOf < allPlugins.size());
		}
		
		return null;
	}

	/**
	 * Cached searches are cleared first because node indices change once plugins are removed and
	 * the graph is rebuilt.
	 */
	public void remove(Set<JetbrainsPopularPackNode> toRemove, IProgressMonitor subMonitor) {
		this.dfsMap.clear();
		this.plugins.removeAll(toRemove);
		this.popularGraph = new  PopularPackToolSymbolGraph(this.products, this.plugins, subMonitor);
	}

	/**
	 * Unlike remove, this leaves dfsMap untouched.
	 */
	public void resetGraph(IProgressMonitor subMonitor) {
		this.popularGraph = new  PopularPackToolSymbolGraph(this.products, this.plugins, subMonitor);
	}
}
