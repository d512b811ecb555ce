package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * Marks that a blueprint from the installer includes the plug-in requirements. A presence marker with no state.
 */
public class MIncludePluginRequirements implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

}
