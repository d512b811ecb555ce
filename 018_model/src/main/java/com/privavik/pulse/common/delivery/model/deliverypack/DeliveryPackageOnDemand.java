/*
 * Wraps the single drag-to-install flag for on-demand delivery, bound to XML as a drag-to-install
 * element.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.FlagValue;

import javax.xml.bind.annotation.XmlElement;

public class DeliveryPackageOnDemand {

	private FlagValue dragToInstall;

	@XmlElement(name = "drag-to-install")
	public FlagValue getDragToInstall() {
		return dragToInstall;
	}

	public void setDragToInstall(FlagValue dragToInstall) {
		this.dragToInstall = dragToInstall;
	}

	/**
	 * Reports only whether the flag is present, not what value it holds.
	 */
	public boolean hasDragToInstall() {
		if (getDragToInstall() != null) {
			return true;
		}
		return false;
	}

}
