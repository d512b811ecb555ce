/*
 * Maps product and plugin nodes to integer vertices of a Digraph and adds an edge from each
 * product to each plugin that reports itself compatible with it. Products take indices 0 to p−1
 * and plugins follow, and keys gives the inverse mapping. Edges only start at products, so
 * reachability from a product means direct compatibility.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class PopularPackToolSymbolGraph {
	private Digraph graph;
	/**
	 * A Hashtable, so null nodes are rejected on insert.
	 */
	private Map<JetbrainsPopularPackNode, Integer> table;
	private JetbrainsPopularPackNode[] keys;

	public PopularPackToolSymbolGraph(
			Collection<JetbrainsPopularPackNode> products,
			Collection<JetbrainsPopularPackNode> plugins, IProgressMonitor monitor) {
		// The total is products × plugins, but one tick is counted only for each edge added, so
		// the bar may not reach the end.
		monitor.beginTask("Creating products graph", plugins.size()
				* products.size());
		int indexIU = 0;
		this.table = new Hashtable<>();
		for (JetbrainsPopularPackNode iu : products) {
			this.table.put(iu, indexIU++);
		}
		for (JetbrainsPopularPackNode iu : plugins) {
			this.table.put(iu, indexIU++);
		}

		// The array is sized from the two collection sizes, so every index given out above has a
		// slot.
		this.keys = new JetbrainsPopularPackNode[plugins.size() + products.size()];
		for (JetbrainsPopularPackNode iu : products) {
			this.keys[this.table.get(iu)] = iu;
		}
		for (JetbrainsPopularPackNode iu : plugins) {
			this.keys[this.table.get(iu)] = iu;
		}

		this.graph = new Digraph(this.keys.length);

		for (JetbrainsPopularPackNode createdFromIU : products) {
			for (JetbrainsPopularPackNode depsIU : plugins) {
				if (depsIU.isCompatibleWithProduct(createdFromIU)) {
					graph.addEdge(this.table.get(createdFromIU),
							this.table.get(depsIU));
					monitor.worked(1);
				}
			}
		}
	}

	public JetbrainsPopularPackNode getNode(int indexIU) {
		return this.keys[indexIU];
	}

	public boolean contains(JetbrainsPopularPackNode createdFromIU) {
		return this.table.containsKey(createdFromIU);
	}

	/**
	 * Throws if the node was never added, since the null Integer is unboxed.
	 */
	public int inexOf(JetbrainsPopularPackNode iu) {
		return this.table.get(iu);
	}
	
	public Digraph getGraph() {
		return this.graph;
	}
}
