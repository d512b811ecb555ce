/*
 * Serves the featured, popular and favorites listings of a managed marketplace, including the
 * parameterised "/featured/%" route. printXML creates an empty sorted node set with getNodeSet and
 * derives the origin parent id from the selected path. FeaturedMarketplaceActionService then fills
 * that set inside a ModelTransaction, and FeaturedNodesMarshaller writes the set as XML. If the
 * lookup fails before marshalling starts, the failure is logged and the nodes gathered so far are
 * still written. The transaction is unlocked on every path.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed.action;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.FeaturedMarketplaceActionService;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketplacePath;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.model.marshallers.FeaturedNodesMarshaller;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

@MarketplacePath(
	path={
		"/featured/api/p", 
		"/popular/top/api/p", 
		"/favorites/top/api/p",
		"/featured/%/api/p"}, 
	managed = true)
public class ManagedFeaturedMarketplaceAction extends AbstractManagedMarketplaceAction {

	// Sorts nodes by name, ignoring case, and uses CompareUtil.nullSafeCompare when either name is
	// null. Because a TreeSet uses this comparator, two nodes whose names differ only in case
	// count as duplicates, and only the first one added is kept.
	private final class SDCNameComparator implements Comparator<SecureCatalogNode> {
		public int compare(SecureCatalogNode o1, SecureCatalogNode o2) {
			if(o1.getName() != null && o2.getName() != null){
				return o1.getName().compareToIgnoreCase(o2.getName());
			}else{
				return CompareUtil.nullSafeCompare(o1.getName(), o2.getName());
			}
		}
	}

	// The arguments are swapped so that the node with more all-time installs comes first. For
	// example, 500 installs sorts ahead of 20. Ties fall back to the case-insensitive name order.
	private final class SDCAllTimeInstallComparator implements Comparator<SecureCatalogNode> {
		public int compare(SecureCatalogNode o1, SecureCatalogNode o2) {
			// primary sort on popularity, descending
			int compare = CompareUtil.nullSafeCompare(o2.getSdcAllTimeInstalls(), o1.getSdcAllTimeInstalls());
			if (compare != 0)
				return compare;
			
			// by name
			if(o1.getName() != null && o2.getName() != null){
				return o1.getName().compareToIgnoreCase(o2.getName());
			}else{
				return CompareUtil.nullSafeCompare(o1.getName(), o2.getName());
			}
			
		}
	}

	@Override
	public void printXML(PrintWriter out) throws Exception {
		SortedSet<SecureCatalogNode> resultNodes = getNodeSet();
		ModelTransaction tnx = new ModelTransaction();
		String originParentNodeId = getFirstNodeName();
		// Separates a failure in the lookup from a failure in the marshaller. Once output has
		// started, the exception is rethrown so that a second document is not written after a
		// partial one.
		boolean marshalling = false;
		try {
			FeaturedMarketplaceActionService.perform(resultNodes, tnx, getMarketIds(), originParentNodeId, originParentNodeId, this);
			FeaturedNodesMarshaller fnm = new FeaturedNodesMarshaller(out, tnx, resultNodes, originParentNodeId,
				getCategoryURLFormatter(), getSecureCatalogFilter(), getSecureNodeURLFormatter());
			marshalling = true;
			fnm.marshall();
		} catch (Exception e) {
			if (marshalling) {
				throw e;
			}
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					"Featured node lookup failed", e);
			// Fallback after a failed lookup: it marshals whatever the service had already put
			// into resultNodes, which may be empty.
			FeaturedNodesMarshaller fnm = new FeaturedNodesMarshaller(out, tnx, resultNodes, originParentNodeId,
					getCategoryURLFormatter(), getSecureCatalogFilter(), getSecureNodeURLFormatter());
			fnm.marshall();
		}		
		finally{
			// Runs after both the normal path and the fallback path, and also after a rethrown
			// marshalling error.
			tnx.unlock();
		}
	}

	protected SortedSet<SecureCatalogNode> getNodeSet() {
		SortedSet<SecureCatalogNode> solrNodes = null;
		// With no path parameters the listing is ordered by popularity; with parameters it is
		// ordered alphabetically by name.
		if(getPathParametesrForAction().isEmpty()){
			solrNodes = new TreeSet<SecureCatalogNode>(new SDCAllTimeInstallComparator());
		}else{
			solrNodes = new TreeSet<SecureCatalogNode>(new SDCNameComparator());
		}
		return solrNodes;
	}

	protected String getFirstNodeName() {
		// strips the leading character of the selected path
		selectedPath = selectedPath.substring(1);
		String originParentNodeId = "";
		if(selectedPath.startsWith("popular")){
			originParentNodeId ="popular";
		}else if(selectedPath.startsWith("favorites")){
			originParentNodeId ="favorites";
		}else {
			originParentNodeId ="featured";
		}
		return originParentNodeId;
	}

	// The search scope is a set holding only this action's marketplace id.
	private Set<String> getMarketIds() {
		Set<String> marketIds = new HashSet<String>();
		marketIds.add(getMarketplaceId());
		return marketIds;
	}

	@Override
    public void returnUnavailable(HttpServletResponse httpResp,
            boolean supportsGzip, String packageGuid, final String packageVersion)
            throws IOException, Exception {	    
	    // Answers unavailability with the shared no-catalog response labelled "featured".
	    returnNoCatalogForPackage(httpResp, supportsGzip, "featured");
    }

	@Override
	public boolean isCacheable() {
		return true;
	}

}
