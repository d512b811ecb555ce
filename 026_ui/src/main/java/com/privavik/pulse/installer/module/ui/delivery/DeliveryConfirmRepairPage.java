/*
 * Message page that only supplies the repair title and message keys. Layout and behaviour come
 * from AbstractMessagePage.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.module.ui.base.AbstractMessagePage;

public class DeliveryConfirmRepairPage extends AbstractMessagePage implements
		IContentPage {

	public DeliveryConfirmRepairPage() {
		super(DeliveryRepairKeys.TITLE, DeliveryRepairKeys.MESSAGE);
	}

}
