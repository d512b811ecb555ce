package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * Marks that an installer build carries branding. A presence marker with no state.
 */
public class MInstallerBranding implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

}
