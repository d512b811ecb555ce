/*
 * Models one security policy as a JAXB-bound versioned object. Each optional setting is a nullable
 * field with a getter/setter pair, and most settings also have a has-method that reports whether
 * the field is non-null. XML property order is alphabetical by property name, not declaration
 * order. Policies sort by id, build their relative path from the id, and need an id to validate.
 * doReload copies every setting except id from another instance, so a reloaded object keeps its
 * identity while taking the other's content.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "security-policy")
@XmlAccessorOrder( XmlAccessOrder.ALPHABETICAL )
@MetaDataPath(base = "metavc/security-policies", nesting = 1, name = "security-policy.xml")
public class SecurityPolicy extends VersionedModelObject implements Comparable<SecurityPolicy> {

	private String id;
	private String title;
	private SecurityPolicyEndUserFromSite endUserFromSite;
	private SecurityPolicyPackageAdmin packageAdmin;
	private SecurityPolicyOnExpiration onExpiration;
	private SecurityPolicyOnUpdate onUpdate;
	private FlagValue endUserFromNonSecure;
	private FlagValue endUserChangeBaseLineup;
	private FlagValue endUserFromDropins;
	private FlagValue hideAdvancedUpdatesDialog;
	
	private UpdateFrequency frequency;
	private FlagValue forceUpToDate;
	private FlagValue forceRestart;
	
	private FlagValue support;
	
	public void setId( String id ) {
		this.id = id;
	}
	
	/**
	 * Required in the XML mapping; validate also rejects a null id, but nothing here checks that
	 * title is non-null.
	 */
	@XmlAttribute(required = true)
	public String getId() {
		return id;
	}

	public void setTitle( String title ) {
		this.title = title;
	}
	
	@XmlAttribute(required = true)
	public String getTitle() {
		return title;
	}

	public void setEndUserFromSite( SecurityPolicyEndUserFromSite endUserFromSite ) {
		this.endUserFromSite = endUserFromSite;
	}

	/**
	 * Serialized under the element name end-user-changes, which differs from the property name.
	 */
	@XmlElement(name = "end-user-changes")
	public SecurityPolicyEndUserFromSite getEndUserFromSite() {
		return endUserFromSite;
	}

	public boolean hasEndUserFromSite() {
		if( getEndUserFromSite() != null )
		    return true;
		return false;
	}
	
	@XmlElement(name = "force-up-to-date")
	public FlagValue getForceUpToDate() {
		return forceUpToDate;
	}
	
	public void setForceUpToDate( FlagValue forceUpToDate ) {
		this.forceUpToDate = forceUpToDate;
	}

	public boolean hasForceUpToDate() {
		if( forceUpToDate != null )
		    return true;
		return false;
	}

	@XmlElement(name = "force-restart")
	public FlagValue getForceRestart() {
		return forceRestart;
	}
	
	public void setForceRestart( FlagValue forceRestart ) {
		this.forceRestart = forceRestart;
	}

	public boolean hasForceRestart() {
		if( forceRestart != null )
		    return true;
		return false;
	}
	
	public void setPackageAdmin( SecurityPolicyPackageAdmin packageAdmin ) {
		this.packageAdmin = packageAdmin;
	}

	@XmlElement(name = "package-admin")
	public SecurityPolicyPackageAdmin getPackageAdmin() {
		return packageAdmin;
	}

	public boolean hasPackageAdmin() {
		if( getPackageAdmin() != null )
		    return true;
		return false;
	}
	
	public void setOnExpiration( SecurityPolicyOnExpiration onExpiration ) {
		this.onExpiration = onExpiration;
	}

	@XmlElement(name = "on-expiration")
	public SecurityPolicyOnExpiration getOnExpiration() {
		return onExpiration;
	}

	public boolean hasOnExpiration() {
		if( getOnExpiration() != null )
		    return true;
		return false;
	}
	
	public void setOnUpdate( SecurityPolicyOnUpdate onUpdate ) {
		this.onUpdate = onUpdate;
	}

	@XmlElement(name = "on-update")
	public SecurityPolicyOnUpdate getOnUpdate() {
		return onUpdate;
	}

	public boolean hasOnUpdate() {
		if( getOnUpdate() != null )
		    return true;
		return false;
	}

	@XmlElement(name = "end-user-from-non-secure")
	public FlagValue getEndUserFromNonSecure() {
		return endUserFromNonSecure;
	}

	public void setEndUserFromNonSecure( FlagValue endUserFromNonSecure ) {
		this.endUserFromNonSecure = endUserFromNonSecure;
	}

	/**
	 * Named without the endUser prefix, but it tests endUserFromNonSecure.
	 */
	public boolean hasFromNonSecure() {
		if( endUserFromNonSecure != null )
		    return true;
		return false;
	}
	
	@XmlElement(name = "end-user-from-dropins")
	public FlagValue getEndUserFromDropins() {
		return endUserFromDropins;
	}

	public void setEndUserFromDropins( FlagValue endUserFromDropins ) {
		this.endUserFromDropins = endUserFromDropins;
	}
	
	public boolean hasEndUserFromDropins() {
		if( endUserFromDropins != null )
		    return true;
		return false;
	}
	
	@XmlElement(name = "hide-advanced-updates-dialog")
	public FlagValue getHideAdvancedUpdatesDialog() {
		return hideAdvancedUpdatesDialog;
	}

	public void setHideAdvancedUpdatesDialog( FlagValue hideAdvancedUpdatesDialog ) {
		this.hideAdvancedUpdatesDialog = hideAdvancedUpdatesDialog;
	}

	/**
	 * Works the other way round from the other has-methods: it returns true only when
	 * hideAdvancedUpdatesDialog is null. Setting any hide flag value, whatever it holds, makes
	 * this return false.
	 */
	public boolean hasAdvancedUpdatesDialog() {
		if( hideAdvancedUpdatesDialog == null )
		    return true;
		return false;
	}
	
	@Override
	public int compareTo( SecurityPolicy o ) {
		// Identity short-circuit; otherwise order depends only on the ids via
		// CompareUtil.nullSafeCompare. Two distinct policies with equal ids therefore compare as 0
		// even if every other setting differs.
		if( this == o )
		    return 0;

		return CompareUtil.nullSafeCompare( getId(), o.getId() );
	}

	@Override
	public String getRelativeVCPathUnderBase() {
		// Yields the id followed by a slash, so id p1 gives p1/. A null id yields null/, because
		// string concatenation renders null that way.
		return getId() + "/";
	}

	@Override
	public void doReload( VersionedModelObject p_src ) {
		// Throws ClassCastException if the source is a different VersionedModelObject subtype.
		SecurityPolicy src = (SecurityPolicy) p_src;

		// id is not copied, so this object keeps its own identity. Nested objects are assigned by
		// reference, so after a reload both policies share the same setting instances, and a later
		// change made through one shows in the other.
		title = src.title;
		endUserFromSite = src.endUserFromSite;
		onExpiration = src.onExpiration;
		onUpdate = src.onUpdate;
		packageAdmin = src.packageAdmin;
		endUserFromNonSecure = src.endUserFromNonSecure;
		hideAdvancedUpdatesDialog = src.hideAdvancedUpdatesDialog;
		endUserFromDropins = src.endUserFromDropins;
		endUserChangeBaseLineup = src.endUserChangeBaseLineup;
		frequency = src.frequency;
		forceUpToDate = src.forceUpToDate;
		forceRestart = src.forceRestart;
		support = src.support;
		
		// The deleted flag is copied too, so reloading from a deleted source marks this one
		// deleted.
		setDeleted( src.isDeleted() );

	}

	@Override
	public IStatus validate() {
		// Only id is checked; the failure status comes from the inherited invalidAttribute, given
		// the attribute's name.
		if (id == null) return invalidAttribute("id");
		return Status.OK_STATUS;
	}

	@XmlElement(name = "end-user-change-base-lineup")
	public FlagValue getEndUserChangeBaseLineup() {
		return endUserChangeBaseLineup;
	}
	
	public void setEndUserChangeBaseLineup( FlagValue endUserChangeBaseLineup ) {
		this.endUserChangeBaseLineup = endUserChangeBaseLineup;
	}

	public boolean hasEndUserChangeBaseLineup() {
		if( endUserChangeBaseLineup != null )
		    return true;
		return false;
	}
	
	/**
	 * JAXB takes the property name from the getter, so it sees updateFrequency even though the
	 * field is frequency. Unlike most settings, this one has no has-method.
	 */
	@XmlElement(name = "update-frequency")
	public UpdateFrequency getUpdateFrequency () {
		return frequency;
	}
	
	public void setUpdateFrequency( UpdateFrequency frequency ) {
		this.frequency = frequency;
	}
	
	/**
	 * Written as support-enabled; hasSupportEnabled tests this same field.
	 */
	@XmlElement(name = "support-enabled")
	public FlagValue getSupport() {
		return support;
	}
	
	public void setSupport(FlagValue support) {
		this.support = support;
	}

	public boolean hasSupportEnabled() {
		if( support != null )
		    return true;
		return false;
	}
}
