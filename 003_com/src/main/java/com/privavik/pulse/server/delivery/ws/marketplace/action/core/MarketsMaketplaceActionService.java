/*
 * Adds one CategoryModel per given category to every market in marketsModel, each with a URL
 * produced by the shared formatter. A category whose conversion or URL building throws is logged
 * and skipped, and the remaining categories are still processed.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.action.core;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCategoryCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.model.CategoryMarketModel;
import com.privavik.pulse.server.delivery.ws.marketplace.model.CategoryModel;
import com.privavik.pulse.server.delivery.ws.marketplace.model.MarketModel;
import com.privavik.pulse.server.delivery.ws.marketplace.model.MarketsModel;

import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.epp.internal.mpc.core.service.Category;

public class MarketsMaketplaceActionService {

	public static void populateMarketPlaceCategories(
			SortedSet<Category> categories, MarketsModel marketsModel,ISecureCategoryCatalogURLFormatter categoryCatalogURLFormatter) {
		for (Category secureCategory : categories) {
			try {
				CategoryModel category = new CategoryModel();
				category.fromIdentifiable(secureCategory);
				// The formatter is stateful: setCategory must run before getURL, since the URL
				// depends on whichever category was set last.
				categoryCatalogURLFormatter.setCategory(secureCategory);
				category.setUrl(categoryCatalogURLFormatter.getURL());
				new CategoryMarketModel().setCategory(category);
				category.getNode().clear();

				for (MarketModel market : marketsModel.getMarket()) {
					// The same CategoryModel instance is added to each market, so a later change
					// to it shows in all of them.
					market.getCategory().add(category);
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING,
						"can not marshal category", e);
			}
		}
	}
}
