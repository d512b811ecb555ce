/*
 * Describes the marketplace itself as XML. The document holds one market entry with the branding
 * name, a base URL and the categories found among the catalog nodes that pass the secure catalog
 * filter. Marketplace id "1954" is read through getLegacyMarketplace, while every other id is read
 * as a versioned Marketplace through the transaction. returnUnavailable writes a placeholder
 * market document straight to the response.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed.action;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketplacePath;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketsMaketplaceActionService;
import com.privavik.pulse.server.delivery.ws.marketplace.model.MarketModel;
import com.privavik.pulse.server.delivery.ws.marketplace.model.MarketsModel;
import com.privavik.pulse.server.delivery.ws.marketplace.search.SecureCatalogSearchUtil;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

@MarketplacePath(path="/api/p", managed = true)
public class ManagedMarketsMarketplaceAction extends AbstractManagedMarketplaceAction {

   
	@Override
	public void printXML(PrintWriter writer) throws Exception {
		ModelTransaction tnx = new ModelTransaction();
		try{
			Marketplace market = null;
			if("1954".equals(getMarketplaceId())){
				market = getLegacyMarketplace();
			}else{
				market = tnx.getVersioned(Marketplace.class,
						getMarketplaceId());
			}
			MarketsModel model = new MarketsModel();
			Set<MarketModel> marketSet = new HashSet<MarketModel>();
			model.setMarket(marketSet);
			MarketModel fixedModel = null;
			
			// Joins the market URL, the version and the marketplace id as "{0}_{1}/{2}". For
			// example, URL U, version V and id 42 give "U_V/42".
			String baseUrl = MessageFormat.format("{0}_{1}/{2}",
					DeliveryURLService.getURLTo(WSType.MARKET, bundledDeliveryPackage.getGUID()),
					this.version.toString(),
					getMarketplaceId());
			
			// A null market fails here and lands in the catch block below.
			fixedModel = new MarketModel(getMarketplaceId(), market.getBranding().getName());
			fixedModel.setUrl(baseUrl);
			// Starts with an empty category list, which populateMarketPlaceCategories fills from
			// the categories of the filtered catalog nodes.
			fixedModel.setCategory(new ArrayList<>());
			marketSet.add(fixedModel);
			MarketsMaketplaceActionService.populateMarketPlaceCategories(
					SecureCatalogSearchUtil.getAllCategories(
							getNodeIds(tnx, getSecureCatalogFilter(), getSecureCatalogNodesearch(tnx))),
					model, getCategoryURLFormatter());

			
			DeliveryMarshaller.getInstance().marshalToUTF8Writer(model, writer);
		} catch (Exception e) {
			// Logs and rethrows, so the caller still sees the failure. The log message is the same
			// whatever step actually failed.
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					"Can not find security policy", e);
			throw e;
		}
		finally{
			tnx.unlock();
		}
	}

	

	@Override
	public void returnUnavailable(HttpServletResponse httpResp,
			boolean supportsGzip, String packageGuid, String version) throws IOException,
	Exception {
		MarketsModel model = new MarketsModel();
		MarketModel marketModel = new MarketModel();
		// Unlike the base URL in printXML, this URL separates the market URL and the version with
		// "/" and ends in the fixed suffix "/category/markets/sdc".
		marketModel.setUrl(MessageFormat.format("{0}/{1}/category/markets/sdc", 
				DeliveryURLService.getURLTo(
						WSType.MARKET, packageGuid),
						version));
		marketModel.setCategory(new ArrayList<>());
		Set<MarketModel> marketSet = new HashSet<MarketModel>();
		marketSet.add(marketModel);
		model.setMarket(marketSet);
		
		// Marshalling to a byte array first means the content length is known before anything is
		// written to the response.
		byte[] xmlData = DeliveryMarshaller.getInstance()
				.marshalToByteArray(model);
		
		httpResp.setContentType("text/xml");
		httpResp.setContentLength(xmlData.length);
		OutputStream out = httpResp.getOutputStream();
		out.write(xmlData);
		out.flush();
	}



	@Override
	public boolean isCacheable() {
		return true;
	}

}
