/*
 * Answers a marketplace taxonomy request for a managed package by listing the categories found for
 * the requested term ids. The path parameter is split on commas, and the categories are searched
 * within the package's available software, scoped to this action's marketplace and the package
 * filter. The model is marshalled to the writer with the transaction unlocked in a finally block,
 * and results are never cached.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed.action;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketplacePath;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogServices;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.ManagedNodeSearch;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.ManagedSecureCatalogFilter;
import com.privavik.pulse.server.delivery.ws.marketplace.model.CategoryMarketModel;
import com.privavik.pulse.server.delivery.ws.marketplace.model.CategoryModel;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogFilter;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogNodeSearch;
import com.privavik.pulse.server.delivery.ws.marketplace.search.SecureCatalogSearchUtil;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.epp.internal.mpc.core.service.Category;

@MarketplacePath(path = "/taxonomy/term/%/api/p", managed = true)
public class ManagedCategoryMarketplaceAction extends
        AbstractManagedMarketplaceAction {

    @Override
    public void printXML(PrintWriter writer) throws Exception {
        ModelTransaction modelTransaction = new ModelTransaction();
        try {
            CategoryMarketModel categoryMarketModel = new CategoryMarketModel();
            CategoryModel categoryModel = new CategoryModel();
            categoryMarketModel.setCategory(categoryModel);
            // The node list is set before the query, so a request with no available software still
            // marshals an empty category.
            categoryMarketModel.getCategory().setNode(
                    new ArrayList<>());
            processQuery(modelTransaction, this.pathParameter.split(","),
                    categoryModel);
            DeliveryMarshaller.getInstance().marshalToUTF8Writer(
                    categoryMarketModel, writer);

        } finally {
            modelTransaction.unlock();
        }

    }

    /**
     * The comma-split array and the raw path parameter are both passed to the search.
     */
    private void processQuery(ModelTransaction modelTransaction,
            String[] pathParameter, CategoryModel categoryModel)
            throws IOException, InstantiationException,
            IllegalAccessException {
        SortedSet<SecureCatalogSoftware> availableSoftware = SecureCatalogServices
                .getAvailableSoftware(modelTransaction, security, softwareSet);
        // No available software means the category model stays empty.
        if (availableSoftware == null)
            return;
        // The search covers only this action's marketplace id, even when the package includes
        // other marketplaces.
        Set<String> marketplaces = new HashSet<String>();
        marketplaces.add(getMarketplaceId());
        ISecureCatalogNodeSearch search = new ManagedNodeSearch(
                modelTransaction, this.bundledDeliveryPackage, eclipseVersion);
        ISecureCatalogFilter filter = new ManagedSecureCatalogFilter(
                this.bundledDeliveryPackage);
        Set<Category> categories = SecureCatalogSearchUtil.searchCategories(
                search, pathParameter, marketplaces, filter, this.pathParameter,
                availableSoftware);
        for (Category category : categories) {
            categoryModel.fromIdentifiable(category);
        }
    }

    /**
     * Always reports the featured path, whatever selectedPath is passed in.
     */
    @Override
    public void returnUnavailable(HttpServletResponse response,
            boolean isSelected, String selectedPath, String vs)
            throws IOException, Exception {
        returnNoCatalogForPackage(response, isSelected, "featured");
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
