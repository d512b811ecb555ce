/*
 * Keeps a Lucene search index of marketplace categories and nodes in step when a third-party
 * library's software is modified or uninstalled, or a software pack version is installed or
 * uninstalled. Each public update takes the MarketplaceIndexer singleton and its searcher and
 * builds a sorted set of categories from the index and from NodeService. It attaches the affected
 * nodes to those categories, then adds, rewrites or deletes category documents keyed by
 * "categoryId" and node documents keyed by "id". Node documents carry per-node version lists,
 * which are read back into SecureCatalogNodeVersions; an uninstall drops one version and removes a
 * node from a category once it has none left. Every update that reaches its try block ends with a
 * commit and a searcher reset under the indexer's lock, even after an exception.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.search;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.ws.marketplace.common.CategoryComparator;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNodeType;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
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

import net.htmlparser.jericho.Config;
import net.htmlparser.jericho.LoggerProvider;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.eclipse.epp.internal.mpc.core.service.Categories;
import org.eclipse.epp.internal.mpc.core.service.Category;
import org.eclipse.epp.internal.mpc.core.service.Node;
import org.osgi.framework.Version;

public class MarketplaceSearchIndexUtil {

	/**
	 * Read once when the class loads; the per-step info logs are written only when the property is
	 * exactly "true".
	 */
	private static final boolean DEBUG = "true".equals(System.getProperty("com.privavik.pulse.delivery.search.debug"));

	/**
	 * Collects the library's categories without attaching nodes (createNode false), then lets
	 * updateCategoryUninstall strip this library version from each indexed node. Nodes that keep
	 * other versions are rewritten with their reduced version lists. The remaining library nodes
	 * are deleted from the index if present.
	 */
	public static void updateIndexLibrarySoftwareUninstall(ThirdPartyLibrary lib, ThirdPartyLibraryVersion libVersion,
			ThirdPartyLibrarySoftware software) {

		if (DEBUG) {
			DeliveryLog.io().info(MessageFormat.format("Updating index for software {0}", software.getId()));
		}

		MarketplaceIndexer indexer = MarketplaceIndexer.getInstance();
		configureHtmlParserLogger();
		// The searcher is only asked for when an indexer exists; both are needed, otherwise
		// nothing is written and no commit happens.
		IndexSearcher searcher = indexer == null ? null : indexer.getSearcher();

		if (indexer == null || searcher == null) {
			DeliveryLog.io().log(Level.WARNING, "Search index must be initialized");
			return;
		}

		try {
			// get software categories with his nodes
			Category sdcCat = NodeService.getSDCCategory();
			// is already on the index ?
			Category indexedCat = getCategoryFromIndex(searcher, sdcCat.getId());
			if (indexedCat == null) {
				indexedCat = sdcCat;
			}
			// get all nodes for each category
			Collection<SecureCatalogNode> bdCategoryNodes = NodeService.getLibraryNodes(lib, software);

			// A TreeSet ignores an add when the comparator ranks it equal to an element already
			// present, so whichever category is added first stays in the set.
			TreeSet<Category> indexCategories = new TreeSet<Category>(new CategoryComparator());
			// always use the sdc category coming from the index, so the nodes
			// are up to date
			indexCategories.add(indexedCat);

			// procces all nodes differences and create or modify the existing
			// one
			processLibraryNodeCategories(searcher, indexedCat, bdCategoryNodes, indexCategories, false);

			// populate all the categories on both sets
			populateNodesCategories(bdCategoryNodes, indexCategories);

			// Update all the nodes
			Map<String, SecureCatalogNodeVersions> nodeVersionsMap = new HashMap<String, SecureCatalogNodeVersions>();
			// Gets the category nodes that still hold versions after the uninstall; these are
			// rewritten below, not deleted.
			Set<Node> nodesToRemove = new HashSet<Node>();
			updateCategoryUninstall(indexer, searcher, indexCategories, nodeVersionsMap, nodesToRemove, lib.getId(),
					SecureCatalogNodeType.LIBRARY, libVersion.getVersion());

			// Takes the queued nodes out of the library's node list, so the delete loop below
			// cannot remove a node that is about to be rewritten.
			cleanNodesToRemove(bdCategoryNodes, nodesToRemove);

			// all the nodes that are not on the set
			for (SecureCatalogNode node : bdCategoryNodes) {
				Term termNode = new Term("id", node.getId());
				TopDocs results = searcher.search(new TermQuery(termNode), 10);
				// Only a single hit counts; a node that is not indexed, or has several documents,
				// is left alone. The searcher was taken before these writes and is reset only in
				// the finally block, so lookups see the index as it was at the start.
				if (results.scoreDocs.length == 1) {
					// we delete this one because there is no reference in any
					// category
					indexer.getWriter().deleteDocuments(termNode);
				}
			}

			// remaining nodes after category removed
			for (Node node : nodesToRemove) {
				Term termNode = new Term("id", node.getId());
				TopDocs results = searcher.search(new TermQuery(termNode), 10);
				if (results.scoreDocs.length == 1) {
					// The cast holds because the queued nodes come from getCategoryFromDocument,
					// which builds SecureCatalogNode instances. Their versions come from
					// nodeVersionsMap, already reduced by the uninstall.
					Document nodeDoc = indexer.getNodeDocument((SecureCatalogNode) node, nodeVersionsMap.get(node
							.getId()));
					indexer.getWriter().updateDocument(termNode, nodeDoc);
				}
			}
		} catch (IOException e) {
			DeliveryLog.io().log(Level.WARNING, "Can not update index for library " + software.getId(), e);
		} finally {
			try {
				// Runs even after an IOException, so writes made before a failure are still
				// committed. The reset happens while holding the indexer's monitor.
				indexer.getWriter().commit();
				synchronized (indexer) {
					indexer.resetSearcher();
				}
			} catch (CorruptIndexException e) {
				DeliveryLog.io().log(Level.WARNING, "Can not update index for library " + software.getId(), e);
			} catch (IOException e) {
				DeliveryLog.io().log(Level.WARNING, "Can not update index for library " + software.getId(), e);
			}
		}

	}

	/**
	 * For every category of each database node, except the given one, looks the category up in the
	 * index. A category not found is added from the node's own copy. A category that is found is
	 * added as its index copy, once per id. With createNode true, the node is appended to a
	 * fetched copy that is not yet in the set. Example: a node in the given category and in an
	 * indexed category B adds B's index copy.
	 */
	protected static void processLibraryNodeCategories(IndexSearcher searcher, Category category,
			Collection<SecureCatalogNode> bdCategoryNodes, TreeSet<Category> indexCategories, boolean createNode)
			throws CorruptIndexException, IOException {

		for (SecureCatalogNode dbNode : bdCategoryNodes) {
			// Nodes with no category list contribute nothing.
			if (dbNode.getCategories() == null) {
				continue;
			}
			for (Category nodeCat : dbNode.getCategories().getCategory()) {
				// The given category is already in the set, so it is skipped.
				if (nodeCat.getId().equals(category.getId())) {
					continue;
				}
				// create or modify an existing category
				Category updateCat = getCategoryFromIndex(searcher, nodeCat.getId());
				// A category not in the index is added as the node's own object;
				// populateNodesCategories fills in its nodes later.
				if (updateCat == null) {
					indexCategories.add(nodeCat);
					continue;
				}

				boolean exists = false;
				// The existing check is by id against every member of the set, not through the
				// set's comparator.
				for (Category indexCat : indexCategories) {
					if (indexCat.getId().equals(updateCat.getId())) {
						if (createNode) {
							updateCat.getNode().add(dbNode);
						}
						exists = true;
						break;
					}
				}

				if (!exists) {
					if (createNode) {
						updateCat.getNode().add(dbNode);
					}
					indexCategories.add(updateCat);
				}
			}
		}

	}

	/**
	 * Removes from the caller's collection, through its iterator, every node whose id matches a
	 * queued node. The collection must support iterator removal.
	 */
	private static void cleanNodesToRemove(Collection<SecureCatalogNode> bdCategoryNodes, Set<Node> nodesToRemove) {
		// nodes kept for an update must not be deleted from the index
		for (Iterator<SecureCatalogNode> it = bdCategoryNodes.iterator(); it.hasNext();) {
			SecureCatalogNode node = it.next();
			for (Node removeNode : nodesToRemove) {
				if (node.getId().equals(removeNode.getId())){
					it.remove();
					break;
				}
			}
		}
	}

	/**
	 * For each category, reloads its single index document with getCategoryFromDocument, which
	 * also fills nodeVersionsMap from the node documents. For each node in the category, the
	 * matching indexed node by id loses the given version if its type and software id match. A
	 * node left with no versions leaves the category, otherwise it is queued in nodesToRemove.
	 * Finally the category document is deleted if empty, else rewritten.
	 */
	protected static void updateCategoryUninstall(MarketplaceIndexer indexer, IndexSearcher searcher,
			SortedSet<Category> customIndexCategories, Map<String, SecureCatalogNodeVersions> nodeVersionsMap,
			Set<Node> nodesToRemove, String idSoftware, SecureCatalogNodeType type, Version version)
			throws IOException, CorruptIndexException {
		// update all the index categories
		for (Category category : customIndexCategories) {
			// Key derivation: a null id becomes "sdc-" plus the name, and whitespace becomes "+".
			// Example: name "My Tools" gives "sdc-My+Tools", and id "a b" gives "a+b".
			String categoryId = category.getId() == null ? "sdc-" + category.getName() : category.getId();
			categoryId = categoryId.replaceAll("\\s", "+");
			Term term = new Term("categoryId", categoryId);
			TopDocs catTopDocs = searcher.search(new TermQuery(term), 10);
			// Categories with no document, or several, are skipped.
			if (catTopDocs.scoreDocs.length == 1) {
				Document doc = searcher.doc(catTopDocs.scoreDocs[0].doc);
				Category currentCat = getCategoryFromDocument(doc, searcher, nodeVersionsMap);
				// iterate over un-installed nodes
				for (Node node : category.getNode()) {
					// A node without id cannot be matched against the indexed nodes.
					if (node.getId() == null) {
						continue;
					}
					for (Iterator<Node> iterator = currentCat.getNode().iterator(); iterator.hasNext();) {
						Node catNode = iterator.next();
						if (node.getId().equals(catNode.getId())) {
							SecureCatalogNodeVersions nodeVersions = nodeVersionsMap.get(node.getId());
							// A node with no recorded versions is taken out of the category here,
							// and through the else branch below it is still queued in
							// nodesToRemove.
							if (nodeVersions == null){
								iterator.remove();
							} else {
								// Example: a node of pack P holding {1.0, 2.0}; uninstalling P 1.0
								// leaves {2.0}, so the node stays and is queued. Uninstalling 2.0
								// later empties the list and removes it from the category.
								if (type.equals(nodeVersions.getType()) && idSoftware.equals(nodeVersions.getSdcId())
										&& nodeVersions.getVersions().contains(version)) {
									nodeVersions.getVersions().remove(version);
								}
							}
							if (nodeVersions != null && nodeVersions.getVersions().isEmpty()) {
								// if node has been completely removed
								// from this category then remove it
								iterator.remove();
								// Fall out to the end, we are removing
								// the node ok.
							} else {
								// otherwise keep the node to update it
								// outside
								nodesToRemove.add(catNode);
							}
						}
					}
				}

				// A category left without nodes loses its document; otherwise it is rebuilt from
				// the reduced node list under the same key.
				if (currentCat.getNode().isEmpty()) {
					indexer.getWriter().deleteDocuments(term);
				} else {
					Document newdoc = indexer.getCategoryDocument(currentCat);
					indexer.getWriter().updateDocument(term, newdoc);
				}
			}

		}
	}

	/**
	 * Merges index and database categories with createNode true, attaches the library's nodes, and
	 * writes category documents only when there are nodes. Each node is then rewritten keeping the
	 * versions stored on its current document, or added with versions taken from NodeService when
	 * it is new.
	 */
	public static void updateIndexLibrarySoftwareModification(ThirdPartyLibrary lib, ThirdPartyLibrarySoftware software) {

		if (DEBUG) {
			DeliveryLog.io().info(MessageFormat.format("Updating index for software {0}", software.getId()));
		}

		MarketplaceIndexer indexer = MarketplaceIndexer.getInstance();
		configureHtmlParserLogger();
		IndexSearcher searcher = indexer == null ? null : indexer.getSearcher();

		if (indexer == null || searcher == null) {
			DeliveryLog.io().log(Level.WARNING, "Search index must be initialized");
			return;
		}

		try {
			// get software categories with his nodes
			Category sdcCat = NodeService.getSDCCategory();
			// is already on the index ?
			Category indexedCat = getCategoryFromIndex(searcher, sdcCat.getId());
			// A category missing from the index falls back to the one NodeService returns, so the
			// first install can create it.
			if (indexedCat == null) {
				indexedCat = sdcCat;
			}
			// get all nodes for each category
			Collection<SecureCatalogNode> bdCategoryNodes = NodeService.getLibraryNodes(lib, software);

			TreeSet<Category> indexCategories = new TreeSet<Category>(new CategoryComparator());
			// always use the sdc category coming from the index, so the nodes
			// are up to date
			indexCategories.add(indexedCat);

			// procces all nodes differences and create or modify the existing
			// one
			processLibraryNodeCategories(searcher, indexedCat, bdCategoryNodes, indexCategories, true);

			// populate all the categories on both sets
			populateNodesCategories(bdCategoryNodes, indexCategories);
			// now I have all the category updated with his nodes
			// create or modify this categories on the index
			if (!bdCategoryNodes.isEmpty()) {
				// Skipped entirely when the library has no nodes, so categories are then not
				// touched.
				for (Category category : indexCategories) {
					// search a document for this category
					Term term = new Term("categoryId", category.getId());
					// The raw category id is the key here, with no "sdc-" fallback or whitespace
					// replacement as in the pack and uninstall paths.
					TopDocs catTopDocs = searcher.search(new TermQuery(term), 10);
					// One hit is rewritten and none is added; several matching documents leave the
					// category unchanged.
					if (catTopDocs.scoreDocs.length == 1) {
						// customize doc and update it
						Document doc = indexer.getCategoryDocument(category);
						indexer.getWriter().updateDocument(term, doc);
					} else if (catTopDocs.scoreDocs.length == 0) {
						// create and add new document
						Document newdoc = indexer.getCategoryDocument(category);
						indexer.getWriter().addDocument(newdoc);
					}
				}
			}

			Map<String, SecureCatalogNodeVersions> nodeVersionsMap = new HashMap<String, SecureCatalogNodeVersions>();
			// The map filled here is read only for nodes not yet in the index.
			NodeService.getCatalogNodeVersionsForLibrary(nodeVersionsMap, lib, bdCategoryNodes);

			// update all the INDEXED nodes
			for (SecureCatalogNode node : bdCategoryNodes) {
				if (DEBUG) {
					DeliveryLog.io().info(MessageFormat.format("Searching for index {0}", node.getId()));
				}

				Term termNode = new Term("id", node.getId());
				TopDocs results = searcher.search(new TermQuery(termNode), 10);
				if (results.scoreDocs.length == 1) {
					if (DEBUG) {
						DeliveryLog.io().info(MessageFormat.format("Updating index {0}", node.getId()));
					}

					// An indexed node keeps the versions stored on its own document; NodeService's
					// map is not consulted for it.
					Document rdoc = searcher.doc(results.scoreDocs[0].doc);
					// update the doc
					Document nodeDoc = indexer.getNodeDocument(node, getNodeVersionFromDocument(rdoc));
					indexer.getWriter().updateDocument(termNode, nodeDoc);
				} else if (results.scoreDocs.length == 0) {
					if (DEBUG) {
						DeliveryLog.io().info(MessageFormat.format("Updating index {0}", node.getId()));
					}

					// create new doc on the index with the matching versions
					Document nodeDoc = indexer.getNodeDocument(node, nodeVersionsMap.get(node.getId()));
					indexer.getWriter().addDocument(nodeDoc);
				}
			}
		} catch (IOException e) {
			DeliveryLog.io().log(Level.WARNING, "Can not update index for library " + software.getId(), e);
		} finally {
			try {
				indexer.getWriter().commit();
				synchronized (indexer) {
					indexer.resetSearcher();
				}
			} catch (CorruptIndexException e) {
				DeliveryLog.io().log(Level.WARNING, "Can not update index for library " + software.getId(), e);
			} catch (IOException e) {
				DeliveryLog.io().log(Level.WARNING, "Can not update index for library " + software.getId(), e);
			}
		}

	}

	/**
	 * Sets the HTML parser's java.util.logging level to FINEST when the marketplace debug property
	 * is "true". Otherwise it turns that logger off and disables the parser's logger provider.
	 * Only the two library updates call it.
	 */
	private static void configureHtmlParserLogger() {
		if ("true".equals(System.getProperty("com.privavik.pulse.delivery.marketplace.debug"))) {
			Logger.getLogger("net.htmlparser.jericho").setLevel(Level.FINEST);
		} else {
			Logger.getLogger("net.htmlparser.jericho").setLevel(Level.OFF);
			Config.LoggerProvider = LoggerProvider.DISABLED;
		}
	}

	/**
	 * Starts from every category already on the index, adds the pack's node categories with their
	 * nodes, and appends this pack version to each node's document. A node not yet indexed gets a
	 * new document. It then writes every category in the set, including those the pack does not
	 * touch.
	 */
	public static void updateIndexSoftwarePackInstall(SoftwarePackVersion pack) {

		if (DEBUG) {
			DeliveryLog.io().info(
					MessageFormat.format("Updating index for software pack {0} version {1}", pack.getId(),
							pack.getVersion()));
		}

		// The nodes are loaded before the index check, so NodeService is queried even when the
		// update then returns early.
		Collection<SecureCatalogNode> nodes = NodeService.getPackVersionNodes(pack);

		MarketplaceIndexer indexer = MarketplaceIndexer.getInstance();
		IndexSearcher searcher = indexer == null ? null : indexer.getSearcher();
		if (indexer == null || searcher == null) {
			DeliveryLog.io().log(Level.WARNING, "Search index must be initialized");
			return;
		}

		try {
			// The starting set holds at most 100 categories, the cap in getAllCategoryDocuments.
			TreeSet<Category> indexCategories = new TreeSet<Category>(new CategoryComparator());
			// start from all the categories already on the index
			indexCategories.addAll(getAllCategoriesOnIndex(searcher));

			// populate all the categories on both sets
			populateNodesCategories(nodes, indexCategories);
			// now I have all the category updated with his nodes
			// create or modify this categories on the index
			for (SecureCatalogNode node : nodes) {
				// search doc
				Term termNode = new Term("id", node.getId());
				TopDocs results = searcher.search(new TermQuery(termNode), 10);
				if (results.scoreDocs.length == 1) {
					Document searchedDoc = searcher.doc(results.scoreDocs[0].doc);
					SecureCatalogNodeVersions nodeVersions = getNodeVersionFromDocument(searchedDoc);

					// The version is added to those already stored, so a node shared by several
					// pack versions collects them all; its stored software id and type are kept.
					nodeVersions.addVersion(pack.getVersion());
					Document doc = indexer.getNodeDocument(node, nodeVersions);
					indexer.getWriter().updateDocument(termNode, doc);
				} else if (results.scoreDocs.length == 0) {
					// create new doc on the index with the matching versions
					SecureCatalogNodeVersions nodeVersions = new SecureCatalogNodeVersions(node.getId(), pack.getId(),
							SecureCatalogNodeType.SOFTWARE_PACK);
					nodeVersions.addVersion(pack.getVersion());
					Document nodeDoc = indexer.getNodeDocument(node, nodeVersions);
					indexer.getWriter().addDocument(nodeDoc);
				}
			}

			// Uses the same key derivation as updateCategoryUninstall, so a nameless-id category
			// built here is found there.
			for (Category category : indexCategories) {
				String categoryId = category.getId() == null ? "sdc-" + category.getName() : category.getId();
				categoryId = categoryId.replaceAll("\\s", "+");
				Term term = new Term("categoryId", categoryId);
				TopDocs catTopDocs = searcher.search(new TermQuery(term), 10);
				if (catTopDocs.scoreDocs.length == 1) {
					// customize doc and update it
					Document doc = indexer.getCategoryDocument(category);
					indexer.getWriter().updateDocument(term, doc);
				} else if (catTopDocs.scoreDocs.length == 0) {
					// create and add new document
					Document newdoc = indexer.getCategoryDocument(category);
					indexer.getWriter().addDocument(newdoc);
				}

			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Can not update index for pack version " + pack.getId(), e);
		} finally {
			try {
				indexer.getWriter().commit();
				synchronized (indexer) {
					indexer.resetSearcher();
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Can not update index for pack version " + pack.getId(), e);
			}
		}

	}

	/**
	 * Rebuilds each category document without gathering versions; categories the comparator ranks
	 * equal keep only the first.
	 */
	public static SortedSet<Category> getAllCategoriesOnIndex(IndexSearcher searcher) throws IOException {
		SortedSet<Category> categorySet = new TreeSet<Category>(new CategoryComparator());
		List<Document> categoriesDocs = getAllCategoryDocuments(searcher);
		for (Document doc : categoriesDocs) {
			categorySet.add(getCategoryFromDocument(doc, searcher, null));
		}
		return categorySet;
	}

	/**
	 * Returns null when no category document has this id.
	 */
	public static Category getCategoryFromIndex(IndexSearcher searcher, String id) throws CorruptIndexException,
			IOException {
		Document rdoc = getCategoryDocument(searcher, id);
		if (rdoc == null) {
			return null;
		}
		return getCategoryFromDocument(rdoc, searcher, null);
	}

	/**
	 * Both the "category" type and the id must match. Up to five hits are fetched but the loop
	 * returns the first, and the method returns null when there is none.
	 */
	private static Document getCategoryDocument(IndexSearcher searcher, String id) throws IOException {
		BooleanQuery query = new BooleanQuery();
		query.add(new BooleanClause(new TermQuery(new Term("type", "category")), BooleanClause.Occur.MUST));
		query.add(new BooleanClause(new TermQuery(new Term("categoryId", id)), BooleanClause.Occur.MUST));
		TopDocs catTopDocs = searcher.search(query, 5);
		for (int i = 0; i < catTopDocs.scoreDocs.length; i++) {
			return searcher.doc(catTopDocs.scoreDocs[i].doc);
		}
		return null;
	}

	private static List<Document> getAllCategoryDocuments(IndexSearcher searcher) throws IOException {
		List<Document> docs = new ArrayList<Document>();
		Term term = new Term("type", "category");
		// At most 100 category documents are returned; any beyond that are not seen.
		TopDocs results = searcher.search(new TermQuery(term), 100);
		for (int i = 0; i < results.scoreDocs.length; i++) {
			docs.add(searcher.doc(results.scoreDocs[i].doc));
		}
		return docs;
	}

	/**
	 * Returns null when sdcid, nodetype or id is missing. The node type is upper-cased to an enum
	 * name, for example "software_pack" gives SOFTWARE_PACK; an unknown name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static SecureCatalogNodeVersions getNodeVersionFromDocument(Document doc) {
		String soft = doc.get("sdcid");
		String nodeField = doc.get("nodetype");
		String id = doc.get("id");

		if (soft == null || nodeField == null || id == null) {
			return null;
		}

		SecureCatalogNodeVersions nodeVersions = new SecureCatalogNodeVersions(id, soft,
				SecureCatalogNodeType.valueOf(nodeField.toUpperCase()));
		Field[] fieldVersions = doc.getFields("nodeversion");
		if (fieldVersions == null) {
			return nodeVersions;
		}
		for (Field field : fieldVersions) {
			// Each stored version is parsed with OSGi rules, for example "1.2" becomes 1.2.0.
			nodeVersions.addVersion(Version.parseVersion(field.stringValue()));
		}

		return nodeVersions;
	}

	/**
	 * Linear search by node id; returns the first match, or null.
	 */
	public static SecureCatalogNodeVersions getNodeVersionsForNode(SecureCatalogNode node,
			Set<SecureCatalogNodeVersions> nodesVersionsFromIndex) {
		for (SecureCatalogNodeVersions versions : nodesVersionsFromIndex) {
			if (node.getId().equals(versions.getNodeId())) {
				return versions;
			}
		}
		return null;
	}

	/**
	 * Unlike the library uninstall, the categories come only from the pack's own nodes, with no
	 * merge from the index. The rest follows the same steps: reduce versions, rewrite queued
	 * nodes, delete the rest.
	 */
	public static void updateIndexSoftwarePackUninstall(SoftwarePackVersion pack) {

		if (DEBUG) {
			DeliveryLog.io().info(
					MessageFormat.format("Updating index for software pack {0} version {1}", pack.getId(),
							pack.getVersion()));
		}

		Collection<SecureCatalogNode> nodes = NodeService.getPackVersionNodes(pack);

		MarketplaceIndexer indexer = MarketplaceIndexer.getInstance();
		IndexSearcher searcher = indexer == null ? null : indexer.getSearcher();
		if (indexer == null || searcher == null) {
			DeliveryLog.io().log(Level.WARNING, "Search index must be initialized");
			return;
		}

		try {
			TreeSet<Category> indexCategories = new TreeSet<Category>(new CategoryComparator());

			// The set holds the nodes' own category objects, with the nodes attached;
			// updateCategoryUninstall then reloads each one from the index by key.
			populateNodesCategories(nodes, indexCategories);

			Map<String, SecureCatalogNodeVersions> nodeVersionsMap = new HashMap<String, SecureCatalogNodeVersions>();
			Set<Node> nodesToRemove = new HashSet<Node>();
			updateCategoryUninstall(indexer, searcher, indexCategories, nodeVersionsMap, nodesToRemove, pack.getId(),
					SecureCatalogNodeType.SOFTWARE_PACK, pack.getVersion());

			cleanNodesToRemove(nodes, nodesToRemove);

			// all the nodes that are not on the set
			for (SecureCatalogNode node : nodes) {
				Term termNode = new Term("id", node.getId());
				TopDocs results = searcher.search(new TermQuery(termNode), 10);
				if (results.scoreDocs.length == 1) {
					// we delete this one because there is no reference in any
					// category
					indexer.getWriter().deleteDocuments(termNode);
				}
			}

			// remaining nodes after category removed
			for (Node node : nodesToRemove) {
				Term termNode = new Term("id", node.getId());
				TopDocs results = searcher.search(new TermQuery(termNode), 10);
				if (results.scoreDocs.length == 1) {
					Document nodeDoc = indexer.getNodeDocument((SecureCatalogNode) node, nodeVersionsMap.get(node
							.getId()));
					indexer.getWriter().updateDocument(termNode, nodeDoc);
				}
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Can not update index for pack version " + pack.getId(), e);
		} finally {
			try {
				indexer.getWriter().commit();
				synchronized (indexer) {
					indexer.resetSearcher();
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Can not update index for pack version " + pack.getId(), e);
			}
		}
	}

	/**
	 * Rebuilds a category from its id, name and url, then looks up each "nodeid" by the node's
	 * "id" field. It builds a SecureCatalogNode from the first hit with company, name, body,
	 * categories and counters; ids with no node document are dropped.
	 */
	public static Category getCategoryFromDocument(Document catDoc, IndexSearcher searcher,
			Map<String, SecureCatalogNodeVersions> nodeVersionsMap) throws CorruptIndexException, IOException {
		// catid
		String categoryid = catDoc.get("categoryId");
		// caturl
		String caturl = catDoc.get("caturl");
		// catname
		String catname = catDoc.get("catname");
		Category category = new Category();
		category.setId(categoryid);
		category.setName(catname);
		category.setUrl(caturl);
		// nodeid
		ArrayList<Node> nodeList = new ArrayList<Node>();
		category.setNode(nodeList);
		Field[] fieldNodes = catDoc.getFields("nodeid");
		if (fieldNodes == null) {
			return category;
		}
		for (Field field : fieldNodes) {
			String nodeId = field.stringValue();
			Term termNode = new Term("id", nodeId);
			TopDocs nodeResults = searcher.search(new TermQuery(termNode), 10);
			if (nodeResults.scoreDocs.length > 0) {
				Document nodeDoc = searcher.doc(nodeResults.scoreDocs[0].doc);
				String id = nodeDoc.get("id");
				SecureCatalogNode node = new SecureCatalogNode(id);
				node.setCompanyname(nodeDoc.get("ncompany"));
				node.setName(nodeDoc.get("nname"));
				node.setBody(nodeDoc.get("nbody"));
				node.setCategories(new Categories());
				node.getCategories().setCategory(new ArrayList<Category>());
				Field[] categories = nodeDoc.getFields("catId");
				if (categories != null) {
					for (Field catId : categories) {
						Category cat = new Category();
						String string = catId.stringValue();
						cat.setId(string);
						// A node category is kept only when its category document exists, and only
						// its id and name are filled in.
						Document doc = getCategoryDocument(searcher, string);
						if (doc != null) {
							cat.setName(doc.get("catname"));
							node.getCategories().getCategory().add(cat);
						}
					}
				}
				String favorited = nodeDoc.get("favorited");
				if (favorited != null) {
					node.setFavorited(Integer.valueOf(favorited));
				}
				String alltimeinstalls = nodeDoc.get("alltimeinstalls");
				String recentinstalls = nodeDoc.get("recentinstalls");
				// Missing install counters default to 0, while a missing favorited count is left
				// unset.
				node.setSdcAllTimeInstalls(alltimeinstalls == null ? 0 : Integer.valueOf(alltimeinstalls));
				node.setSdcRecentInstalls(recentinstalls == null ? 0 : Integer.valueOf(recentinstalls));

				// Callers pass null when they only need the category, as getCategoryFromIndex and
				// getAllCategoriesOnIndex do, so no versions are collected then.
				if (nodeVersionsMap != null) {
					SecureCatalogNodeVersions versions = getNodeVersionFromDocument(nodeDoc);
					if (versions != null) {
						nodeVersionsMap.put(node.getId(), versions);
					}
				}
				nodeList.add(node);
			}
		}

		return category;
	}

	/**
	 * For each category of each node, the node is added to every set member with the same id, or
	 * the same name when the id is null, if the set already holds an equal category. Otherwise the
	 * node's own category gets the node and joins the set. Any exception skips the rest of that
	 * node's categories after a warning; a node with null categories is skipped this way.
	 */
	public static void populateNodesCategories(Collection<SecureCatalogNode> bdCategoryNodes,
			SortedSet<Category> indexCategories) {
		// TODO Optimize this steps
		for (SecureCatalogNode node : bdCategoryNodes) {
			try {
				for (Category category : node.getCategories().getCategory()) {
					if (indexCategories.contains(category)) {
						if (category.getId() != null) {
							for (Category addCat : indexCategories) {
								if (category.getId().equals(addCat.getId()) && !containsNode(addCat.getNode(), node)) {
									addCat.getNode().add(node);
								}
							}
						} else if (category.getName() != null) {
							for (Category addCat : indexCategories) {
								if (category.getName().equals(addCat.getName())
										&& !containsNode(addCat.getNode(), node)) {
									addCat.getNode().add(node);
								}
							}
						}
					} else {
						// The node's own category object is changed and inserted, so a later node
						// with an equal category finds it through contains.
						if (!containsNode(category.getNode(), node)) {
							category.getNode().add(node);
						}
						indexCategories.add(category);
					}
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Can not add node" + node.getName() + " to search index", e);
			}
		}

	}

	/**
	 * Compares by id when the element has one, otherwise by name; list entries lacking that field
	 * never match. Example: an element without id and named "X" matches any listed node named "X".
	 */
	private static boolean containsNode(List<Node> nodeList, Node element) {
		if (element.getId() != null) {
			for (Node node : nodeList) {
				if (node.getId() != null && node.getId().equals(element.getId())) {
					return true;
				}
			}
		} else {
			for (Node node : nodeList) {
				if (node.getName() != null && node.getName().equals(element.getName())) {
					return true;
				}
			}
		}
		return false;
	}

}
