/*
 * Runs a full-text marketplace search over the Lucene index and collects the matching catalog
 * nodes the caller may see. search turns the user's terms into a query, falling back to a filtered
 * copy of the terms when parsing fails. processQuery then runs that query against the shared
 * searcher from MarketplaceIndexer. Each hit is kept only if its bundled software is in the set
 * available under the action's security policy and software set, and if the action's catalog
 * filter allows it. Kept nodes get their install counts from the index document and are added to
 * the caller's set.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.action.core;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogServices;
import com.privavik.pulse.server.delivery.ws.marketplace.search.MarketplaceIndexer;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

public class MarketplaceSearchActionService {

	/**
	 * Fields a bare term is searched in; a query word may match in any of them.
	 */
	private static final String[] SEARCH_FIELDS = new String[] { "company",
			"body", "title", "category", "name" };

	/**
	 * Read once at class load from a system property; when it is "true", each hit and each hit
	 * rejected by the software check is logged.
	 */
	private static final boolean DEBUG = "true".equals(System
			.getProperty("com.privavik.pulse.delivery.search.debug"));

	
	
	/**
	 * Adds results into the caller's set rather than returning them. A ParseException from the
	 * second parse is not caught and reaches the caller.
	 */
	public static void search(ModelTransaction mtx, String terms, Set<SecureCatalogNode> results,Map<String,String> requestParameters,Collection<String> allowedRecentCatalogNodeIds,AbstractMarketplaceAction abstractMarketplaceAction ) throws ParseException, IOException, InstantiationException, IllegalAccessException{
		Query query = null;
		try {
			MultiFieldQueryParser queryParser = new MultiFieldQueryParser(Version.LUCENE_29, SEARCH_FIELDS, new StandardAnalyzer(Version.LUCENE_29));
			// AND makes every term required, so "foo bar" matches only documents containing both
			// words across the search fields.
			queryParser.setDefaultOperator(QueryParser.Operator.AND);
			query = queryParser.parse(terms);
			
			
			} catch (Exception e) {
				// retry with only letters, digits, spaces and dots kept
				StringBuffer buffer = new StringBuffer();
				// Ensures the filtering warning is logged at most once per search, however many
				// characters are dropped.
				boolean firstInvalid = false;
				for (char c : terms.toCharArray()) {
					if (Character.isLetterOrDigit(c) || c == ' ' || c == '.') {
						buffer.append(c);
					}
					else {
						if (!firstInvalid) {
							firstInvalid = true;
							DeliveryLog.io().log(Level.WARNING,"End-user search for [" + terms + "] had invalid characters or invalid syntax and is being filtered");
						}
					}
				}
				
				
				// An empty string would leave nothing to parse, so a single placeholder word is
				// searched instead.
				if (buffer.length() == 0)
					buffer.append("NOMATCHINVALIDSYNTAX");

				
				// This parser keeps Lucene's default OR operator, so the filtered words need not
				// all appear.
				MultiFieldQueryParser queryParser = new MultiFieldQueryParser(Version.LUCENE_29, SEARCH_FIELDS, new StandardAnalyzer(Version.LUCENE_29));
				query = queryParser.parse(buffer.toString());
		
			}
		processQuery(mtx,results, query,requestParameters, allowedRecentCatalogNodeIds,abstractMarketplaceAction);
	}
	
	private static void processQuery(ModelTransaction mtx, Set<SecureCatalogNode> results,Query query,Map<String,String> requestParameters,Collection<String> allowedRecentCatalogNodeIds,AbstractMarketplaceAction abstractMarketplaceAction) throws IOException, InstantiationException, IllegalAccessException {
		IndexSearcher searcher = MarketplaceIndexer.getInstance().getSearcher();
		// With no searcher available the method returns, and results is left unchanged.
		if (searcher != null)
		{
			SortedSet softwarePackages = SecureCatalogServices.getAvailableSoftware(mtx,abstractMarketplaceAction.security,abstractMarketplaceAction.softwareSet);
			if(softwarePackages==null)return;
			Set<String> categories = new HashSet<String>();
			// The filters value is split on spaces. With two or more tokens the second is used,
			// otherwise the first, and its first four characters (the length of "tid:") are
			// dropped, so "x tid:12" gives category "12". A token shorter than four characters
			// makes substring throw.
			if(requestParameters.get("filters")!= null){
				String[] tokens  = requestParameters.get("filters").split(" ");
				String cat = null;
				if(tokens.length>1){
					 cat = tokens[1].substring("tid:".length());					
				}else{
					 cat = tokens[0].substring("tid:".length());
				}
				
				categories.addAll(Arrays.asList(cat.split(" ")));
				
			}
			
			// Category ids found in allowedRecentCatalogNodeIds are not used as filters; if none
			// remain, only the node-type condition applies.
			categories.removeAll(allowedRecentCatalogNodeIds);
			QueryWrapperFilter filterDocPredicate = null;
			// The filter requires type "node" and at least one of the catId terms, with each id
			// lowercased before matching.
			if(!categories.isEmpty()){
				BooleanQuery filterQuery = new BooleanQuery();
				filterQuery.add(new BooleanClause(new TermQuery(new Term("type", "node")),BooleanClause.Occur.MUST));
				
				BooleanQuery categoryQuery = new BooleanQuery();
				for (String category : categories) {
					categoryQuery.add(new BooleanClause(new TermQuery(new Term("catId", category.toLowerCase())),BooleanClause.Occur.SHOULD));
				}
				filterQuery.add(new BooleanClause(categoryQuery,BooleanClause.Occur.MUST));
				filterDocPredicate = new QueryWrapperFilter(filterQuery);
			}else{
				filterDocPredicate = new QueryWrapperFilter(new TermQuery(new Term("type", "node")));
			}
			
			TopDocs topDocs = null;
			try {
				// At most 200 hits are fetched; any search failure is logged, and the method
				// returns with results unchanged.
				topDocs = searcher.search(query, filterDocPredicate, 200);
			}catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING,"Can not search on index, it could be empty");
			}
				if(topDocs== null) return;
				for (int loop=0;loop<topDocs.scoreDocs.length;loop++)
				{
					Document docd = searcher.doc(topDocs.scoreDocs[loop].doc);
					
					String nodeId	= docd.get("id");
					if (DEBUG) {
						DeliveryLog.io().info(MessageFormat.format("Node {0} found", nodeId));
					}
					
					// Node ids whose bundled software is not in the available set are skipped
					// before the node is looked up.
					if (softwarePackages.contains(NodeService.getBundledSoftwareFor(nodeId))) {
						SecureCatalogNode node	= abstractMarketplaceAction.getSecureCatalogNodesearch(mtx).searchFor(nodeId);
	
						if (node!=null) {
							if (abstractMarketplaceAction.getSecureCatalogFilter().isAllowed(node)) {
								String alltimeInstallsString = docd.get("alltimeinstalls");
								// A missing count stays null, while a non-numeric one makes
								// Integer.valueOf throw NumberFormatException, which ends the
								// search.
								Integer alltimeInstalls = (alltimeInstallsString!=null ? Integer.valueOf(alltimeInstallsString) : null);
								node.setSdcAllTimeInstalls(alltimeInstalls);
								String recentInstallsString = docd.get("recentinstalls");
								Integer recentInstalls = (recentInstallsString!=null ? Integer.valueOf(recentInstallsString) : null);
								node.setSdcRecentInstalls(recentInstalls);
								results.add(node);
							} else {
								DeliveryLog.io().info(MessageFormat.format("Node {0} found but is not included as it is not available for this package", nodeId));
							}
						}
					}
					else {
						if (DEBUG) {
							DeliveryLog.io().info(MessageFormat.format("Node {0} found but is not included based in security policy inclusion", nodeId));
						}
					}
						
					// The cap counts every entry in results, including any the caller put there
					// beforehand, and duplicates add nothing since results is a Set; hits beyond
					// the cap are not examined.
					if (results.size()>=50) // reasonable max
						break;
				}
	}
		
		
		
	}
}
