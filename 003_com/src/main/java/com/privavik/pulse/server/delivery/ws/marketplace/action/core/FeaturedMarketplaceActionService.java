/*
 * Chooses which populateNodes form to run on a marketplace action for a featured request: the
 * path-aware form when the path parameter names no category, otherwise the form without a path. It
 * keeps no state, and the action's own fields must already be set.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.action.core;

import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogNodeSearch;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FeaturedMarketplaceActionService {
    /**
     * Market ids are removed from the comma-split path parameter, so any remaining entry counts as
     * a category. The action recomputes categories from its own pathParameter and marketplaceId;
     * this method only decides whether path reaches checkNodeAvailability.
     */
    public static void perform(Collection<SecureCatalogNode> nodes,
            ModelTransaction transaction, Set<String> marketIds,
            String pathParameter, String path, AbstractMarketplaceAction action)
            throws Exception {
        final Set<String> pathParametes = new HashSet<String>();
        if (pathParameter != null) {
            pathParametes.addAll(Arrays.asList(pathParameter.split(",")));
        }
        pathParametes.removeAll(marketIds);
        ISecureCatalogNodeSearch search = action
                .getSecureCatalogNodesearch(transaction);
        if (pathParametes.isEmpty()
                || (pathParametes.size() == 1 && containsMarketId(marketIds,
                        pathParametes))) {
            action.populateNodes(transaction, search,
                    action.getSecureCatalogFilter(), nodes, path);
        } else {
            action.populateNodes(transaction, search,
                    action.getSecureCatalogFilter(), nodes);
        }
    }

    /**
     * Returns false for a null set; otherwise returns true as soon as any market id is found among
     * the parameters.
     */
    private static boolean containsMarketId(Set<String> marketIds,
            Set<String> pathParametes) {
        if (marketIds == null) {
            return false;
        } else {
            Iterator<String> iterator = marketIds.iterator();
            while (iterator.hasNext()) {
                if (pathParametes.contains(iterator.next())) {
                    return true;
                }
            }
            return false;
        }
    }
}
