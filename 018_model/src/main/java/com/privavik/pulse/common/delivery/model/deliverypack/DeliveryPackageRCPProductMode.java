/*
 * Lists the product modes with display labels; DeliveryPackageRCPProduct derives PACKAGE or LINEUP
 * when no mode is stored.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

public enum DeliveryPackageRCPProductMode {
	
	PACKAGE( "Package" ),
	PRODUCT( "Product" ),
	LINEUP( "Line-up" ),
	;
	
	private final String label;
	
	public String getLabel() {
		return label;
	}
	
	private DeliveryPackageRCPProductMode( String label ) {
		
		this.label = label;
		
	}

}
