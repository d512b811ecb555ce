/*
 * Describes one workspace task by path, checksum, modification time and os, with its type derived
 * from the path extension on each call rather than stored. The two origin flags are XmlTransient
 * and take no part in equals, hashCode or clone. equals compares path, checksum, os, modification
 * time and type; hashCode uses the same values except the time.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class DeliveryPackageWorkspaceTask extends ModelObject {

	/**
	 * Recomputed from the path on every call, so changing the path changes the type; a null path
	 * gives UNKNOWN.
	 */
	public DeliveryPackageWorkspaceTaskType getType() {
		return DeliveryPackageWorkspaceTaskType.getTypeFor( path );
	}

	@XmlAttribute(name="path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlAttribute(name="checksum")
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	@XmlAttribute
	public long getModifiedOn() {
		return modifiedOn;
	}
	
	public void setModifiedOn(long modified) {
		this.modifiedOn = modified;
	}

	@XmlAttribute(name="os")
	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	@XmlTransient
	public boolean isFromPolicy() {
		return fromPolicy;
	}

	public void setFromPolicy( boolean fromPolicy ) {
		this.fromPolicy = fromPolicy;
	}
	
	@XmlTransient
	public boolean isFromPrincipal() {
		return fromPrincipal;
	}

	public void setFromPrincipal( boolean fromPrincipal ) {
		this.fromPrincipal = fromPrincipal;
	}
	
	/**
	 * Weighted sum of the field hashes; leaving out modifiedOn still gives equal objects equal
	 * hashes because equals checks a superset.
	 */
	@Override
	public int hashCode() {
		int rv = 0;
		rv += 13 * (path == null ? 0 : path.hashCode());
		rv += 17 * (checksum == null ? 0 : checksum.hashCode());
		rv += 23 * (os == null ? 0 : os.hashCode());
		rv += 31 * (getType() == null ? 0 : getType().hashCode());
		return rv;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DeliveryPackageWorkspaceTask))
			return false;
		DeliveryPackageWorkspaceTask rhs = (DeliveryPackageWorkspaceTask) obj;
		if (path == null) {
			if (rhs.path != null)
				return false;
		} else if (!path.equals(rhs.path))
			return false;
		if (checksum == null) {
			if (rhs.checksum != null)
				return false;
		} else if (!checksum.equals(rhs.checksum))
			return false;
		if (os == null) {
			if (rhs.os != null)
				return false;
		} else if (!os.equals(rhs.os))
			return false;
		if (modifiedOn != rhs.modifiedOn)
			return false;
		// Types are enum constants, so identity comparison is enough.
		if (getType() == rhs.getType())
			return true;
		else
			return false;
	}

	private String path;
	
	private String checksum;
	
	private long modifiedOn;
	
	private String os;
	
	private boolean fromPolicy;

	private boolean fromPrincipal = false;
	
	/**
	 * Produces text such as "{setup.psf - linux}", or "null" in place of a missing value.
	 */
	@Override
	public String toString() {
		return new StringBuilder( "{" ).append( getPath() ).append( " - " ).append( getOs() ).append( "}" ).toString();
	}

	/**
	 * Only the four persisted values are copied; both origin flags start as false in the copy.
	 */
	@Override
	public DeliveryPackageWorkspaceTask clone() {

		DeliveryPackageWorkspaceTask rv = new DeliveryPackageWorkspaceTask();
		rv.setChecksum( getChecksum() );
		rv.setModifiedOn( getModifiedOn() );
		rv.setOs( getOs() );
		rv.setPath( getPath() );
		return rv;
		
	}
	
}
