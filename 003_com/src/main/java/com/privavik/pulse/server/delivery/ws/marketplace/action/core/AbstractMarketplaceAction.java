/*
 * Base for marketplace actions that build a list of catalog nodes from the software a delivery
 * policy makes available, ranked by install counts from a Lucene index. Callers first inject the
 * request state through the setters: the software set, the security policy, the marketplace id and
 * the path parameter. populateNodes then reads those fields and narrows the available software
 * using the manually featured set. It turns the remaining software into node ids and hands them to
 * processIncludes, which builds id and category Boolean queries and lets queryNodes run them
 * against the searcher from MarketplaceIndexer.getInstance(). Install counts read from matching
 * index documents are written onto the software objects, then copied onto the nodes that the
 * subclass's search finds and its filter accepts.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.action.core;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwarePolicy;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSet;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCategoryCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureNodeCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogServices;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogFilter;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogNodeSearch;
import com.privavik.pulse.server.delivery.ws.marketplace.search.MarketplaceIndexer;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.osgi.framework.Version;

public abstract class AbstractMarketplaceAction implements MarketplaceAction {
    protected Map<String, String> requestParams;
    protected String selectedPath;
    protected SecureCatalogSoftwareSet softwareSet;
    protected SecureCatalogSoftwarePolicy security;
    protected String marketplaceId;
    /**
     * Result cap when no category remains in the path parameter, and the target size for
     * auto-fill; MAX_CATEGORY_ENTRIES is the cap once at least one category is requested.
     */
    private static final int MAX_POPULAR_ENTRIES = 20;
    private static final int MAX_CATEGORY_ENTRIES = 100;
    protected Version eclipseVersion;
    protected String pathParameter;
    protected boolean ondemand;

    protected abstract ISecureNodeCatalogURLFormatter getSecureNodeURLFormatter();

    protected abstract ISecureCatalogFilter getSecureCatalogFilter();

    protected abstract ISecureCatalogNodeSearch getSecureCatalogNodesearch(
            ModelTransaction transaction);

    protected abstract ISecureCategoryCatalogURLFormatter getCategoryURLFormatter();

    @Override
    public void setPathParameter(String pathParameter) {
        this.pathParameter = pathParameter;
    }

    @Override
    public void setRequestParameters(Map<String, String> requestParameters) {
        this.requestParams = requestParameters;
    }

    @Override
    public void setSelectedPath(String path) {
        this.selectedPath = path;
    }

    @Override
    public void setSoftwareSet(SecureCatalogSoftwareSet softwareSet) {
        this.softwareSet = softwareSet;
    }

    @Override
    public void setSecurity(SecureCatalogSoftwarePolicy security) {
        this.security = security;
    }

    @Override
    public void setMarketplaceId(String marketplaceId) {
        this.marketplaceId = marketplaceId;
    }

    /**
     * Supplies the software selected by hand for featuring. checkNodeAvailability tolerates null
     * or empty here, but populateNodes iterates it through getNodeIdsFromIncludes, so there it
     * must not be null.
     */
    protected abstract SortedSet<SecureCatalogSoftware> getManuallySoftware(
            ModelTransaction transaction);

    /**
     * Decides whether a library or pack-exposed item stays in the no-category listing. With
     * auto-fill off, only items in a non-empty manual set pass, so a null or empty manual set
     * hides them all. With auto-fill on, a non-empty manual set restricts only the featured,
     * popular and favorites paths; any other path, including null, lets everything through.
     */
    protected boolean checkNodeAvailability(
            SortedSet<SecureCatalogSoftware> manuallySoftware,
            SecureCatalogSoftware software, String path) {
        if (!softwareSet.shouldAutoFillFeaturedList()) {
            return (manuallySoftware != null && !manuallySoftware.isEmpty()) ? manuallySoftware
                    .contains(software) : false;
        } else {
            if (manuallySoftware != null && !manuallySoftware.isEmpty()) {
                if ("featured".equals(path) || "popular".equals(path) || "favorites".equals(path)) {
                    return manuallySoftware.contains(software);
                } else{
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Collects the node id of every available software item, then drops each id whose node the
     * subclass search cannot find or whose node the filter rejects. Software without a node id
     * contributes nothing, because getNodeIdsFromIncludes skips null ids.
     */
    protected Set<String> getNodeIds(ModelTransaction transaction,
            ISecureCatalogFilter filter, ISecureCatalogNodeSearch search) throws Exception {
        final Set<String> nodeIds = new HashSet<String>();
        SortedSet<SecureCatalogSoftware> availableSoftware = SecureCatalogServices
                .getAvailableSoftware(transaction, security, softwareSet);
        getNodeIdsFromIncludes(transaction, nodeIds, availableSoftware);
        Iterator<SecureCatalogSoftware> software = availableSoftware.iterator();
        while (software.hasNext()) {
            SecureCatalogSoftware sdcSoftware = software.next();
            SecureCatalogNode node = search.searchFor(NodeService.getNodeIDFor(sdcSoftware));
            if (node == null) {
                nodeIds.remove(NodeService.getNodeIDFor(sdcSoftware));
            } else if (node != null && !filter.isAllowed(node)) {
               nodeIds.remove(node.getId());
            }
        }
        return nodeIds;
    }

    /**
     * Maps each software item to its node id, skipping items NodeService gives no id for;
     * duplicate ids collapse in the set.
     */
    protected void getNodeIdsFromIncludes(ModelTransaction transaction,
            Set<String> nodeIds, SortedSet<SecureCatalogSoftware> includes) {
        for (SecureCatalogSoftware include : includes) {
            String nodeID = NodeService.getNodeIDFor(include);
            if (nodeID != null) {
                nodeIds.add(nodeID);
            }
        }
    }

    /**
     * Same as the five-argument form with a null path, so checkNodeAvailability never applies the
     * featured, popular or favorites restriction.
     */
    protected void populateNodes(ModelTransaction transaction,
            ISecureCatalogNodeSearch search, ISecureCatalogFilter filter,
            Collection<SecureCatalogNode> nodes) throws Exception {
        populateNodes(transaction, search, filter, nodes, null);
    }

    /**
     * Fills nodes for the current request and requires softwareSet, security and marketplaceId to
     * be set beforehand. With no category, the listing is capped at 20, library and pack-exposed
     * items are pruned, and auto-fill may top the list up. With categories, the cap is 100 and no
     * pruning happens.
     */
    protected void populateNodes(ModelTransaction transaction,
            ISecureCatalogNodeSearch search, ISecureCatalogFilter filter,
            Collection<SecureCatalogNode> nodes, String path)
            throws Exception {
        final SortedSet<SecureCatalogSoftware> manuallySoftware = getManuallySoftware(transaction);
        SortedSet<SecureCatalogSoftware> availableSoftware = SecureCatalogServices
                .getAvailableSoftware(transaction, security, softwareSet);
        Set<String> nodeIds = new HashSet<String>();
        // nodeIds holds the manually featured node ids. processIncludes uses their count to shrink
        // the category budget and, when there is no category, adds those items back.
        getNodeIdsFromIncludes(transaction, nodeIds, manuallySoftware);
        final Set<String> pathParametes = getPathParametesrForAction();
        final int maxSize = (pathParametes.isEmpty()) ? MAX_POPULAR_ENTRIES : MAX_CATEGORY_ENTRIES;
        if (pathParametes.isEmpty()) {
            // Iterates a copy so that items can be removed from availableSoftware without a
            // ConcurrentModificationException.
            SortedSet<SecureCatalogSoftware> testedCopy = new TreeSet<SecureCatalogSoftware>(
                    availableSoftware);
            Iterator<SecureCatalogSoftware> v = testedCopy.iterator();
            while (v.hasNext()) {
                SecureCatalogSoftware software = v.next();
                SecureCatalogSoftwareType type = software.getType();
                // Only library and pack-exposed types are subject to the manual and auto-fill
                // rule; every other type stays.
                switch (type) {
                case THIRD_PARTY_LIBRARY:
                case PACK_EXPOSED_SOFTWARE:
                    if (!checkNodeAvailability(manuallySoftware,
                            software, path)) {
                        availableSoftware.remove(software);
                    }
                    break;
                default:
                }
            }
            if (softwareSet.shouldAutoFillFeaturedList()) {
                SortedSet<SecureCatalogSoftware> featuredSoftware = SecureCatalogServices
                        .getAvailableSoftware(transaction, security, softwareSet);
                Set<String> featuredNodes = new HashSet<String>();
                getNodeIdsFromIncludes(transaction, featuredNodes, featuredSoftware);
                // Tops the list up to MAX_POPULAR_ENTRIES. With 15 items left after pruning, limit
                // is 5 and up to five ranked items are added; with 20 or more, limit is zero or
                // negative and nothing is added. An item already present is not added twice, so
                // the count can stay below 20.
                int limit = MAX_POPULAR_ENTRIES
                        - availableSoftware.size();
                Iterator<SecureCatalogSoftware> itSoftware = processIncludes(
                        featuredSoftware, pathParametes, featuredNodes,
                        maxSize, nodeIds).iterator();
                while (limit > 0) {
                    if (itSoftware.hasNext()) {
                        availableSoftware.add(itSoftware.next());
                    }
                    limit--;
                }
            }
        }
        Set<String> nodesIncludedIds = new HashSet<String>();
        // The final pass ranks and caps the ids of the pruned and possibly topped-up available
        // software through processIncludes.
        getNodeIdsFromIncludes(transaction, nodesIncludedIds, availableSoftware);
        Iterator<SecureCatalogSoftware> softwareIt = processIncludes(availableSoftware,
                pathParametes, nodesIncludedIds, maxSize, nodeIds).iterator();
        while (softwareIt.hasNext()) {
            SecureCatalogSoftware sdcSoftware = softwareIt.next();
            SecureCatalogNode node = search.searchFor(NodeService.getNodeIDFor(sdcSoftware));
            // Only nodes the subclass search finds and the filter allows are returned, carrying
            // the install counts that processIncludes read from the index.
            if (node != null && filter.isAllowed(node)) {
                node.setSdcAllTimeInstalls(sdcSoftware.getInstalls());
                node.setSdcRecentInstalls(sdcSoftware.getInstallsRecent());
                nodes.add(node);
            }
        }
        // A no-category request that yields nothing gets a single placeholder node; a category
        // request may return an empty list.
        if (nodes.isEmpty() && pathParametes.isEmpty()) {
            nodes.add(createEmptyCatalogNode());
        }
    }

    /**
     * Splits the comma-separated path parameter into a set and removes the entry equal to
     * marketplaceId, leaving category ids. For example, "m1,cat7" with marketplaceId "m1" gives
     * {cat7}. A null parameter gives an empty set, which callers treat as no category.
     */
    protected Set<String> getPathParametesrForAction() {
        Set<String> pathParametes = new HashSet<String>();
        if (pathParameter != null) {
            pathParametes.addAll(Arrays.asList(pathParameter.split(",")));
        }
        Iterator<String> iterator = pathParametes.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(marketplaceId)) {
                iterator.remove();
            }
        }
        return pathParametes;
    }

    /**
     * Ranks the software whose node ids are in nodesIds by all-time installs from the index and
     * keeps at most maxSize items. When there are no categories, it also adds the manual items.
     * Install counts from the index are written onto the software objects as a side effect.
     */
    private SortedSet<SecureCatalogSoftware> processIncludes(
            SortedSet<SecureCatalogSoftware> availableSoftware,
            Set<String> categories, Set<String> nodesIds, final int maxSize,
            Set<String> manualNodeIds) throws IOException,
            CorruptIndexException, InstantiationException,
            IllegalAccessException {
        SortedSet<SecureCatalogSoftware> validSoftware = new TreeSet<SecureCatalogSoftware>();
        Iterator<String> softwareIterator = nodesIds.iterator();
        List<BooleanQuery> idsListQuery = new ArrayList<BooleanQuery>();
        BooleanQuery idsQuery = new BooleanQuery();
        // The first query receives the category clauses before any id clause, so those clauses
        // count toward its clause limit.
        processCategoryRequest(categories, idsQuery);
        idsListQuery.add(idsQuery);
        // split the id clauses over several queries to stay below the clause limit
        while (softwareIterator.hasNext()) {
            String id = softwareIterator.next();
            // Once the current query holds getMaxClauseCount() clauses, the id goes into a new
            // query that also gets the category clauses and is appended to the list; queryNodes
            // runs the queries in list order.
            if (idsQuery.getClauses().length < BooleanQuery
                    .getMaxClauseCount()) {
               idsQuery.add(new BooleanClause(new TermQuery(new Term("id",
                       id)), Occur.SHOULD));
            } else {
                idsQuery = new BooleanQuery();
                idsQuery.add(new BooleanClause(new TermQuery(new Term("id",
                        id)), Occur.SHOULD));
                processCategoryRequest(categories, idsQuery);
                idsListQuery.add(idsQuery);
            }
        }
        // With categories, the manual node ids take part of the budget: maxSize 100 and 3 manual
        // ids leave 97 query results. Without categories the full maxSize is used, and manual
        // items are added afterwards on top of it.
        int maxQueryResults = maxSize;
        if (!categories.isEmpty() && manualNodeIds != null) {
            maxQueryResults = maxSize - manualNodeIds.size();
        }
        // May be null; queryNodes then does nothing and the manual pass below is skipped.
        IndexSearcher searcher = MarketplaceIndexer.getInstance().getSearcher();
        queryNodes(availableSoftware, maxQueryResults, validSoftware, idsListQuery,
                searcher);
        // Without categories, each manual node whose software is still available is added
        // regardless of the cap, with its install counts refreshed from its index document when
        // one exists.
        if (categories.isEmpty() && searcher != null && manualNodeIds != null) {
            for (String manuallNodeId : manualNodeIds) {
                SecureCatalogSoftware sdcSoft = NodeService.getBundledSoftwareFor(manuallNodeId);
                if (sdcSoft != null && availableSoftware.contains(sdcSoft)) {
                    BooleanQuery query = new BooleanQuery();
                    query.add(new BooleanClause(new TermQuery(new Term("id",
                            manuallNodeId)), Occur.MUST));
                    QueryWrapperFilter filter = new QueryWrapperFilter(
                            new TermQuery(new Term("type", "node")));
                    TopDocs results = null;
                    try {
                        results = searcher.search(query, filter, 1);
                    } catch (Exception e) {
                        DeliveryLog.io().log(Level.WARNING,
                                "Can not search on index, it could be empty");
                    }
                    // If the search threw, the warning has been logged and the loop stops here, so
                    // neither this item nor any later manual id is added.
                    if (results == null) {
                        break;
                    } else if (results.scoreDocs.length > 0) {
                        Document doc = searcher
                                .doc(results.scoreDocs[0].doc);
                        String installs = doc.get("alltimeinstalls");
                        sdcSoft.setInstalls(installs != null ? Integer
                                .valueOf(installs) : null);
                        String recentinstalls = doc
                                .get("recentinstalls");
                        sdcSoft.setInstallsRecent((recentinstalls != null ? Integer
                                .valueOf(recentinstalls) : null));
                    }
                    validSoftware.add(sdcSoft);
                }
            }
        }
        return validSoftware;
    }

    /**
     * Runs the queries in order against documents of type node and adds each hit whose bundled
     * software is in availableSoftware, until validSoftware holds maxSize items. Does nothing when
     * searcher is null.
     */
    protected void queryNodes(SortedSet<SecureCatalogSoftware> availableSoftware,
            final int maxSize, SortedSet<SecureCatalogSoftware> validSoftware,
            List<BooleanQuery> idsListQuery, IndexSearcher searcher)
            throws IOException, CorruptIndexException {
        if (searcher != null) {
            Iterator<BooleanQuery> idsQueryIt = idsListQuery.iterator();
            while (idsQueryIt.hasNext()) {
                BooleanQuery query = idsQueryIt.next();
                if (validSoftware.size() < maxSize) {
                    Term type = new Term("type", "node");
                    // Asks for as many hits as there are node documents, so one query can return
                    // every match; the minimum of 1 keeps the requested count positive on an empty
                    // index.
                    int maxNumOfResults = Math.max(1, searcher.docFreq(type));
                    QueryWrapperFilter filter = new QueryWrapperFilter(
                            new TermQuery(type));
                    // Hits are ordered on the alltimeinstalls field in reverse, so the
                    // most-installed nodes come first and the cap keeps the top ones.
                    Sort sort = new Sort(
                            new SortField("alltimeinstalls", 4, true));
                    TopFieldDocs ids = searcher.search(query, filter,
                            maxNumOfResults, sort);
                    for (int i = 0; i < ids.scoreDocs.length; i++) {
                        Document doc = searcher.doc(ids.scoreDocs[i].doc);
                        SecureCatalogSoftware sdcSoft = NodeService
                                .getBundledSoftwareFor(doc.get("id"));
                        // Documents without bundled software are skipped. Install counts are set
                        // on every software object found, even one that is not in
                        // availableSoftware and is therefore not added.
                        if (sdcSoft == null) {
                            continue;
                        }
                        String installs = doc.get("alltimeinstalls");
                        sdcSoft.setInstalls(installs != null ? Integer
                                .valueOf(installs) : null);
                        String recentinstalls = doc
                                .get("recentinstalls");
                        sdcSoft.setInstallsRecent((recentinstalls != null ? Integer
                                .valueOf(recentinstalls) : null));
                        if (sdcSoft != null && availableSoftware.contains(sdcSoft)) {
                            validSoftware.add(sdcSoft);
                        }
                        // Stops at maxSize; the outer check then skips the remaining queries.
                        if (validSoftware.size() >= maxSize) {
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Each category becomes a MUST clause on catId, so a hit must belong to every requested
     * category; with no categories, nothing is added.
     */
    protected void processCategoryRequest(Set<String> categories,
            BooleanQuery idsQuery) {
        if (!categories.isEmpty()) {
            for (String catId : categories) {
                idsQuery.add(new BooleanClause(new TermQuery(new Term("catId",
                        catId)), Occur.MUST));
            }
        }
    }

    /**
     * Placeholder for an empty no-category listing: a fixed id and texts saying nothing is
     * featured, plus an image URL built by DeliveryURLService.
     */
    private SecureCatalogNode createEmptyCatalogNode() {
        SecureCatalogNode emptyNode = new SecureCatalogNode("SDC-NO-FEATURED");
        emptyNode.setName("No featured items");
        emptyNode.setOwner("secure delivery center");
        emptyNode
                .setBody("Contact your administrator to request software to be featured in this package for easy installation.  Software already added to the package will be automatically hidden from this list.");
        emptyNode.setCompanyname("Example Software LLC");
        emptyNode.setLicense("delivered via Example Software's SDC");
        emptyNode.setImage(DeliveryURLService.getURLTo(WSType.PORTALEND, "images/sdc-marketplace.png"));
        return emptyNode;
    }

    @Override
    public void setEclipseVersionParameter(Version eclipseVersion) {
        this.eclipseVersion = eclipseVersion;
    }

    @Override
    public boolean isOndemand() {
        return ondemand;
    }

    @Override
    public void setOndemand(boolean ondemand) {
        this.ondemand = ondemand;
    }

}
