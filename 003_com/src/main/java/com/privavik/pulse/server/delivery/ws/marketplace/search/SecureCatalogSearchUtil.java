/*
 * Runs queries against the Lucene index that MarketplaceIndexer builds and turns the hits back
 * into marketplace categories. searchCategories finds node documents by category id, keeps nodes
 * that pass the package and filter checks, and attaches each one to its requested category object.
 * getAllCategories finds category documents that list any of the given node ids, spreading the ids
 * over several queries to stay within the Lucene clause limit. Both take their searcher from the
 * indexer singleton, so indexNodes must have run first.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.search;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.server.delivery.ws.marketplace.common.CategoryComparator;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.eclipse.epp.internal.mpc.core.service.Category;
import org.eclipse.epp.internal.mpc.core.service.Node;

public class SecureCatalogSearchUtil {
	
	/**
	 * True only when the system property is exactly the string true; it gates two of the per-hit
	 * log messages.
	 */
	private static final boolean DEBUG = "true".equals(System.getProperty("com.privavik.pulse.delivery.search.debug"));
	
	/**
	 * ids lists the category ids to look for and categories lists those to leave out; categoryId
	 * is a comma-separated string whose first part picks the category each accepted node is
	 * attached to. categories and softwarePackage must not be null.
	 */
	public static SortedSet<Category> searchCategories(
			ISecureCatalogNodeSearch searcher, String[] ids,
			Set<String> categories, ISecureCatalogFilter toInclude, String categoryId, SortedSet<SecureCatalogSoftware> softwarePackage) throws IOException,
			CorruptIndexException, InstantiationException, IllegalAccessException {

		SortedSet<Category> toReturn = new TreeSet<Category>(
				new CategoryComparator());
		IndexSearcher luceneSearcher = MarketplaceIndexer.getInstance()
				.getSearcher();

		// Fill the categories to search
		Set<String> catIds = new HashSet<String>();
		if (ids != null && ids.length > 0) {
			catIds.addAll(Arrays.asList(ids));
		}

		// Exclude categories
		catIds.removeAll(categories);

		// Nothing is searched once the exclusions remove every id, e.g. ids a and b with
		// categories a and b.
		if (catIds.isEmpty()) {
			return toReturn;
		}

		// Create the boolean query for search all categories
		BooleanQuery bQuery = new BooleanQuery();
		// With a MUST clause present, the SHOULD clauses only raise scores: any node document can
		// match, and nodes in the wanted categories rank first among the top 100 hits.
		bQuery.add(new BooleanClause(new TermQuery(new Term("type", "node")),
				BooleanClause.Occur.MUST));
		for (String catId : catIds) {
			Term term = new Term("catId", catId);
			bQuery.add(new BooleanClause(new TermQuery(term),
					BooleanClause.Occur.SHOULD));
		}
		TopDocs docs = luceneSearcher.search(bQuery, 100);
		for (int index = 0; index < docs.scoreDocs.length; index++) {
			Document doc = luceneSearcher
					.doc(docs.scoreDocs[index].doc);
			String id = doc.get("id");
			if (DEBUG) {
				DeliveryLog.io().info(MessageFormat.format("Node {0} found", id));
			}
			// A node is resolved only when its bundled software is in the package; the filter then
			// decides whether it may be attached.
			if (softwarePackage.contains(NodeService.getBundledSoftwareFor(id))) {
				SecureCatalogNode node = searcher.searchFor(id);
				if (node != null) {
					if (toInclude.isAllowed(node)) {
						Category category = null;
						for (Category c : node.getCategories().getCategory()) {
							// For categoryId 12,abc only 12 is compared; the first category with
							// that id is taken, and it and any later category with the same id
							// receive the node, so hits with no such category add nothing.
							String[] categoryIdParts = categoryId.split(",");
							if (category == null && c.getId() != null
									&& c.getId().equals(categoryIdParts[0])) {
								category = c;
							}
							if (category != null && c.getId() != null
									&& c.getId().equals(category.getId())) {
								c.getNode().add(node);
							}
						}
						if (category != null) {
							toReturn.add(category);
						}
					} else {
						DeliveryLog
								.io()
								.info(
										MessageFormat
												.format(
														"Node {0} found but is not included as it is not available for this package",
														id));
					}
				}
			} else {
				if (DEBUG) {
					DeliveryLog
							.io()
							.info(
									MessageFormat
											.format(
													"Node {0} found but is not included based in security policy inclusion",
													id));

				}
			}
		}
		return toReturn;
	}

	/**
	 * Ids are packed into queries of at most the clause limit, so one id more than the limit gives
	 * two queries, the second holding a single clause; an empty input leaves one empty query,
	 * which matches nothing.
	 */
	public static SortedSet<Category> getAllCategories(Set<String> nodes)
			throws IOException {
		SortedSet<Category> categories = new TreeSet<Category>(
				new CategoryComparator());

		Iterator<String> nodesId = nodes.iterator();

		BooleanQuery bQuery = null;
		List<BooleanQuery> nodeQueries = new ArrayList<BooleanQuery>();
		nodeQueries.add(new BooleanQuery());
		bQuery = nodeQueries.get(0);
		while (nodesId.hasNext()) {
			String id = nodesId.next();
			Term term = new Term("nodeid", id);
			if (bQuery.getClauses().length < BooleanQuery.getMaxClauseCount()) {
				bQuery.add(new BooleanClause(new TermQuery(term),
						BooleanClause.Occur.SHOULD));
			} else {
				bQuery = new BooleanQuery();
				bQuery.add(new BooleanClause(new TermQuery(term),
						BooleanClause.Occur.SHOULD));
				nodeQueries.add(bQuery);
			}
		}
		processBooleanQueries(categories, nodeQueries);
		return categories;
	}

	protected static void processBooleanQueries(
			SortedSet<Category> categories, List<BooleanQuery> nodeQueries)
			throws IOException, CorruptIndexException {
		for (BooleanQuery bQuery : nodeQueries) {
			IndexSearcher searcher = MarketplaceIndexer.getInstance()
					.getSearcher();

			if (searcher != null) {
				Term nodeFilterTerm = new Term("type", "category");
				// The result size is the number of category documents, so one search can return
				// every category; the filter keeps node documents out.
				int searchSize = searcher.docFreq(nodeFilterTerm);
				QueryWrapperFilter qwf = new QueryWrapperFilter(new TermQuery(
						nodeFilterTerm));
				TopDocs docs = null;
				try {
					docs = searcher.search(bQuery, qwf, searchSize);
				} catch (Exception e) {
					DeliveryLog
							.io()
							.log(Level.WARNING,
									"Can not search on index, it could be empty");
				}
				// A failed search ends the whole method and skips any remaining queries;
				// categories already collected stay in the set.
				if (docs == null) {
					return;
				}
				for (int index = 0; index < docs.scoreDocs.length; index++) {
					Document doc = searcher
							.doc(docs.scoreDocs[index].doc);
					String categoryId = doc.get("categoryId");
					String caturl = doc.get("caturl");
					String catname = doc.get("catname");
					// Each category is rebuilt from stored fields with an empty node list; the
					// sorted set drops entries the comparator treats as equal, such as a category
					// hit by two queries.
					Category category = new Category();
					category.setId(categoryId);
					category.setName(catname);
					category.setUrl(caturl);
					category.setNode(new ArrayList<Node>());
					categories.add(category);
				}
			}
		}
	}

}
