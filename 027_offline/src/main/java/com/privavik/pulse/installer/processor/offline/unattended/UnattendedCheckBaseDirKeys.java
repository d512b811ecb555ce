package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * The list of text keys that (may) be consumed by {@link UnattendedCheckBaseDirProcessor}.
 */
public interface UnattendedCheckBaseDirKeys extends ConsumedKeySet {

	/**
	 * Description shown when the base directory check fails with an error other than a missing or
	 * invalid setting.
	 */
	@KeyMeta( name = "unattended.check.base.dir.error.description" )
	public static final TextKey ERROR_DESCRIPTION = new TextKey();

}
