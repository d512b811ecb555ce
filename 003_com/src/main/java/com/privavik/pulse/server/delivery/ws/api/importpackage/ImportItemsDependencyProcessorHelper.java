/*
 * Works out which other imported items a delivery package depends on and attaches their processors
 * to the package item. For one package it builds a directed graph sized to the container. It
 * collects the indexes of libraries whose exposed IUs match the package's included IUs, skipping
 * IUs included from a pack, and of the security, access and environmental policies whose id
 * matches the package's policy ids. It then adds an edge from the package to each of them. Each
 * matched environmental policy is processed the same way in turn and gains its own library
 * dependencies.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.AccessPolicyImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.DeliveryPackageImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.EnvironmentalPolicyImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.LibraryImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.SecurityPolicyImportItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

public class ImportItemsDependencyProcessorHelper {
	
	/**
	 * Appends to dependecies the container index of each library that exposes at least one of the
	 * given IUs. The inner loop stops at the first match, so each library is appended at most once
	 * per call.
	 */
	private static void findLibraryDependencies(
			SortedSet<DeliveryPackageIncludeExposedIU> deliveryPackageIncludedIUs,
			Collection<LibraryImportItem> libraryImported,
			ImportItemsContainer container,
			List<Integer> dependecies) {
		// A null or empty IU set, or no libraries at all, adds nothing and leaves the list
		// unchanged.
		if(deliveryPackageIncludedIUs == null || deliveryPackageIncludedIUs.isEmpty() || libraryImported.isEmpty()) {
			return;
		}

		for(LibraryImportItem i : libraryImported) {
			ThirdPartyLibrarySoftware tpls = i.getModelObject();
			int libId = container.getIndexOf(i);
			for(DeliveryPackageIncludeExposedIU iu : deliveryPackageIncludedIUs) {
				// IUs included from a pack are never matched against libraries.
				if(DeliveryPackageIncludeExposedIU.IncludeFrom.PACK.equals(iu.getFrom())) {
					continue;
				}
				
				if(contains(tpls.getExposedIU(), iu.getId())) {
					dependecies.add(libId);
					break;
				}
			}
		}
	}

	/**
	 * Linear scan by IU id, with id as the receiver of equals; an empty set gives false.
	 */
	private static boolean contains(SortedSet<ThirdPartyLibrarySoftwareExposedIU> exposedIU, String id) {
		for(ThirdPartyLibrarySoftwareExposedIU e : exposedIU) {
			if(id.equals(e.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Processors are added to whatever list getDependencyProcessors returns, in the order the
	 * edges were added.
	 */
	public static void calculateDeliveryPackageImportItemDependencies(DeliveryPackageImportItem item,
			ImportItemsContainer container) {
		DeliveryPackgeImportItemGraph g = new DeliveryPackgeImportItemGraph(item, container);
		// Only the edges leaving this package's vertex are read, because the graph is built for
		// this one item. For example, a package at index 5 that depends on library 0 and access
		// policy 2 gives the list [0, 2], and the processors of items 0 and 2 are added in that
		// order.
		Iterable<Integer> list = g.getGraph().getAdjacencyList(container.getIndexOf(item));
		for (Integer i : list) {
			item.getDependencyProcessors().add(container.getItem(i).getProcessor());
		}
	}
	
	/**
	 * Same steps for an environmental policy. It is called for each matching policy when a package
	 * graph is built.
	 */
	public static void calculateEnvironmentalPolicyItemDependencies(EnvironmentalPolicyImportItem item,
			ImportItemsContainer container) {
		EnvironmentalPolicyImportItemGraph g = new EnvironmentalPolicyImportItemGraph(item, container);
		Iterable<Integer> list = g.getGraph().getAdjacencyList(container.getIndexOf(item));
		for (Integer i : list) {
			item.getDependencyProcessors().add(container.getItem(i).getProcessor());
		}
	}

	/**
	 * Collects the outgoing edges of one package. The container is kept so that the policy lookups
	 * can map items to their indexes.
	 */
	private static class DeliveryPackgeImportItemGraph {
		private Graph graph;
		private ImportItemsContainer container;

		public DeliveryPackgeImportItemGraph(DeliveryPackageImportItem item, ImportItemsContainer container) {
			this.container = container;
			graph = new Graph(container.size());
			List<Integer> list = new ArrayList<Integer>();
			// The call order fixes the dependency order: libraries, then security, access and
			// environmental policies.
			findLibraryDependencies(item.getModelObject().getIncludedIUs(), container.getThirdPartyLibraryItems(),container, list);
			findSecurityPolicyDependencies(item, container.getSecurityPolicyItems(), list);
			findAccessPolicyDependencies(item, container.getAccessPolicyItems(), list);
			findEnvironmentalPoliciesDependencies(item, container.getEnvironmentPolicyItems(),list);
			
			for(Integer vertex: list){//vertex is the index of an item the package depends on
				graph.addEdge(container.getIndexOf(item), vertex);
			}
		}
	  
		private void findEnvironmentalPoliciesDependencies(
				DeliveryPackageImportItem deliveryPackageImportItem,
				Collection<EnvironmentalPolicyImportItem> environmentPolicyItems,
				List<Integer> list) {
			// The package's policies and the policy id are read without null checks, so the
			// package must name an environmental policy.
			IDValue environmentPolicy = deliveryPackageImportItem.getModelObject().getPolicies().getEnvironmentalPolicy();
			List<Integer> indexes = new ArrayList<Integer>();
			for(EnvironmentalPolicyImportItem i : environmentPolicyItems) {
				// Every policy with the same id matches, so several items sharing one id each
				// become a dependency.
				if(environmentPolicy.getId().equals(i.getModelObject().getId())) {
					list.add(container.getIndexOf(i));
					indexes.add(container.getIndexOf(i));
				}
			}
			// matched environmental policies get their own library dependencies
			for(Integer itemIndex : indexes) {
				ImportItemsDependencyProcessorHelper.calculateEnvironmentalPolicyItemDependencies(container.getEnvironmentPolicyImportItem(itemIndex),container);
			}
		}

		private void findAccessPolicyDependencies(
				DeliveryPackageImportItem deliveryPackageImportItem,
				Collection<AccessPolicyImportItem> accessPolicyItems,
				List<Integer> list) {
			// Matches by id in the same way as environmental policies, without the nested library
			// step.
			IDValue accessPolicy = deliveryPackageImportItem.getModelObject().getPolicies().getAccessPolicy();
			for(AccessPolicyImportItem i : accessPolicyItems) {
				if(accessPolicy.getId().equals(i.getModelObject().getId())) {
					list.add(container.getIndexOf(i));
				}
			}
		}

		private void findSecurityPolicyDependencies(
				DeliveryPackageImportItem deliveryPackageImportItem,
				Collection<SecurityPolicyImportItem> securityPolicyItems,
				List<Integer> list) {
			IDValue securityPolicy = deliveryPackageImportItem.getModelObject().getPolicies().getSecurityPolicy();
			for(SecurityPolicyImportItem i : securityPolicyItems) {
				if(securityPolicy.getId().equals(i.getModelObject().getId())) {
					list.add(container.getIndexOf(i));
				}
			}
		}

		public Graph getGraph() {
			return graph;
		}
	}

	/**
	 * Builds a single-vertex graph for an environmental policy, whose only possible dependencies
	 * are libraries from its extra software.
	 */
	private static class EnvironmentalPolicyImportItemGraph {
		private Graph graph;

		public EnvironmentalPolicyImportItemGraph(EnvironmentalPolicyImportItem item, ImportItemsContainer container) {
			graph = new Graph(container.size());
			List<Integer> list = new ArrayList<Integer>();
			// Extra software is optional; without it the policy gets no edges.
			if(item.getModelObject().getExtraSoftware() != null) {
				findLibraryDependencies(item.getModelObject().getExtraSoftware().getIncludedIUs(), container.getThirdPartyLibraryItems(),container,list);
			}
			for(Integer vertex: list){
				graph.addEdge(container.getIndexOf(item), vertex);
			}
		}
	  
		public Graph getGraph() {
			return graph;
		}
	}
	
	private static class Graph { //Directed graph stored as adjacency lists

		private final int vertexSize;//Set the number of Vertex

		private List<Integer>[] adjacencyList;

		/**
		 * Vertices run from 0 to size-1, matching container indexes. An index outside that range
		 * throws ArrayIndexOutOfBoundsException in addEdge or getAdjacencyList.
		 */
		public Graph(int size) {
			this.vertexSize = size;//The Size of the graph represents the vertex Size
			this.adjacencyList = new List[vertexSize];

			for(int i = 0; i < vertexSize; i++) {
				this.adjacencyList[i] = new ArrayList<>();
			}
		}

		/**
		 * There is no duplicate check, so adding the same edge twice stores it twice.
		 */
		public void addEdge(int v, int w) {
			this.adjacencyList[v].add(w);
		}

		public Iterable<Integer> getAdjacencyList(int v) {
			return adjacencyList[v];
		}

	}
}
