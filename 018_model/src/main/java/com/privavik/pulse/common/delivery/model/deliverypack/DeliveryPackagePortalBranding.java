/*
 * Describes the portal image of a delivery package by its name and checksum, both bound as XML
 * attributes. The image bytes are not stored here: getImageStream asks the owning package's
 * content provider for a stream under the image name, so setParent must be called first. equals
 * and hashCode cover only the image name and checksum, leaving the parent out.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.annotation.XmlAttribute;

public class DeliveryPackagePortalBranding {

	private String portalImage;

	private String portalImageChecksum;

	/**
	 * Owning package, set through setParent and not bound to XML; getImageStream and removeImage
	 * depend on it.
	 */
	private DeliveryPackage parent;

	@XmlAttribute(name = "portal-image")
	public String getPortalImage() {
		return portalImage;
	}

	public void setPortalImage(String portalImage) {
		this.portalImage = portalImage;
	}

	@XmlAttribute(name = "portal-image-checksum")
	public String getPortalImageChecksum() {
		return portalImageChecksum;
	}

	public void setPortalImageChecksum(String portalImageChecksum) {
		this.portalImageChecksum = portalImageChecksum;
	}

	/**
	 * Returns null when either the image name or the parent is missing; otherwise it hands back
	 * the content provider's stream for that name directly.
	 */
	public InputStream getImageStream() throws IOException {
		if (portalImage != null && parent != null) {
			InputStream is = parent.getContentProvider()
					.getStream(portalImage);
			return is;
		}
		return null;
	}

	public void setParent(DeliveryPackage deliveryPackage) {
		this.parent = deliveryPackage;
	}

	/**
	 * Detaches this branding by clearing it on the parent package; this object keeps its own
	 * fields and parent reference.
	 */
	public void removeImage() {
		parent.setPortalBranding(null);
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (portalImage == null ? 0 : portalImage.hashCode());
		result = 31 * result
				+ (portalImageChecksum == null ? 0 : portalImageChecksum.hashCode());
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
		// instanceof rather than getClass lets subclass instances compare equal to this class on
		// name and checksum.
		if (!(obj instanceof DeliveryPackagePortalBranding)) {
			return false;
		}
		DeliveryPackagePortalBranding other = (DeliveryPackagePortalBranding) obj;
		if (!equalsWithNull(this.portalImageChecksum,
				other.portalImageChecksum)) {
			return false;
		}
		if (!equalsWithNull(this.portalImage, other.portalImage)) {
			return false;
		}

		return true;
	}

	/**
	 * Null-tolerant equality: two nulls are equal, one null is not, and otherwise Object.equals
	 * decides.
	 */
	private boolean equalsWithNull(Object value1, Object value2) {
		if (value1 == null) {
			if (value2 == null) {
				return true;
			} else {
				return false;
			}
		} else {
			if (value2 == null) {
				return false;
			}
			return value1.equals(value2);
		}
	}

}
