/*
 * Answers the marketplace catalogs request for a managed package with an XML list of catalogs. It
 * builds one catalog per marketplace from populateMarkeplaces, numbers them in list order and
 * marshals the model to the writer, unlocking the model transaction afterwards even on failure.
 * When the package has no catalog it writes a single unmanaged catalog instead, and its responses
 * may be cached.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed.action;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketplacePath;
import com.privavik.pulse.server.delivery.ws.marketplace.model.Catalog;
import com.privavik.pulse.server.delivery.ws.marketplace.model.CatalogsMarketModel;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Version;

@MarketplacePath(path = "/catalogs/api/p", managed = true)
public class ManagedCatalogsMarketplaceAction extends
        AbstractManagedMarketplaceAction {

    @Override
    public void printXML(PrintWriter writer) throws Exception {
        ModelTransaction modelTransaction = new ModelTransaction();
        try {
            List<Marketplace> marketplaces = new ArrayList<Marketplace>();
            populateMarkeplaces(modelTransaction, marketplaces);
            CatalogsMarketModel catalogsMarketModel = new CatalogsMarketModel();
            // The catalogs go into a sorted set, so the output order follows Catalog's ordering;
            // the explicit order value keeps the population order available to the client.
            SortedSet<Catalog> catalogElementList = new TreeSet<Catalog>();
            catalogsMarketModel.setCatalog(catalogElementList);

            int i = 0;
            for (Marketplace m : marketplaces) {
                Catalog catalog = null;
                // In on-demand mode the Eclipse version is passed through; otherwise it is
                // omitted.
                if (isOndemand())
                    catalog = Catalog.createSDCCatalog(m,
                            bundledDeliveryPackage.getGUID(), version, true,
                            eclipseVersion, true);
                else
                    catalog = Catalog.createSDCCatalog(m,
                            bundledDeliveryPackage.getGUID(), version, true,
                            null, false);
                catalog.setOrder(i++);
                catalogElementList.add(catalog);

            }
            DeliveryMarshaller.getInstance().marshalToUTF8Writer(
                    catalogsMarketModel, writer);

        } finally {
            modelTransaction.unlock();
        }
    }

    /**
     * Builds the XML in memory first so the Content-Length can be set exactly; new Version(vs)
     * throws if vs is not a valid version string.
     */
    @Override
    public void returnUnavailable(HttpServletResponse response,
            boolean isSelected, String selectedPath, String vs)
            throws IOException, Exception {
        Catalog catalog = Catalog.createSDCUnmanagedCatalog(selectedPath,
                new Version(vs), false);

        CatalogsMarketModel catalogsMarketModel = new CatalogsMarketModel();
        Set<Catalog> catalogElementList = new HashSet<Catalog>();
        catalogElementList.add(catalog);
        catalogsMarketModel.setCatalog(catalogElementList);

        byte[] xml = DeliveryMarshaller.getInstance().marshalToByteArray(
                catalogsMarketModel);
        response.setContentType("text/xml");
        response.setContentLength(xml.length);
        OutputStream os = response.getOutputStream();
        os.write(xml);
        os.flush();
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
}
