/*
 * Declares the integer configuration key that holds the disk-space padding setting, as a consumed
 * key set.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;

public interface DiskspaceKeys extends ConsumedKeySet {

	@KeyMeta(name="diskspace.padding")
	public IntegerKey DISKSPACE_PADDING = new IntegerKey();
	
}
