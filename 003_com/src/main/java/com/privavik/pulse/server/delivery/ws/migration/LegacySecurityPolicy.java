/*
 * Keeps the older shape of a security policy so XML stored in that form can still be bound by
 * JAXB: root element security-policy, elements in alphabetical order, and a metadata path under
 * metavc/security-policies. It holds an id and a title as required attributes, plus optional
 * sub-policies. Each sub-policy has a has method that reports only whether it is non-null.
 * Ordering, the relative storage path and the validity check all depend on the id.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyEndUserFromSite;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyOnExpiration;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyOnUpdate;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyPackageAdmin;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "security-policy")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base = "metavc/security-policies", nesting = 1, name = "security-policy.xml")
public class LegacySecurityPolicy extends VersionedModelObject implements
		Comparable<LegacySecurityPolicy> {
	/**
	 * Key for ordering and for the relative storage path; validate rejects a null id.
	 */
	private String id;
	private String title;
	private SecurityPolicyEndUserFromSite endUserFromSite;
	private SecurityPolicyPackageAdmin packageAdmin;
	private SecurityPolicyOnExpiration onExpiration;
	private SecurityPolicyOnUpdate onUpdate;
	/**
	 * Bound under end-user-from-catalog, using the legacy catalog type from this package.
	 */
	private LegacySecurityPolicyEndUserFromCatalog endUserFromCatalog;

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the id
	 */
	@XmlAttribute(required = true)
	public String getId() {
		return id;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the title
	 */
	@XmlAttribute(required = true)
	public String getTitle() {
		return title;
	}

	/**
	 * @param endUserFromSite
	 *            the endUserFromSite to set
	 */
	public void setEndUserFromSite(SecurityPolicyEndUserFromSite endUserFromSite) {
		this.endUserFromSite = endUserFromSite;
	}

	/**
	 * @return the endUserFromSite
	 */
	@XmlElement(name = "end-user-changes")
	public SecurityPolicyEndUserFromSite getEndUserFromSite() {
		return endUserFromSite;
	}

	/**
	 * True whenever the element object is present, whatever it contains; the other has methods
	 * follow the same rule.
	 */
	public boolean hasEndUserFromSite() {
		if (getEndUserFromSite() != null)
			return true;
		else
			return false;
	}

	/**
	 * @param endUserFromCatalog
	 *            the endUserFromCatalog to set
	 */
	public void setEndUserFromCatalog(
			LegacySecurityPolicyEndUserFromCatalog endUserFromCatalog) {
		this.endUserFromCatalog = endUserFromCatalog;
	}

	/**
	 * @return the endUserFromCatalog
	 */
	@XmlElement(name = "end-user-from-catalog")
	public LegacySecurityPolicyEndUserFromCatalog getEndUserFromCatalog() {
		return endUserFromCatalog;
	}

	public boolean hasEndUserFromCatalog() {
		if (getEndUserFromCatalog() != null)
			return true;
		else
			return false;
	}

	/**
	 * @param packageAdmin
	 *            the packageAdmin to set
	 */
	public void setPackageAdmin(SecurityPolicyPackageAdmin packageAdmin) {
		this.packageAdmin = packageAdmin;
	}

	/**
	 * @return the packageAdmin
	 */
	@XmlElement(name = "package-admin")
	public SecurityPolicyPackageAdmin getPackageAdmin() {
		return packageAdmin;
	}

	public boolean hasPackageAdmin() {
		if (getPackageAdmin() != null)
			return true;
		else
			return false;
	}

	/**
	 * @param onExpiration
	 *            the onExpiration to set
	 */
	public void setOnExpiration(SecurityPolicyOnExpiration onExpiration) {
		this.onExpiration = onExpiration;
	}

	/**
	 * @return the onExpiration
	 */
	@XmlElement(name = "on-expiration")
	public SecurityPolicyOnExpiration getOnExpiration() {
		return onExpiration;
	}

	public boolean hasOnExpiration() {
		if (getOnExpiration() != null)
			return true;
		else
			return false;
	}

	public void setOnUpdate(SecurityPolicyOnUpdate onUpdate) {
		this.onUpdate = onUpdate;
	}

	/**
	 * @return the onUpdate
	 */
	@XmlElement(name = "on-update")
	public SecurityPolicyOnUpdate getOnUpdate() {
		return onUpdate;
	}

	public boolean hasOnUpdate() {
		if (getOnUpdate() != null)
			return true;
		else
			return false;
	}

	@Override
	public int compareTo(LegacySecurityPolicy other) {
		if (this == other)
			return 0;
		// Orders by id through CompareUtil.nullSafeCompare, and the identity check returns 0
		// without reading ids; a null argument throws NullPointerException at other.getId().
		return CompareUtil.nullSafeCompare(this.getId(), other.getId());
	}

	@Override
	public String getRelativeVCPathUnderBase() {
		// The id followed by a slash; e.g. id p1 gives p1/.
		return getId() + "/"; //$NON-NLS-1$
	}

	@Override
	public void doReload(VersionedModelObject impl) {
		// Copies the title, every sub-policy and the deleted flag from impl by reference, but not
		// the id; impl must be a LegacySecurityPolicy, or this cast throws ClassCastException.
		LegacySecurityPolicy other = (LegacySecurityPolicy) impl;
		this.title = other.title;

		this.endUserFromSite = other.endUserFromSite;
		this.onExpiration = other.onExpiration;
		this.onUpdate = other.onUpdate;
		this.packageAdmin = other.packageAdmin;
		this.endUserFromCatalog = other.endUserFromCatalog;
		setDeleted(other.isDeleted());
	}

	@Override
	public IStatus validate() {
		// Only a null id is rejected; an empty id or a null title passes, even though title is
		// marked required for XML.
		if (this.id == null) {
			return invalidAttribute("id");
		}
		return Status.OK_STATUS;
	}
}
