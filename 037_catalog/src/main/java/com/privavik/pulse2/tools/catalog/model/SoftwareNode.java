/*
 * Bean for one software entry: four strings stored as given plus seven sets of child beans. The
 * sets are null until initialize or a setter assigns them; initialize touches only the sets and
 * leaves the four strings alone. Pulse.initialize fills only Pulse's own fields, so each node
 * needs its own initialize call before children are added.
 */
package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * Software of the catalog (or, under a blueprint, a unit it requires: by id, or by name, range, namespace and filter).
 */
public class SoftwareNode extends AbstractNode {

	/**
	 * Strings from here to filter are kept verbatim; nothing parses range or filter, so bad syntax
	 * passes through unchanged.
	 */
	private String requiredpulserange;
	private String range;
	private String namespace;
	private String filter;
	private Set<ExcludedLicenseXML> excludedlicenses;
	private Set<ImpliedSoftwareXML> impliedsoftware;
	private Set<PropertyXML> properties;
	private Set<RequiredNode> requirednodes;
	private Set<OptionalNode> optionalnodes;
	private Set<UpdateSiteXML> updatesites;
	private Set<CatalogXML> catalogs;

	public String getRequiredpulserange() {
		return requiredpulserange;
	}

	public void setRequiredpulserange(String requiredpulserange) {
		this.requiredpulserange = requiredpulserange;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Returns the live set, so callers add exclusions through it rather than through a setter.
	 */
	public Set<ExcludedLicenseXML> getExcludedlicenses() {
		return excludedlicenses;
	}

	public void setExcludedlicenses(Set<ExcludedLicenseXML> excludedlicenses) {
		this.excludedlicenses = excludedlicenses;
	}

	public Set<ImpliedSoftwareXML> getImpliedsoftware() {
		return impliedsoftware;
	}

	public void setImpliedsoftware(Set<ImpliedSoftwareXML> impliedsoftware) {
		this.impliedsoftware = impliedsoftware;
	}

	public Set<PropertyXML> getProperties() {
		return properties;
	}

	public void setProperties(Set<PropertyXML> properties) {
		this.properties = properties;
	}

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

	public Set<UpdateSiteXML> getUpdatesites() {
		return updatesites;
	}

	public void setUpdatesites(Set<UpdateSiteXML> updatesites) {
		this.updatesites = updatesites;
	}

	public Set<CatalogXML> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(Set<CatalogXML> catalogs) {
		this.catalogs = catalogs;
	}

	/** Sorted sets for the export (CatalogToolsActivator), one per kind of child. */
	public void initialize() {
		// Resets all seven sets at once, dropping references to any passed to setters before; the
		// four string fields keep their values.
		excludedlicenses = CatalogToolsActivator.getExcludedLicenseXMLExportSet();
		impliedsoftware = CatalogToolsActivator.getImpliedSoftwareExportSet();
		properties = CatalogToolsActivator.getPropertyXMLExportSet();
		requirednodes = CatalogToolsActivator.getRequiredNodeExportSet();
		optionalnodes = CatalogToolsActivator.getOptionalNodeExportSet();
		updatesites = CatalogToolsActivator.getUpdateSiteXMLExportSet();
		// catalogs is the last set; a new set field needs a matching line here or it stays null.
		catalogs = CatalogToolsActivator.getCatalogXMLExportSet();
	}
}
