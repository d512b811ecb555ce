package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * Marks that a blueprint from the installer extends the catalog's blueprint. A presence marker with no state.
 */
public class MExtendsFromCatalog implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

}
