package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A directed graph over the vertices 0..V-1, with the edges out of each vertex.
 */
public class Digraph {

	private final List<List<Integer>> adjacent;

	public Digraph(int vertices) {
		adjacent = new ArrayList<List<Integer>>(vertices);
		for (int v = 0; v < vertices; v++) {
			adjacent.add(new ArrayList<Integer>());
		}
	}

	public int V() {
		return adjacent.size();
	}

	public void addEdge(int from, int to) {
		adjacent.get(from).add(to);
	}

	public Iterable<Integer> adj(int v) {
		return adjacent.get(v);
	}
}
