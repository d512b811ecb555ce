/*
 * Callback given each status after DeliveryErrorService has logged it.
 */
package com.privavik.pulse.common.delivery.model.logging;

import org.eclipse.core.runtime.IStatus;

public interface IDeliveryErrorListener {
	public void errorOccurred(IStatus status);
}
