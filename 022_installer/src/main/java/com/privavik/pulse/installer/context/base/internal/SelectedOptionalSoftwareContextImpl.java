package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.model.MPresetSoftware;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Implementation of {@link ISelectedOptionalSoftwareContext}.
 */
public class SelectedOptionalSoftwareContextImpl extends TypedContext
		implements ISelectedOptionalSoftwareContext {
	/** Key for accessing the software */
	private final static String SOFTWARE_IDS = "software_ids";
	/** Key for accessing the preset */
	private final static String PRESET = "preset";
	/** Key for accessing the customized flag */
	private final static String CUSTOMIZED = "customized";

	// inherit documentation
	@Override
	public void init(IScopedContextProvider contextProvider,
			IInstallerContextData data) throws TypedContextInitException {
		super.init(contextProvider, data);
	}

	// inherit documentation
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	// inherit documentation
	public boolean isCustomized() {
		Boolean result = (Boolean) data.getData(CUSTOMIZED);
		// An absent flag reads as false.
		if (result == null)
			result = false;
		return result;
	}

	// inherit documentation
	public void setCustomized(boolean customized) {
		data.setData(CUSTOMIZED, customized);
	}

	// inherit documentation
	public MPreset getPreset() {
		return (MPreset) data.getData(PRESET);
	}

	// inherit documentation
	public void setPreset(MPreset preset, ResetSoftwareOnPresetChange resetSoftware) {
		// The old preset is read before it is overwritten because ON_CHANGE compares against it.
		MPreset oldPreset = getPreset();
		data.setData(PRESET, preset);
		switch (resetSoftware) {
		case NO:
			break;
		// When the preset has changed, this case falls through into FORCE, so both share the reset
		// code.
		case ON_CHANGE:
			if (presetChanged(oldPreset, preset) == false)
				break;
		case FORCE:
			// The selection is reset to the new preset's software IDs. A null preset, or one
			// without software, leaves an empty set rather than null.
			Set<String> defaultIDs = new HashSet<String>();
			if (preset != null) {
				SortedSet<MPresetSoftware> presetSoftware = preset
						.getSoftware();
				if (presetSoftware != null) {
					for (MPresetSoftware pSoftware : presetSoftware)
						defaultIDs.add(pSoftware.getId());
				}
			}
			setSoftwareIDs(defaultIDs);
			break;
		}
	}

	// inherit documentation
	public Set<String> getSoftwareIDs() {
		return (Set<String>) data.getData(SOFTWARE_IDS);
	}

	// inherit documentation
	public void setSoftwareIDs(Set<String> softwareIDs) {
		data.setData(SOFTWARE_IDS, softwareIDs);
	}

	/**
	 * Checks if a preset has changed.
	 * 
	 * @param oldPreset
	 *            a preset
	 * @param newPreset
	 *            a preset
	 * @return <code>true</code> if preset has changed, <code>false</code>
	 *         otherwise
	 */
	private boolean presetChanged(MPreset oldPreset, MPreset newPreset) {
		// Two nulls count as unchanged, and null to non-null counts as a change. Otherwise equals
		// decides, so a non-null old preset against a null new one is a change.
		if (oldPreset == null) {
			if (newPreset != null)
				return true;
			return false;
		}

		if (oldPreset.equals(newPreset))
			return false;
		return true;
	}
}
