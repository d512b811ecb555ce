/*
 * Marks every vertex reachable from the source through recursive depth-first traversal during
 * construction; marked answers reachability, and count includes the source vertex itself.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

public class DepthFirstSearch {
	private boolean[] marked;
	private int count;

	public DepthFirstSearch(Digraph digraph, int source) {
		this.marked = new boolean[digraph.V()];
		dfs(digraph, source);
	}

	private void dfs(Digraph digraph, int v) {
		this.count++;
		this.marked[v] = true;
		for (Integer next : digraph.adj(v)) {
			int w = next.intValue();
			if (!this.marked[w]) {
				dfs(digraph, w);
			}
		}
	}

	public boolean marked(int v) {
		return this.marked[v];
	}

	public int count() {
		return this.count;
	}
}
