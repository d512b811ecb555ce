/*
 * Holds the optional id-valued bindings of a pack version, each mapped to its own XML element. It
 * supplies fallback ids for the promotion service and the portal target when those bindings are
 * absent.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlElement;

public class SoftwarePackVersionBindings extends ModelObject {
	private IDValue details;
	private IDValue promotionService;
	private IDValue createSequence;
	private IDValue optionalSoftware;
	private IDValue portalTarget;

	public void setDetails(IDValue details) {
		this.details = details;
	}

	@XmlElement
	public IDValue getDetails() {
		return this.details;
	}

	public void setCreateSequence(IDValue createSequence) {
		this.createSequence = createSequence;
	}

	@XmlElement(name = "create-sequence")
	public IDValue getCreateSequence() {
		return this.createSequence;
	}

	public void setOptionalSoftware(IDValue optionalSoftware) {
		this.optionalSoftware = optionalSoftware;
	}

	@XmlElement(name = "optional-software")
	public IDValue getOptionalSoftware() {
		return this.optionalSoftware;
	}

	public void setPromotionService(IDValue promotionService) {
		this.promotionService = promotionService;
	}

	@XmlElement(name = "promotion-service")
	public IDValue getPromotionService() {
		return this.promotionService;
	}

	/**
	 * Returns the bound id whenever a promotion-service binding exists, even if that id is null;
	 * only a missing binding gives the default ide.package.
	 */
	public String getPromotionServiceID() {
		if (promotionService != null)
			return promotionService.getId();
		return "ide.package"; //$NON-NLS-1$
	}

	public void setPortalTarget(IDValue portalTarget) {
		this.portalTarget = portalTarget;
	}

	@XmlElement(name = "portal-target")
	public IDValue getPortalTarget() {
		return this.portalTarget;
	}

	/**
	 * Follows the same fallback rule as the promotion service: no binding yields /package, while a
	 * present binding returns its id as is.
	 */
	public String getPortalTargetID() {
		if (this.portalTarget != null)
			return this.portalTarget.getId();
		return "/package"; //$NON-NLS-1$
	}
}
