// Stand-in for the IDE platform classes that the plug-in inspector (039_inspector) and the
// delivery server (032_ws) use, which no registry serves; written from their callers here.
package com.intellij.util.graph;

import java.util.Iterator;

/**
 * A directed graph: getIn(n) are the nodes with an edge to n.
 */
public interface Graph<Node> {

	Iterator<Node> getIn(Node node);
}
