/*
 * Holds the settings for an unattended run as one SortedProperties object in the context data, and
 * looks up single values in it by name. validate always reports OK.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse2.common.util.SortedProperties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UnattendedSettingsContextImpl extends TypedContext implements IUnattendedSettingsContext{
	
	/**
	 * This key is public, so other code can read or replace the settings object directly through
	 * the context data under the same name.
	 */
	public static final String PROPS = "props"; //$NON-NLS-1$
	
	@Override
	public void setSettings(SortedProperties props) {
		data.setData(PROPS, props);
	}

	@Override
	public SortedProperties getSettings() {
		return (SortedProperties) data.getData(PROPS);
	}

	@Override
	public String getSetting(String name) {
		// When no settings object is stored yet, null is returned instead of calling getProperty
		// on null.
		if (getSettings() == null) {
			return null;
		}
		return getSettings().getProperty(name);
	}

	public IStatus validate() {
		return Status.OK_STATUS;
	}

}
