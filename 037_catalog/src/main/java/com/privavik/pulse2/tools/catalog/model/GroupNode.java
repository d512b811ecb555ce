package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * A catalog group a blueprint requires, with the units it requires.
 */
public class GroupNode extends AbstractNode {

	private Set<RequiredNode> requirednodes;
	private Set<OptionalNode> optionalnodes;

	public Set<RequiredNode> getRequirednodes() {
		return requirednodes;
	}

	public void setRequirednodes(Set<RequiredNode> requirednodes) {
		this.requirednodes = requirednodes;
	}

	public Set<OptionalNode> getOptionalnodes() {
		return optionalnodes;
	}

	public void setOptionalnodes(Set<OptionalNode> optionalnodes) {
		this.optionalnodes = optionalnodes;
	}

	/** Sorted sets for the export (CatalogToolsActivator), one per kind of child. */
	public void initialize() {
		requirednodes = CatalogToolsActivator.getRequiredNodeExportSet();
		optionalnodes = CatalogToolsActivator.getOptionalNodeExportSet();
	}
}
