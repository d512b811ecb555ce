/*
 * Builds a category URL for the managed marketplace: the market service URL for the package GUID
 * and version, followed by the path of the category's own URL, a comma and the marketplace id. A
 * category has to be set before each getURL call, because the call clears it.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCategoryCatalogURLFormatter;

import java.net.URI;
import java.text.MessageFormat;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.epp.internal.mpc.core.service.Category;

public class ManagedCategoryURLFormatter implements ISecureCategoryCatalogURLFormatter {
	
	private final BundledDeliveryPackage bundledDeliveryPackage;
	private final String version;
	private Category category;
	private final String marketplaceid;
	
	public ManagedCategoryURLFormatter( BundledDeliveryPackage bundledDeliveryPackage, String version, String marketplaceid ) {
		this.bundledDeliveryPackage = bundledDeliveryPackage;
		this.version = version;
		this.marketplaceid = marketplaceid;
	}
	
	@Override
	public String getURL() {
		String result = null;
		String baseUrl = MessageFormat.format( "{0}/{1}", DeliveryURLService.getURLTo( WSType.MARKET, this.bundledDeliveryPackage.getGUID() ), this.version.toString() );
		try {
			URI uri = URIUtil.fromString( category.getUrl() );
			// Example: category path /cat/7 with marketplace id m gives the suffix /cat/7,m, which
			// is appended directly after base/version.
			String suffix = new StringBuilder( String.valueOf( uri.getPath() ) ).append( "," ).append( marketplaceid ).toString();
			return new StringBuilder( baseUrl ).append( suffix ).toString();
		} catch ( Exception e ) {
			return result;
		} finally {
			// The category is cleared on every exit, so the next call needs a fresh setCategory.
			this.category = null;
		}
	}

	@Override
	public void setCategory( Category category ) {
		this.category = category;
	}
}
