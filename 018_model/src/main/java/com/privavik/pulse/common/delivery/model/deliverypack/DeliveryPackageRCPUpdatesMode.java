/*
 * Lists the in-product update modes with display labels; DeliveryPackageRCPProduct uses UPDATES_UI
 * as the default and as the fallback for null.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

public enum DeliveryPackageRCPUpdatesMode {
	
	NO_UPDATES( "No in-product updates" ),
	UPDATES_API( "Simple API for in-product updates" ),
	UPDATES_UI( "Integrated UI for in-product updates" ),
	;
	
	private final String label;
	
	public String getLabel() {
		return label;
	}
	
	private DeliveryPackageRCPUpdatesMode( String label ) {
		
		this.label = label;
		
	}

}
