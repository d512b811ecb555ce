/*
 * Lists the two product technologies with display labels; DeliveryPackageRCPProduct falls back to
 * WORKBENCH_BASED when given null.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

public enum DeliveryPackageRCPTechnology {
	
	WORKBENCH_BASED( "Workbench-based user interface" ),
	SWT_JFACE_BASED( "SWT or headless" ),
	;
	
	private final String label;
	
	public String getLabel() {
		return label;
	}
	
	private DeliveryPackageRCPTechnology( String label ) {
		
		this.label = label;
		
	}

}
