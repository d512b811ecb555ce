/*
 * Holds one catalog entry that JAXB writes to XML: plain fields become attributes or elements
 * through the getter annotations, and the wizard, tab and dependency-repository objects become
 * child elements. Two static factories build a complete entry. Both take the URL from
 * DeliveryURLService and attach a wizard with Search enabled, Recent disabled and an optional
 * Popular tab. The order field is kept out of the XML and only drives compareTo, so a list of
 * catalogs can be sorted by it.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model;

import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;

import java.text.MessageFormat;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.osgi.framework.Version;

public class Catalog implements Comparable<Catalog> {

	private String description;

	/**
	 * Starts as an empty repository so the getter never returns null even if no setter is called;
	 * both factories still replace it with a fresh empty one.
	 */
	private CatalogDependencyRepository dependencyRepository = new CatalogDependencyRepository();

	private CatalogWizard wizard;

	private String id;

	private String title;

	private String url;

	/**
	 * Kept as a string because it goes straight into an XML attribute; both factories set it to
	 * "0".
	 */
	private String selfContained;

	private String icon;

	private String name;

	/**
	 * Sort key read by compareTo; its getter is transient, so it never appears in the XML.
	 */
	private int order;

	public Catalog() {
		// do nothing
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	@XmlElement(name = "wizard")
	public CatalogWizard getWizard() {
		return wizard;
	}

	public void setWizard(CatalogWizard wizard) {
		this.wizard = wizard;
	}

	@XmlElement(name = "dependenciesRepository")
	public CatalogDependencyRepository getDependencyRepository() {
		return dependencyRepository;
	}

	public void setDependencyRepository(
			CatalogDependencyRepository dependencyRepository) {
		this.dependencyRepository = dependencyRepository;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlAttribute(name = "url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@XmlAttribute(name = "selfContained")
	public String getSelfContained() {
		return selfContained;
	}

	public void setSelfContained(String selfContained) {
		this.selfContained = selfContained;
	}

	@XmlAttribute(name = "icon")
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Missing branding values fall back to defaults: a null branding description uses the fixed
	 * default text, and a null branding name makes both title and name equal the marketplace id.
	 * mp.getBranding() and mpcVersion must be non-null, since both are dereferenced
	 * unconditionally.
	 */
	public static Catalog createSDCCatalog(Marketplace mp, String market,
			Version mpcVersion, boolean popularTab, Version config,
			boolean external) {
		Catalog catalog = new Catalog();
		catalog
				.setDescription(mp.getBranding().getDescription() != null ? mp
						.getBranding().getDescription()
						: "Eclipse Marketplace (MP) is a place to find and keep track of Eclipse-based solutions.");
		catalog.setId(mp.getId());
		catalog.setTitle(mp.getBranding().getName() != null ? mp.getBranding()
				.getName() : mp.getId());
		catalog.setName(mp.getBranding().getName() != null ? mp.getBranding()
				.getName() : mp.getId());

		String sdcURL = null;
		// The ondemand form is used only when the request is external and carries a config
		// version. The MessageFormat indexes are not in argument order: {2} is the id and {1} the
		// version. With base B, id m1, version 1.2.0 and config 3.0.0 this gives
		// B_m1/1.2.0/ondemand/3.0.0, and the short form gives B_m1/1.2.0.
		if (external && config != null) {
			sdcURL = MessageFormat.format("{0}_{2}/{1}/ondemand/{3}",
					DeliveryURLService.getURLTo(WSType.MARKET, market),
					mpcVersion.toString(), mp.getId(), config.toString());
		} else {
			sdcURL = MessageFormat.format("{0}_{2}/{1}", DeliveryURLService
					.getURLTo(WSType.MARKET, market), mpcVersion.toString(), mp
					.getId());
		}
		catalog.setIcon(DeliveryURLService.getURLTo(WSType.MARKET,
				"image/branding")
				+ "/" + mp.getId());
		catalog.setDependencyRepository(new CatalogDependencyRepository());
		catalog.setSelfContained("0");
		catalog.setUrl(sdcURL);

		CatalogWizard wizard = new CatalogWizard();
		wizard.setIcon("");
		CatalogTab searchTab = new CatalogTab();
		CatalogTab recentTab = new CatalogTab();
		recentTab.setEnabled(false);
		recentTab.setTitle("Recent");
		searchTab.setEnabled(true);
		searchTab.setTitle("Search");
		// Without the flag the popular tab stays null, and JAXB leaves a null element out, so the
		// wizard has only search and recent tabs.
		if (popularTab) {
			CatalogTab popular = new CatalogTab();
			popular.setEnabled(true);
			popular.setTitle("Popular");
			wizard.setPopularTab(popular);
		}
		wizard.setRecentTab(recentTab);
		wizard.setSearchTab(searchTab);
		wizard.setTitle("");
		catalog.setWizard(wizard);

		return catalog;
	}

	/**
	 * Needs no Marketplace: id, description and icon are fixed values, and the URL is the market
	 * base, "/" and the version, e.g. B/1.2.0, with no id segment. The wizard is built the same
	 * way as in createSDCCatalog.
	 */
	public static Catalog createSDCUnmanagedCatalog(String market,
			Version mpcVersion, boolean popularTab) {
		Catalog catalog = new Catalog();
		catalog
				.setDescription("Eclipse Marketplace (MP) is a place to find and keep track of Eclipse-based solutions.");
		catalog.setId("38889-sdc");

		String sdcURL = DeliveryURLService.getURLTo(WSType.MARKET, market)
				+ "/" + mpcVersion.toString();

		catalog.setIcon("/images/sdc32.png");
		catalog.setDependencyRepository(new CatalogDependencyRepository());
		catalog.setSelfContained("0");
		catalog.setUrl(sdcURL);

		CatalogWizard wizard = new CatalogWizard();
		wizard.setIcon("");
		CatalogTab searchTab = new CatalogTab();
		CatalogTab recentTab = new CatalogTab();
		recentTab.setEnabled(false);
		recentTab.setTitle("Recent");
		searchTab.setEnabled(true);
		searchTab.setTitle("Search");
		if (popularTab) {
			CatalogTab popular = new CatalogTab();
			popular.setEnabled(true);
			popular.setTitle("Popular");
			wizard.setPopularTab(popular);
		}
		wizard.setRecentTab(recentTab);
		wizard.setSearchTab(searchTab);
		wizard.setTitle("");
		catalog.setWizard(wizard);

		return catalog;
	}

	@XmlTransient
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Each tab getter maps to its own child element, and a tab left unset is omitted.
	 */
	public static class CatalogWizard {

		private String title;

		private String icon;

		private CatalogTab search;

		private CatalogTab popular;

		private CatalogTab recent;

		public CatalogWizard() {
			// do nothing
		}

		public void setTitle(String title) {
			this.title = title;
		}

		@XmlAttribute(name = "title")
		public String getTitle() {
			return title;
		}

		@XmlElement(name = "icon")
		public void setIcon(String icon) {
			this.icon = icon;
		}

		public String getIcon() {
			return icon;
		}

		public void setSearchTab(CatalogTab search) {
			this.search = search;
		}

		@XmlElement(name = "searchtab")
		public CatalogTab getSearchTab() {
			return search;
		}

		public void setPopularTab(CatalogTab popular) {
			this.popular = popular;
		}

		@XmlElement(name = "populartab")
		public CatalogTab getPopularTab() {
			return popular;
		}

		public void setRecentTab(CatalogTab recent) {
			this.recent = recent;
		}

		@XmlElement(name = "recenttab")
		public CatalogTab getRecentTab() {
			return recent;
		}

	}

	public static class CatalogDependencyRepository {

		public CatalogDependencyRepository() {
			// do nothing
		}

		private String url;

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * Written as an element whose text is the title and whose enabled attribute is "1" or "0",
	 * e.g. <searchtab enabled="1">Search</searchtab> for the search tab the factories build.
	 */
	public static class CatalogTab {

		private String title;

		private String enabled;

		public CatalogTab() {
			// do nothing
		}

		public void setTitle(String title) {
			this.title = title;
		}

		@XmlValue
		public String getTitle() {
			return title;
		}

		/**
		 * Until this is called the enabled attribute is null.
		 */
		public void setEnabled(boolean enabled) {
			if (enabled) {
				this.enabled = "1";
			} else {
				this.enabled = "0";
			}
		}

		@XmlAttribute(name = "enabled")
		public String getEnabled() {
			return enabled;
		}
	}

	/**
	 * Compares rather than subtracts, so extreme values such as Integer.MIN_VALUE cannot overflow
	 * into the wrong sign; equal orders give 0, which a stable sort leaves in their original
	 * relative position.
	 */
	@Override
	public int compareTo(Catalog catalog) {
		return (order < catalog.order ? -1 : (order == catalog.order ? 0 : 1));
	}
}
