/*
 * Declares two configuration text keys, a title and a message, for confirming a repair.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryRepairKeys extends ConsumedKeySet {

	@KeyMeta(name="confirm.repair.title")
	TextKey TITLE=new TextKey(); 
	
	@KeyMeta(name="confirm.repair.message")
	TextKey MESSAGE=new TextKey();
}
