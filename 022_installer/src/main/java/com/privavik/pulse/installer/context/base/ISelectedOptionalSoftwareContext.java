/*
 * Holds the selected MPreset, a set of optional software IDs and a customized flag; the annotation
 * names IBundledSoftwareContext as a consumed context.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.MPreset;

import java.util.Set;

@ContextConsumer(IBundledSoftwareContext.class)
public interface ISelectedOptionalSoftwareContext extends ITypedContext {

	public static enum ResetSoftwareOnPresetChange {
		FORCE, ON_CHANGE, NO;
	}

	MPreset getPreset();

	/**
	 * Every preset change also passes a ResetSoftwareOnPresetChange value: FORCE, ON_CHANGE or NO.
	 */
	void setPreset(MPreset preset, ResetSoftwareOnPresetChange resetDependencies);

	Set<String> getSoftwareIDs();

	void setSoftwareIDs(Set<String> software);

	boolean isCustomized();

	void setCustomized(boolean isCustomized);

}
