/*
 * Shared base for marketplace actions scoped to one bundled delivery package and package version.
 * Setters fill in the request state, then the overrides derive the featured software, the catalog
 * filter, the node search and the URL formatters from that package. Each formatter, filter and
 * search is built on its first request and reused for the life of the action, so the package,
 * version, marketplace id and Eclipse version must be set before the first call.
 * populateMarkeplaces and getDescriptor give subclasses the marketplaces to list and a cache key.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed.action;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceBranding;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.server.delivery.ws.marketplace.MarketplaceServices;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.AbstractMarketplaceAction;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.ManagedMarketplaceAction;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCategoryCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureNodeCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.MarketplaceCacheDescriptor;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.ManagedCategoryURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.ManagedNodeSearch;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.ManagedSecureCatalogFilter;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.ManagedUpdateSiteURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogFilter;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogNodeSearch;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Version;

public abstract class AbstractManagedMarketplaceAction extends
        AbstractMarketplaceAction implements ManagedMarketplaceAction {

    protected Version version;
    protected BundledDeliveryPackage bundledDeliveryPackage;

    private ISecureNodeCatalogURLFormatter nodeFormatter;
    private ISecureCatalogFilter filter;
    private ISecureCatalogNodeSearch nodeSearch;
    private ISecureCategoryCatalogURLFormatter categoryFormatter;

    @Override
    public void setPathParameter(String pathParameter) {
        this.pathParameter = pathParameter;
    }

    @Override
    public void setRequestParameters(Map<String, String> parameters) {
        this.requestParams = parameters;
    }

    @Override
    public void setVersion(Version version) {
        this.version = version;
    }

    @Override
    public void setBundledDeliveryPackage(
            BundledDeliveryPackage bundledDeliveryPackage) {
        this.bundledDeliveryPackage = bundledDeliveryPackage;
    }

    @Override
    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
    }

    /**
     * isSelected only chooses which explanatory message is sent; the response itself is written by
     * MarketplaceServices.
     */
    protected void returnNoCatalogForPackage(HttpServletResponse response,
            boolean isSelected, String selectedPath) throws Exception,
            IOException {
        String message;
        if (!isSelected)
            message = "This package has not yet been promoted to the Secure Delivery Center server. The software catalog will not be available until promotion occurs.";
        else
            message = "Contact your administrator to request enablement of the software catalog for this package for easy installation. The catalog is not available until the security policy and package are promoted with the catalog enabled.";
        MarketplaceServices.returnNoCatalogForPackage(response, message,
                selectedPath);
    }

    /**
     * A non-blank marketplace guid takes the featured set from that marketplace's catalog, copied
     * into a new TreeSet; otherwise the package security policy's set is used as is.
     */
    @Override
    protected SortedSet<SecureCatalogSoftware> getManuallySoftware(
            ModelTransaction modelTransaction) {
        SortedSet<SecureCatalogSoftware> sortedSet = null;
        if (bundledDeliveryPackage.getMarketplaceGUID() != null
                && bundledDeliveryPackage.getMarketplaceGUID().trim().length() > 0) {
            try {
                sortedSet = new TreeSet<SecureCatalogSoftware>(modelTransaction.getVersioned(Marketplace.class,
                        bundledDeliveryPackage.getMarketplaceGUID())
                        .getCatalog().getManuallyFeaturedSoftwareSet());
            } catch (Exception e) {
                // A failed marketplace lookup is logged and falls through to the empty set below
                // rather than propagating.
                DeliveryLog.io().log(
                        Level.SEVERE,
                        "Can not get marketplace "
                                + bundledDeliveryPackage.getMarketplaceGUID(),
                        e);
            }
        } else
            sortedSet = bundledDeliveryPackage.getSecurity()
                    .getSoftwareCatalogManuallyFeatured();
        // Callers always get a set, never null.
        if (sortedSet == null)
            return new TreeSet<SecureCatalogSoftware>();
        return sortedSet;
    }

    @Override
    protected ISecureNodeCatalogURLFormatter getSecureNodeURLFormatter() {
        // Cached on first use; changes to the package, marketplace id or versions after this point
        // are not reflected.
        if (nodeFormatter != null)
            return nodeFormatter;
        nodeFormatter = new ManagedUpdateSiteURLFormatter(
                bundledDeliveryPackage, marketplaceId, version, eclipseVersion);
        return nodeFormatter;
    }

    @Override
    protected ISecureCatalogFilter getSecureCatalogFilter() {
        if (filter != null)
            return filter;
        filter = new ManagedSecureCatalogFilter(bundledDeliveryPackage);
        return filter;
    }

    @Override
    protected ISecureCatalogNodeSearch getSecureCatalogNodesearch(
            ModelTransaction modelTransaction) {
        if (nodeSearch != null)
            return nodeSearch;

        nodeSearch = new ManagedNodeSearch(modelTransaction,
                bundledDeliveryPackage, eclipseVersion);

        return nodeSearch;
    }

    @Override
    protected ISecureCategoryCatalogURLFormatter getCategoryURLFormatter() {
        if (categoryFormatter != null)
            return categoryFormatter;
        // version must be non-null here, since toString is called on it.
        categoryFormatter = new ManagedCategoryURLFormatter(
                bundledDeliveryPackage, version.toString(), marketplaceId);
        return categoryFormatter;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }

    /**
     * Uses the package's own marketplace plus each marketplace it includes, but only when the
     * package security has no software catalog of its own; otherwise a single built-in marketplace
     * is added.
     */
    protected void populateMarkeplaces(ModelTransaction modelTransaction,
            List<Marketplace> marketplaces) throws Exception {
        if (bundledDeliveryPackage.getMarketplaceGUID() != null
                && !bundledDeliveryPackage.getSecurity()
                        .hasSoftwareCatalog()) {
            // Unlike the included marketplaces, a failure to load this one propagates to the
            // caller.
            Marketplace legacyMarketplace = modelTransaction.getVersioned(
                    Marketplace.class, bundledDeliveryPackage.getMarketplaceGUID());

            marketplaces.add(legacyMarketplace);
            if (legacyMarketplace.getIncludedMarketplaces() != null) {
                for (String id : legacyMarketplace.getIncludedMarketplaces()) {

                    // An included id that cannot be loaded is logged and skipped, and a null
                    // result is skipped silently, so the other marketplaces are still listed.
                    try {
                        Marketplace referencedMarketplace = modelTransaction
                                .getVersioned(Marketplace.class, id);

                        if (referencedMarketplace != null)
                            marketplaces.add(referencedMarketplace);
                    } catch (Exception e) {
                        DeliveryLog.io().log(Level.WARNING,
                                "Can not find referenced marketplace", e);
                    }
                }
            }
        } else
            marketplaces.add(getLegacyMarketplace());
    }

    protected Marketplace getLegacyMarketplace() {
        Marketplace legacyMarket = new Marketplace();
        legacyMarket.setId("1954");
        MarketplaceBranding branding = new MarketplaceBranding();
        branding.setDescription("Secure Delivery Center Marketplace");
        branding.setName("Secure Delivery Center Marketplace");
        legacyMarket.setBranding(branding);
        return legacyMarket;
    }

    /**
     * The key uses only major.minor.micro, so versions that differ only in qualifier share a cache
     * entry; the package guid, marketplace, concrete action class and path parameter keep other
     * requests apart.
     */
    @Override
    public MarketplaceCacheDescriptor getDescriptor() {
        String className = getClass().getName();
        return new MarketplaceCacheDescriptor(MessageFormat.format("{0}.{1}.{2}",
                version.getMajor(), version.getMinor(), version.getMicro()),
                bundledDeliveryPackage.getGUID(), marketplaceId, className,
                pathParameter);
    }
}
