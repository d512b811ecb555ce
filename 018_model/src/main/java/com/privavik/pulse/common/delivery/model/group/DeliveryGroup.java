/*
 * A versioned, JAXB-mapped record for a group of delivery users, written to the XML element
 * user-experience and located through its MetaDataPath annotation. Identity is the id alone:
 * equals, hashCode and compareTo all use only id, so two groups with the same id but different
 * titles are equal and sort together. doReload takes over every persisted field from another
 * instance except id, leaving the receiver's identity in place. The fromPrincipal flag exists only
 * at runtime, because its getter is @XmlTransient, and doReload does not copy it.
 */
package com.privavik.pulse.common.delivery.model.group;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevelAdapter;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "user-experience")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base = "metavc/user-experiences", nesting = 1, name = "user-experience.xml")
public class DeliveryGroup extends VersionedModelObject implements
		Comparable<DeliveryGroup> {

	private String id;
	private String name;
	private String description;
	private String groupImage;
	private String groupImageChecksum;

	private boolean fromPrincipal = false;

	private String webAddress;
	private DeliveryAuthenticationLevel authenticationLevel;

	@Override
	public void doReload(VersionedModelObject object) {
		// The cast assumes the argument is a DeliveryGroup; any other VersionedModelObject throws
		// ClassCastException. Neither id nor fromPrincipal is copied.
		DeliveryGroup group = (DeliveryGroup) object;
		this.name = group.name;
		this.description = group.description;
		this.webAddress = group.webAddress;
		this.groupImage = group.groupImage;
		this.groupImageChecksum = group.groupImageChecksum;
		this.authenticationLevel = group.authenticationLevel;
		// The deleted state goes through the inherited setter, not a field of this class.
		setDeleted(group.isDeleted());
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(required = true)
	public String getId() {
		return this.id;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "title", required = true)
	public String getName() {
		return this.name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only id, which keeps it in step with equals; a null id gives 31 * 1 + 0 =
		// 31.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DeliveryGroup))
			return false;
		DeliveryGroup other = (DeliveryGroup) obj;
		// Equality uses only id, through CompareUtil.nullSafeCompare, so title, description and
		// image play no part.
		return CompareUtil.nullSafeCompare(this.id, other.id) == 0;
	}

	public int compareTo(DeliveryGroup e2) {
		if (this == e2)
			return 0;
		// Groups sort by id alone, with the same null-safe comparison that equals uses.
		return CompareUtil.nullSafeCompare(this.getId(), e2.getId());
	}

	public String getRelativeVCPathUnderBase() {
		// The id becomes a directory-style segment, so id "sales" gives "sales/"; a null id gives
		// "null/" through string concatenation.
		return getId() + "/";
	}

	@XmlAttribute(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	@XmlAttribute(name = "groupImage")
	public String getGroupImage() {
		return groupImage;
	}

	public void setGroupImage(String groupImage) {
		this.groupImage = groupImage;
	}

	@XmlAttribute(name = "groupImageChecksum")
	public String getGroupImageChecksum() {
		return groupImageChecksum;
	}

	public void setGroupImageChecksum(String groupImageChecksum) {
		this.groupImageChecksum = groupImageChecksum;
	}

	public InputStream getGroupImageStream() throws IOException {
		// When no image name is set this returns null without asking the content provider;
		// otherwise the stored name is the lookup key, and an IOException from the provider
		// propagates.
		if (this.groupImage != null) 
			return getContentProvider().getStream(groupImage);
		else
			return null;
	}

	@XmlAttribute(name = "webAddress")
	public String getWebAddress() {
		return webAddress;
	}

	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
	}
	
	public void setAuthenticationLevel(DeliveryAuthenticationLevel authLevel) {
		this.authenticationLevel = authLevel;
	}

	@XmlElement(name = "auth-level")
	@XmlJavaTypeAdapter(DeliveryAuthenticationLevelAdapter.class)
	public DeliveryAuthenticationLevel getAuthenticationLevel() {
		// An unset level reads as PUBLIC, and because the XML mapping sits on this getter, writing
		// out a group with no level also writes PUBLIC.
		if (this.authenticationLevel == null) {
			return DeliveryAuthenticationLevel.PUBLIC;
		}
		return authenticationLevel;
	}

	@Override
	public IStatus validate() {
		// Only id is checked here, even though the title attribute is also marked required for
		// XML.
		if (this.id == null) {
			return invalidAttribute("id");
		}
		return Status.OK_STATUS;
	}

	@XmlTransient
	public boolean isFromPrincipal() {
		return fromPrincipal;
	}

	public void setFromPrincipal(boolean fromPrincipal) {
		this.fromPrincipal = fromPrincipal;
	}
	
	@Override
	public String toString() {
		// For example, id "sales" and name "Sales" print as "{sales - Sales}".
		return "{" + this.id + " - " + this.name + "}";
	}
	
}
