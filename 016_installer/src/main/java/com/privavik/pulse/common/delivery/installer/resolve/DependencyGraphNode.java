/*
 * Builds a directed graph over a set of p2 installable units, where each node links to the nodes
 * whose unit satisfies at least one of its requirements. calculateDependencyGraph tests every
 * ordered pair of nodes. collect then walks the edges depth-first into a result set, stopping at
 * excluded or already-gathered units, which also ends cycles. Nodes are equal by their unit, so a
 * node made fresh from a unit finds the matching node in hash sets. removeReferences prunes edges
 * to a given subset.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;

/**
 * Resolved dependency graph node
 * 
 *
 */
public class DependencyGraphNode {

	private final IInstallableUnit iu;
	/**
	 * Outgoing edges, filled by addIfSatifies and shrunk by removeReferences.
	 */
	private Set<DependencyGraphNode> resolved;
	
	public DependencyGraphNode(IInstallableUnit iu) {
		this.iu = iu;
		this.resolved = new HashSet<DependencyGraphNode>();
	}

	public String getNameForPattern() {
		// For example, id "a.b" with version 1.0.0 gives "a.b_1.0.0".
		return this.iu.getId() + "_" + this.iu.getVersion();
	}

	public void addIfSatifies(DependencyGraphNode node) {
		// The candidate is tested against this unit's requirements, so a node can link to itself
		// when its own unit satisfies one of them.
		if (node.satisfiesAny(this.iu.getRequirements())) {
			this.resolved.add(node);
		}
	}
	
	public void collect(Set<IInstallableUnit> result, Set<IInstallableUnit> exclusion) {
		if (exclusion != null) {
			if (exclusion.contains(this.iu)) {
				return;
			}
		}
		
		// The seen check before adding stops recursion on cycles; an excluded unit is neither
		// added nor walked through.
		if (result.contains(this.iu)) {
			return;
		}
		
		result.add(iu);
		
		for (DependencyGraphNode node : this.resolved) {
			node.collect(result, exclusion);
		}
	}
	
	public boolean satisfiesAny(Collection<IRequirement> requirements) {
		for (IRequirement r : requirements) {
			// Requirements in the eclipse type namespace are skipped and never count as satisfied.
			if (r instanceof IRequiredCapability) {
				if ("org.eclipse.equinox.p2.eclipse.type".equals(((IRequiredCapability) r).getNamespace())) {
					continue;
				}
			}
			// The unresolved form of this node's unit is what is tested against each requirement.
			if (this.iu.unresolved().satisfies(r)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (obj instanceof DependencyGraphNode) {
			DependencyGraphNode other = (DependencyGraphNode) obj;
			return this.iu.equals(other.iu);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.iu.hashCode();
	}

	@Override
	public String toString() {
		return "Dependency node [" + this.iu + "]";
	}

	public void printDebug() {
		// Prints only when edges exceed three times the requirement count, for example 2
		// requirements and 7 resolved nodes.
		if (this.resolved.size() > 3 * this.iu.getRequirements().size()) {
			
			System.out.println("Requirement warning: " + this.iu);
			System.out.println("Requirements count " + this.iu.getRequirements().size());
			System.out.println(this.iu.getRequirements());
			System.out.println("Resolved to: " + this.resolved.size());
			System.out.println(this.resolved);
		}
	}

	public boolean directlyRequiresIU(IInstallableUnit mergedIU) {
		// nodes compare by their IU
		return this.resolved.contains(new DependencyGraphNode(mergedIU));
	}

	public IInstallableUnit getIU() {
		return this.iu;
	}

	public boolean removeReferences(Set<IInstallableUnit> dependentSubset) {
		boolean result = false;
		// Removing through the iterator allows deletion during the loop; the result is true if at
		// least one edge was dropped.
		Iterator<DependencyGraphNode> it = this.resolved.iterator();
		while (it.hasNext()) {
			DependencyGraphNode n = it.next();
			if (dependentSubset.contains(n.getIU())) {
				it.remove();
				result = true;
			}
		}
		return result;
	}

	/**
	 * Calculate the dependency graph for each element of the installable unit.
	 * Dependency includes all possible connections among IUs.
	 */
	public static List<DependencyGraphNode> calculateDependencyGraph(final Set<IInstallableUnit> ius) {
		List<DependencyGraphNode> nodes = new ArrayList<DependencyGraphNode>(ius.size());
		for (IInstallableUnit iu : ius) {
			nodes.add(new DependencyGraphNode(iu));
		}
		
		// Every ordered pair is tested, including each node with itself, so n units cost n squared
		// checks.
		for (DependencyGraphNode n1 : nodes) {
			for (DependencyGraphNode n2 : nodes) {
				n1.addIfSatifies(n2);
			}
		}

		return nodes;
	}
}
