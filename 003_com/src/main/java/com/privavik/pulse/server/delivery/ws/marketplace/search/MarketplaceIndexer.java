/*
 * Keeps one Lucene index per VM of secure catalog nodes and their categories, rebuilt from an
 * empty data directory each time the singleton is created. indexNodes turns each node into a
 * document of searchable and stored fields, then adds one document per collected category and
 * commits once; a failure on a single item is logged and skipped. Every document carries an
 * unstored type field, node or category, which reset uses to delete everything and which queries
 * use to tell the two kinds apart. Searchers are handed out only after indexNodes has run, and one
 * read-only searcher is cached until resetSearcher reopens it.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.search;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.marketplace.common.CategoryComparator;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.MarketplaceServlet;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.TextExtractor;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.epp.internal.mpc.core.service.Category;
import org.eclipse.epp.internal.mpc.core.service.Node;

public class MarketplaceIndexer {
	/**
	 * Created lazily by getInstance; it stays null while construction keeps failing, so each later
	 * call tries again.
	 */
	private static MarketplaceIndexer instance = null;
	private IndexWriter writer = null;
	private Directory dir;
	/**
	 * Shared by all callers and sees only commits made before it was opened, so resetSearcher must
	 * be called after reindexing.
	 */
	private IndexSearcher searcher = null;
	/**
	 * Set when indexNodes finishes, even if its commit failed; getSearcher and resetSearcher
	 * return null until then.
	 */
	private boolean indexed = false;

	/**
	 * getIndexDir wipes the directory and the writer is opened with create set to true, so every
	 * instance starts from an empty index.
	 */
	private MarketplaceIndexer() throws IOException {
		dir = new SimpleFSDirectory(getIndexDir());
		writer = new IndexWriter(dir, new StandardAnalyzer(Version.LUCENE_29), true, IndexWriter.MaxFieldLength.UNLIMITED);
	}

	/**
	 * Single instance per vm
	 */
	public static synchronized MarketplaceIndexer getInstance() {
		// The method lock makes concurrent first calls create only one instance; on failure the
		// warning is logged and null is returned.
		if (instance == null) {
			try {
				instance = new MarketplaceIndexer();
			} catch (Exception e) {
				Logger.getLogger(MarketplaceIndexer.class.getName()).log(
						Level.WARNING, "Can not instantiate indexer", e);
			}
		}
		return instance;
	}

	/**
	 * Index a set of secure catalog nodes, adds them to the index, the index
	 * path is then accessible from all instances of MarketplaceIndexer.
	 * @param nodes
	 */
	public void indexNodes(Set<SecureCatalogNode> nodes) {
		// Loaded once before the loop, then searched per node by MarketplaceSearchIndexUtil.
		Set<SecureCatalogNodeVersions> allNodeVersions = NodeService
				.getAllNodeVersions();
		// Ordered and de-duplicated by CategoryComparator, so each category the comparator tells
		// apart gets at most one document.
		SortedSet<Category> categories = new TreeSet<Category>(
				new CategoryComparator());
		for (SecureCatalogNode node : nodes) {
			// A failure on one node is logged and skipped; the remaining nodes are still indexed.
			try {
				SecureCatalogNodeVersions versions = MarketplaceSearchIndexUtil
						.getNodeVersionsForNode(node, allNodeVersions);
				Document nodeDoc = getNodeDocument(node,
						versions);
				if (nodeDoc != null) {
					writer.addDocument(nodeDoc);
				}
			} catch (Exception e) {
				DeliveryLog
						.io()
						.log(
								Level.WARNING,
								new StringBuilder("Can not add node")
										.append(node.getName()).append(
												" to search index").toString(),
								e);
			}
		}
		// Fills the sorted set from the given nodes; each category it ends up holding is indexed
		// after all node documents.
		MarketplaceSearchIndexUtil.populateNodesCategories(nodes, categories);
		for (Category category : categories) {
			try {
				Document catDoc = getCategoryDocument(category);
				if (catDoc != null) {
					writer.addDocument(catDoc);
				}
			} catch (Exception e) {
				DeliveryLog.io().log(
						Level.WARNING,
						new StringBuilder("Can not add category ")
								.append(category.getName()).append(
										" to search index").toString(), e);
			}
		}
		// A single commit for the whole batch makes the added documents visible to searchers
		// opened afterwards; a failed commit is only logged.
		try {
			writer.commit();
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Can not commit search index", e);
		}
		indexed = true;
	}

	/**
	 * Convert a category from the secure marketplace client to a document
	 * @param category
	 * @return
	 * @throws IOException
	 */
	public Document getCategoryDocument(Category category) throws IOException {
		Document doc = new Document();
		// A category without an id gets a synthetic one, e.g. name Data Tools gives sdc-Data
		// Tools, with the space kept.
		final String catId = category.getId() == null ? new StringBuilder()
				.append("sdc-").append(category.getName()).toString() : category
				.getId();
		doc.add(new Field("categoryId", catId, Field.Store.YES,
				Field.Index.NOT_ANALYZED));
		if (category.getUrl() != null) {
			doc.add(new Field("caturl", category.getUrl(), Field.Store.YES,
					Field.Index.NOT_ANALYZED));
		}
		if (category.getName() != null) {
			doc.add(new Field("catname", category.getName(), Field.Store.YES,
					Field.Index.ANALYZED));
		}
		// One stored nodeid value per member node; getAllCategories searches this field to find
		// the categories that hold given nodes.
		if (category.getNode() != null && !category.getNode().isEmpty()) {
			for (Node node : category.getNode()) {
				doc.add(new Field("nodeid", node.getId(), Field.Store.YES,
						Field.Index.NOT_ANALYZED));
			}
		}
		// Indexed but not stored, so it can drive queries and deletes but cannot be read back from
		// a hit.
		doc.add(new Field("type", "category", Field.Store.NO, Field.Index.NOT_ANALYZED));
		return doc;
	}

	/**
	 * Convert a secure marketplace catalog to a valid document
	 * @param node
	 * @param versions
	 * @return
	 * @throws IOException
	 */
	public Document getNodeDocument(SecureCatalogNode node,
			SecureCatalogNodeVersions versions)
			throws IOException {
		Document doc = new Document();
		// Indexing routine:

		if (node.getCompanyname() != null) {
			// Reader-based fields are tokenized for search but not stored; the n-prefixed twin
			// keeps the exact value retrievable.
			doc.add(new Field("company", new StringReader(node.getCompanyname())));
			doc.add(new Field("ncompany", node.getCompanyname(),
					Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		if (node.getName() != null) {
			// Each name token becomes all its substrings of three or more characters, boosted 1.5,
			// so partial words in a name still match.
			for (String substring : getSubstrings(node.getName())) {
				Field f = new Field("name", new StringReader(substring));
				f.setBoost(1.5f);
				doc.add(f);
			}
			doc.add(new Field("nname", node.getName(), Field.Store.YES,
					Field.Index.NOT_ANALYZED));
		}
		if (node.getBody() != null) {
			// body holds the tag-free text for search; nbody stores the same extracted text
			// unanalyzed so it can be read back.
			doc.add(new Field("body", extractBodyText(node)));
			doc.add(new Field("nbody", extractBody(node), Field.Store.YES,
					Field.Index.NOT_ANALYZED));
		}
		if (node.getCategories() != null
				&& node.getCategories().getCategory() != null) {
			for (Category category : node.getCategories().getCategory()) {
				// A category without a name adds no "category" field.
				if (category.getName() != null) {
					doc.add(new Field("category", new StringReader(category
							.getName())));
				}
				// Stored unanalyzed so searchCategories can match ids exactly; without an id, the
				// name gives one with whitespace turned into plus signs, e.g. Data Tools becomes
				// sdc-Data+Tools.
				if (category.getId() != null) {
					doc.add(new Field("catId", category.getId(), Field.Store.YES,
							Field.Index.NOT_ANALYZED));
				} else if (category.getName() != null){
					String catId = new StringBuilder().append("sdc-").append(category.getName()).toString();
					catId = catId.replaceAll("\\s", "+");
					doc.add(new Field("catId", catId, Field.Store.YES,
							Field.Index.NOT_ANALYZED));
				}
			}
		}
		
		// Version metadata is added only when a matching entry was found; each version becomes its
		// own nodeversion value.
		if(versions != null) {
			doc.add(new Field("sdcid", versions.getSdcId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
			doc.add(new Field("nodetype", versions.getType().name(), Field.Store.YES, Field.Index.NOT_ANALYZED));
			for(org.osgi.framework.Version version : versions.getVersions()) {
				doc.add(new Field("nodeversion", version.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
			}
		}
		
		// Install counts are kept as plain decimal strings.
		if(node.getSdcAllTimeInstalls() != null) {
			doc.add(new Field("alltimeinstalls", String.valueOf(node.getSdcAllTimeInstalls()), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		
		if(node.getSdcRecentInstalls() != null) {
			doc.add(new Field("recentinstalls", String.valueOf(node.getSdcRecentInstalls()), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		if (node.getId() != null) {
			Field nodeId = new Field("id", node.getId(), Field.Store.YES,
					Field.Index.NOT_ANALYZED);
			// Boosted 3.0, twice the name boost, so a match on the exact id weighs most in
			// scoring.
			nodeId.setBoost(3.0f);
			doc.add(nodeId);
		}
		doc
				.add(new Field("type", "node", Field.Store.NO,
						Field.Index.NOT_ANALYZED));
		return doc;
	}

	/**
	 * Splits on spaces and returns every substring of each token that is at least three characters
	 * long, sorted and without duplicates; e.g. Web Tools gives Web, Too, Tool, Tools, ool, ools
	 * and ols, while tokens shorter than three characters give nothing and an empty string gives
	 * an empty set.
	 */
	private SortedSet<String> getSubstrings(String string) {
		SortedSet<String> toReturn = null;
		if (string.length() ==  0) {
			return new TreeSet<String>();
		} else {
			toReturn = new TreeSet<String>();
		}
		StringTokenizer tokenizer = new StringTokenizer(string, " ");
		while (tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken();
			for (int i = 0; i < token.length(); i++) {
				final int MIN_WORD_SIZE = 3;
				for (int j = i + MIN_WORD_SIZE; j <= token.length(); j++) {
					toReturn.add(token.substring(i, j));
				}
			}
		}
		return toReturn;
	}

	/**
	 * Strips HTML markup with the Jericho text extractor and wraps the plain text in a Reader for
	 * a tokenized field.
	 */
	private Reader extractBodyText(Node node) throws IOException {
		String body = node.getBody();
		Source source = new Source(body);
		TextExtractor topTextExtractor = new TextExtractor(source);
		StringWriter out = new StringWriter();
		topTextExtractor.writeTo(out);
		String bodyText = out.toString();
		return new StringReader(bodyText);
	}

	/**
	 * Same extraction as extractBodyText, returned as a String for the stored field.
	 */
	private String extractBody(Node node) throws IOException {
		String body = node.getBody();
		Source source = new Source(body);
		TextExtractor topTextExtractor = new TextExtractor(source);
		StringWriter out = new StringWriter();
		topTextExtractor.writeTo(out);
		return out.toString();
	}

	private Directory getDirectory() {
		return dir;
	}

	/**
	 * Closes only the writer; the singleton reference and any cached searcher are left in place.
	 */
	public void close() throws IOException {
		writer.close();
	}

	/**
	 * Exposes the shared writer, so documents added through it still need a commit and
	 * resetSearcher before searches see them.
	 */
	public org.apache.lucene.index.IndexWriter getWriter() {
		return writer;
	}

	public boolean isIndexed() {
		return indexed;
	}

	public synchronized IndexSearcher getSearcher() {
		if (!isIndexed()) {
			return null;
		}

		if (getDirectory() != null && indexed) {
			if (searcher == null) {
				try {
					// The true flag opens it read-only; it is created once and reused until
					// resetSearcher replaces it.
					searcher = new IndexSearcher(dir, true);
				} catch (Exception e) {
					Logger.getLogger(this.getClass().getName()).log(
							Level.WARNING, "Can not create index searcher", e);
				}
			}
		} else {
			return null;
		}
		return searcher;
	}

	public synchronized IndexSearcher resetSearcher() {
		if (!isIndexed()) {
			return null;
		}

		if (getDirectory() != null) {
			try {
				// If close throws, searcher is not cleared, so the check below skips reopening and
				// the old searcher is returned.
				if (searcher != null) {
					searcher.close();
				}
				searcher = null;
			} catch (IOException e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
						"Can not close searcher", e);
			}
			if (searcher == null) {
				try {
					searcher = new IndexSearcher(dir, true);
					// Called only when the new searcher opened without error.
					MarketplaceServlet.cleanCache();
				} catch (Exception e) {
					Logger.getLogger(this.getClass().getName()).log(
							Level.WARNING, "Can not create index searcher", e);
				}
			}
		} else {
			return null;
		}
		return searcher;
	}

	/**
	 * Deletes every node and category document through the unstored type field, then commits and
	 * optimizes; open searchers still show the old documents until resetSearcher runs.
	 */
	public void reset() throws IOException {
		instance.writer.deleteDocuments(new TermQuery(new Term("type", "node")));
		instance.writer.deleteDocuments(new TermQuery(new Term("type", "category")));
		instance.writer.commit();
		instance.writer.optimize();
	}

	private File getBaseDir() {
		// The data directory comes from a JVM system property; when it is unset, null is returned
		// and no index directory can be resolved.
		String path = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
		if (path == null) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
					"com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
			return null;
		}
		return new File(path);
	}

	private File getIndexDir() {
		File baseDir = getBaseDir();
		if (baseDir == null) {
			Logger
					.getLogger(this.getClass().getName())
					.log(
							Level.WARNING,
							"com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
			return null;
		}
		// The index lives at base/work/marketplace; an existing directory is deleted with its
		// contents and recreated, so no index survives a restart.
		File index = new Path(baseDir.getAbsolutePath())
				.append("work").append("marketplace").toFile();
		if (index.exists()) {
			PlatformServices.getInstance().deleteAll(index,
					new NullProgressMonitor());
			index.mkdirs();
		} else {
			index.mkdirs();
		}
		return index;
	}
}
