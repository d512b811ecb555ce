/*
 * Holds the settings of an RCP product inside a delivery package and binds them to XML through
 * JAXB annotations on its getters and one setter. Setters normalize input: blank strings are
 * stored as null, and a null technology or updates mode falls back to the defaults the constructor
 * sets. When no product mode is stored, it is derived from whether a custom P2 lineup id is
 * present. isModelEmpty checks stored values against those defaults, and clone rebuilds a copy
 * through the setters.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class DeliveryPackageRCPProduct extends ModelObject implements Cloneable {

	@XmlElement(name = "disabled")
	public FlagValue getDisabled() {
		return rcpDisabled;
	}

	/**
	 * A null flag counts as enabled; any non-null flag, whatever its value, makes this return
	 * false.
	 */
	public boolean isEnabled() {
		return rcpDisabled == null;
	}

	public void setDisabled(FlagValue disabled) {
		this.rcpDisabled = disabled;
	}

	@XmlAttribute(name = "product-id")
	public String getProductID() {
		return productID;
	}

	public boolean hasProductID() {
		return productID != null && productID.length() > 0;
	}

	/**
	 * Blank or whitespace-only ids become null, so hasProductID and equals treat "", " " and null
	 * alike; a non-blank value is stored untrimmed. The splash plugin, application id and lineup
	 * id setters follow the same rule.
	 */
	public void setProductID(String productID) {
		if (productID == null || productID.trim().length() == 0)
			productID = null;
		this.productID = productID;
	}

	@XmlAttribute(name = "product-plugin")
	public String getSplashPlugin() {
		return splashPlugin;
	}

	public boolean hasSplashPlugin() {
		return splashPlugin != null && splashPlugin.length() > 0;
	}

	public void setSplashPlugin(String splashPlugin) {
		if (splashPlugin == null || splashPlugin.trim().length() == 0)
			splashPlugin = null;
		this.splashPlugin = splashPlugin;
	}

	@XmlAttribute(name = "application-id")
	public String getApplicationID() {
		return applicationID;
	}

	public boolean hasApplicationID() {
		return applicationID != null && applicationID.length() > 0;
	}

	public void setApplicationID(String applicationID) {
		if (applicationID == null || applicationID.trim().length() == 0)
			applicationID = null;
		this.applicationID = applicationID;
	}

	@XmlAttribute(name = "p2-lineup-iu-id")
	public String getCustomP2LineupIUID() {
		return customP2LineupIUID;
	}

	public boolean hasCustomP2Lineup() {
		return customP2LineupIUID != null && customP2LineupIUID.length() > 0;
	}

	public void setCustomP2LineupIUID(String customP2LineupIUID) {
		if (customP2LineupIUID == null || customP2LineupIUID.trim().length() == 0)
			customP2LineupIUID = null;
		this.customP2LineupIUID = customP2LineupIUID;
	}

	@XmlAttribute(name = "technology")
	public DeliveryPackageRCPTechnology getTechnology() {
		return technology;
	}

	/**
	 * Null restores WORKBENCH_BASED, so the setters keep this field non-null; setUpdatesMode does
	 * the same with UPDATES_UI.
	 */
	public void setTechnology(DeliveryPackageRCPTechnology technology) {
		if (technology == null)
			technology = DeliveryPackageRCPTechnology.WORKBENCH_BASED;
		this.technology = technology;
	}

	@XmlAttribute(name = "updates-mode")
	public DeliveryPackageRCPUpdatesMode getUpdatesMode() {
		return updatesMode;
	}

	public void setUpdatesMode(DeliveryPackageRCPUpdatesMode updatesMode) {
		if (updatesMode == null)
			updatesMode = DeliveryPackageRCPUpdatesMode.UPDATES_UI;
		this.updatesMode = updatesMode;
	}

	@XmlElementWrapper(name = "supported-platforms")
	@XmlElement(name = "platform")
	public SortedSet<DeliveryPackageRCPTargetPlatform> getSupportedPlatforms() {
		return supportedPlatforms;
	}

	/**
	 * Only checks for a set, so an empty set counts as present and makes supportsPlatform reject
	 * every platform.
	 */
	public boolean hasSupportedPlatforms() {
		return supportedPlatforms != null;
	}

	public void setSupportedPlatforms(SortedSet<DeliveryPackageRCPTargetPlatform> supportedPlatforms) {
		this.supportedPlatforms = supportedPlatforms;
	}

	/**
	 * With no platform set, every combination is accepted except arch "ppc"; otherwise the
	 * arguments must match one entry exactly, e.g. ("linux", "x86_64", "gtk") matches LINUX_64.
	 */
	public boolean supportsPlatform(String os, String arch, String ws) {
		if (supportedPlatforms == null) {
			if ("ppc".equals(arch))
				return false;
			return true;
		}
		for (DeliveryPackageRCPTargetPlatform p : supportedPlatforms) {
			if (p.matches(os, arch, ws))
				return true;
		}
		return false;
	}
	
	/**
	 * JAXB binds the mode attribute through this setter; the getter below returns a derived value
	 * when the field is null, so reading it does not show whether a mode was stored.
	 */
	@XmlAttribute(name = "mode")
	public void setProductMode(DeliveryPackageRCPProductMode productMode) {
		this.productMode = productMode;
	}

	public boolean hasProductDefinition() {
		return productDefinition != null;
	}
	
	@XmlElement(name = "product-definition")
	public DeliveryPackageRCPProductDefinition getProductDefinition() {
		return productDefinition;
	}

	public void setProductDefinition(DeliveryPackageRCPProductDefinition productDefinition) {
		this.productDefinition = productDefinition;
	}

	/**
	 * An unset mode resolves to LINEUP when a non-blank lineup id is stored and to PACKAGE
	 * otherwise; the field itself stays null.
	 */
	public DeliveryPackageRCPProductMode getProductMode() {
		if (productMode == null) {
			if (hasCustomP2Lineup()) {
				return DeliveryPackageRCPProductMode.LINEUP;
			} else {
				return DeliveryPackageRCPProductMode.PACKAGE;
			}
		}
		return productMode;
	}
	
	/**
	 * True only when a disabled flag is set and every other value is at its default: no ids, no
	 * definition, resolved mode PACKAGE, WORKBENCH_BASED, UPDATES_UI and a null platform set. The
	 * splash plugin is not checked.
	 */
	public boolean isModelEmpty() {
		return
			rcpDisabled != null &&
			!hasProductID() &&
			!hasApplicationID() &&
			!hasCustomP2Lineup() &&
			!hasProductDefinition() &&
			getProductMode() == DeliveryPackageRCPProductMode.PACKAGE &&
			this.technology == DeliveryPackageRCPTechnology.WORKBENCH_BASED &&
			this.updatesMode == DeliveryPackageRCPUpdatesMode.UPDATES_UI &&
			this.supportedPlatforms == null;
	}

	/**
	 * Compares productMode as stored rather than through getProductMode, so a null mode and an
	 * explicit PACKAGE mode are unequal although both resolve the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DeliveryPackageRCPProduct))
			return false;
		DeliveryPackageRCPProduct rhs = (DeliveryPackageRCPProduct) obj;
		if (!CompareUtil.equalsWithNull(rcpDisabled, rhs.rcpDisabled))
			return false;
		if (!CompareUtil.equalsWithNull(productID, rhs.productID))
			return false;
		if (!CompareUtil.equalsWithNull(applicationID, rhs.applicationID))
			return false;
		if (!CompareUtil.equalsWithNull(splashPlugin, rhs.splashPlugin))
			return false;
		if (!CompareUtil.equalsWithNull(customP2LineupIUID, rhs.customP2LineupIUID))
			return false;
		if (!CompareUtil.equalsWithNull(productDefinition, rhs.productDefinition))
			return false;
		if (!CompareUtil.equalsWithNull(technology, rhs.technology))
			return false;
		if (!CompareUtil.equalsWithNull(updatesMode, rhs.updatesMode))
			return false;
		if (!CompareUtil.equalsWithNull(supportedPlatforms, rhs.supportedPlatforms))
			return false;
		if (!CompareUtil.equalsWithNull(productMode, rhs.productMode))
			return false;		
		return true;
	}

	private FlagValue rcpDisabled;
	
	private String productID;
	
	private String applicationID;
	
	private String splashPlugin;
	
	private String customP2LineupIUID;
	
	private DeliveryPackageRCPProductDefinition productDefinition;
	
	private DeliveryPackageRCPTechnology technology;
	
	private DeliveryPackageRCPUpdatesMode updatesMode;
	
	/**
	 * Null means no restriction; see supportsPlatform.
	 */
	private SortedSet<DeliveryPackageRCPTargetPlatform> supportedPlatforms;

	/**
	 * Null means the mode is derived from the lineup id in getProductMode.
	 */
	private DeliveryPackageRCPProductMode productMode;
	
	public DeliveryPackageRCPProduct() {

		this.productDefinition = null;
		this.technology = DeliveryPackageRCPTechnology.WORKBENCH_BASED;
		this.updatesMode = DeliveryPackageRCPUpdatesMode.UPDATES_UI;
		this.supportedPlatforms = null;
		
	}
	
	/**
	 * The flag, definition and platform set are passed by reference, so the copy shares them with
	 * this object. The mode is copied through getProductMode, so a null mode is stored in the copy
	 * as its resolved value.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		DeliveryPackageRCPProduct rv = new DeliveryPackageRCPProduct();
		rv.setDisabled(rcpDisabled);
		rv.setProductID(getProductID());
		rv.setApplicationID(getApplicationID());
		rv.setSplashPlugin(getSplashPlugin());
		rv.setCustomP2LineupIUID(getCustomP2LineupIUID());
		rv.setProductDefinition(getProductDefinition());
		rv.setTechnology(getTechnology());
		rv.setUpdatesMode(getUpdatesMode());
		rv.setSupportedPlatforms(getSupportedPlatforms());
		rv.setProductMode(getProductMode());
		return rv;
		
	}
	
}
