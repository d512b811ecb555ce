/*
 * Refers to one installable unit by id and OSGi version, records whether it comes from a library
 * or a pack plus a reference and reference version, and maps these to XML attributes. compareTo
 * orders by id, then reference, then version, treating a missing version like the empty version.
 * The fromPolicy and fromPrincipal flags are not written to XML, not compared and not copied by
 * clone.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

public class DeliveryPackageIncludeExposedIU extends ModelObject  implements Comparable<DeliveryPackageIncludeExposedIU> {
	
	public enum IncludeFrom {
		LIBRARY,
		PACK
	}

	private IncludeFrom from;
	private String reference;
	private String referenceVersion;
	private String id;
    private Version version;
    private boolean fromPolicy = false;
    private boolean fromPrincipal = false;

	@XmlAttribute(name="from")
    public IncludeFrom getFrom() {
		return from;
	}

	public void setFrom(IncludeFrom from) {
		this.from = from;
	}

	@XmlAttribute
	public String getReference() {
		return reference;
	}

	public void setReference(String referenceId) {
		this.reference = referenceId;
	}

	@XmlAttribute(name="reference-version")
	public String getReferenceVersion() {
		return referenceVersion;
	}

	public void setReferenceVersion(String referenceVersion) {
		this.referenceVersion = referenceVersion;
	}

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		// A missing version is reported as Version.emptyVersion, so callers and the XML adapter
		// never receive null.
		if( version == null ) {
			return Version.emptyVersion;
		}
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlTransient
    public boolean isFromPolicy() {
        return fromPolicy;
    }

    public void setFromPolicy(boolean fromPolicy) {
        this.fromPolicy = fromPolicy;
    }

    @XmlTransient
    public boolean isFromPrincipal() {
        return fromPrincipal;
    }

    public void setFromPrincipal(boolean fromPrincipal) {
        this.fromPrincipal = fromPrincipal;
    }

    @Override
    public int compareTo(DeliveryPackageIncludeExposedIU other) {
		if( this == other ) {
			return 0;
		}
		// Id decides first; reference and version are only consulted when ids compare equal.
		int c = CompareUtil.nullSafeCompare(id, other.id);
		if( c != 0) {
			return c;
		}
		c = CompareUtil.nullSafeCompare(reference, other.reference);
		if( c != 0 ) {
			return c;
		}
		// A null version counts as the empty version: null against 0.0.0 or null gives 0, null
		// against 1.0.0 gives -1.
		if( version == null ) {
		    if( other.version == null || Version.emptyVersion.equals(other.version) ) {
		        return 0;
		    }
		    return -1;
		} else {
		    if( other.version == null ) {
		        if( Version.emptyVersion.equals(version)) {
		            return 0;
		        }
		        return 1;
		    }
		}
		// Both versions are non-null here, so OSGi ordering (major, minor, micro, qualifier)
		// applies.
		return version.compareTo(other.version);
	}
	@Override
	public DeliveryPackageIncludeExposedIU clone() {
	    DeliveryPackageIncludeExposedIU iu = new DeliveryPackageIncludeExposedIU();
	    iu.setFrom(getFrom());
	    iu.setId(getId());
	    iu.setReference(getReference());
	    iu.setReferenceVersion(getReferenceVersion());
	    iu.setVersion(getVersion());
	    return iu;
	}

}
