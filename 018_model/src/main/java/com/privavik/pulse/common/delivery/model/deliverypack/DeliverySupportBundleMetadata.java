/*
 * Describes one support bundle as a JAXB-mapped support element. Its simple fields are attributes,
 * the comment and user description are child elements, and properties are written in alphabetical
 * order. The storage location comes from the MetaDataPath annotation plus a folder named after the
 * id. doReload copies every field and the deleted flag from another instance, and validate
 * requires an id. Ordering puts newer bundles first, and equality and hashing use only the
 * creation date and id.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "support")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base = "metavc/support", name = "support.xml", nesting = 1)
public class DeliverySupportBundleMetadata extends VersionedModelObject
		implements Comparable<DeliverySupportBundleMetadata> {

	/**
	 * Required by validate, and used for the storage folder, ordering and equality.
	 */
	private String id;
	private String ipAddress;
	private long creationDate;
	private String systemUser;
	private String comment;
	private String email;
	private DeliverySupportBundleStatus status;
	private String packageId;
	private String packageName;
	private String userDescription;
	private String supportBundleName;

	/**
	 * Returns the id followed by a slash, so id abc gives "abc/". A null id gives "null/", because
	 * String.valueOf renders null as that text.
	 */
	@Override
	public String getRelativeVCPathUnderBase() {
		return new StringBuilder(String.valueOf(this.getId())).append("/").toString();
	}

	/**
	 * The source must be a DeliverySupportBundleMetadata, or the cast throws ClassCastException.
	 * Fields are copied by reference, and the deleted flag is set through the setter.
	 */
	@Override
	public void doReload(VersionedModelObject src) {
		DeliverySupportBundleMetadata source = (DeliverySupportBundleMetadata) src;
		this.id = source.id;
		this.creationDate = source.creationDate;
		this.ipAddress = source.ipAddress;
		this.systemUser = source.systemUser;
		this.status = source.status;
		this.packageId = source.packageId;
		this.packageName = source.packageName;
		this.comment = source.comment;
		this.email = source.email;
		this.userDescription = source.userDescription;
		this.supportBundleName = source.supportBundleName;
		this.setDeleted(src.isDeleted());
	}

	@Override
	public IStatus validate() {
		if (id == null) {
			return invalidAttribute("id");
		}
		return Status.OK_STATUS;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "ip-address")
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@XmlAttribute(name = "creation-date")
	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	@XmlAttribute(name = "system-user")
	public String getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	@XmlAttribute(name = "status")
	public DeliverySupportBundleStatus getStatus() {
		return status;
	}

	public void setStatus(DeliverySupportBundleStatus status) {
		this.status = status;
	}

	@XmlElement(name = "comment")
	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@XmlAttribute(name = "email")
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@XmlAttribute(name = "package-id")
	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	@XmlAttribute(name = "package-name")
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String productName) {
		this.packageName = productName;
	}

	@XmlElement(name = "user-description")
	public String getUserDescription() {
		return this.userDescription;
	}

	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}

	/**
	 * The attribute mapping is on the setter, and JAXB pairs it with getSupportBundleName as one
	 * property.
	 */
	@XmlAttribute(name = "supportBundleName")
	public void setSupportBundleName(String itsName) {
		this.supportBundleName = itsName;
	}

	public String getSupportBundleName() {
		return this.supportBundleName;
	}

	/**
	 * Orders by creation date, newest first: a date of 200 against 100 gives -1, so the newer
	 * bundle sorts first. Equal dates fall back to the natural String order of id.
	 */
	@Override
	public int compareTo(DeliverySupportBundleMetadata that) {
		int result = (this.creationDate > that.creationDate) ? -1
				: ((this.creationDate == that.creationDate) ? 0 : 1);
		if (result == 0) {
			result = id.compareTo(that.id);
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit date into an int by XORing its high 32 bits into its low 32 bits.
		result = prime * result + (int) (creationDate ^ (creationDate >>> 32));
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Uses instanceof, so a subclass instance can equal this one. It compares the same fields
		// that hashCode uses.
		if (!(obj instanceof DeliverySupportBundleMetadata)) {
			return false;
		}
		DeliverySupportBundleMetadata other = (DeliverySupportBundleMetadata) obj;
		if (creationDate != other.creationDate) {
			return false;
		}
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

}
