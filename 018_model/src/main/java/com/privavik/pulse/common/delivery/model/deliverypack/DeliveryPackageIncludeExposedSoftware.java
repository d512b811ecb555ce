/*
 * Refers to one software item by id and OSGi version, with a reference and reference version, plus
 * an optional sorted set of IDValue entries whose parent is pointed at this object. compareTo
 * orders by id, then reference, then version, treating a missing version like the empty version,
 * and ignores the optional entries and both flags. setOptional, addOptional and clone each keep
 * the parent links of the entries pointing at the set's owner. The optional set is null rather
 * than empty when it holds nothing.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

public class DeliveryPackageIncludeExposedSoftware extends ModelObject
		implements Comparable<DeliveryPackageIncludeExposedSoftware> {

	private String reference;

	private String referenceVersion;
	private String id;
	private Version version;
	/**
	 * Null when there are no entries; removeOptional restores null when the last entry goes.
	 */
	private SortedSet<IDValue> optional;
	private boolean fromPolicy = false;
	private boolean fromPrincipal = false;

	@XmlAttribute(name = "reference")
	public String getReference() {
		return reference;
	}

	public void setReference(String referenceId) {
		this.reference = referenceId;
	}

	@XmlAttribute(name = "reference-version")
	public String getReferenceVersion() {
		return referenceVersion;
	}

	public void setReferenceVersion(String referenceVersion) {
		this.referenceVersion = referenceVersion;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		// A missing version is reported as Version.emptyVersion, so callers and the XML adapter
		// never receive null.
		if (version == null) {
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
	public int compareTo(DeliveryPackageIncludeExposedSoftware other) {
		if (this == other) {
			return 0;
		}
		int c = CompareUtil.nullSafeCompare(id, other.id);
		if (c != 0) {
			return c;
		}
		c = CompareUtil.nullSafeCompare(reference, other.reference);
		if (c != 0) {
			return c;
		}
		// A null version counts as the empty version: null against 0.0.0 or null gives 0, null
		// against 2.1.0 gives -1.
		if (version == null) {
			if (other.version == null || Version.emptyVersion.equals(other.version)) {
				return 0;
			}
			return -1;
		} else {
			if (other.version == null) {
				if (Version.emptyVersion.equals(version)) {
					return 0;
				}
				return 1;
			}
		}
		return version.compareTo(other.version);
	}

	/**
	 * Stores the given set itself rather than a copy, so later changes by the caller show here;
	 * every element is re-parented to this object.
	 */
	public void setOptional(SortedSet<IDValue> optional) {
		this.optional = optional;
		if (optional != null) {
			for (IDValue value : optional) {
				value.setParent(this);
			}
		}
	}

	/**
	 * Creates a TreeSet on first use and sets the entry's parent before adding it.
	 */
	public void addOptional(IDValue value) {
		if (this.optional == null) {
			this.optional = new TreeSet<IDValue>();
		}
		value.setParent(this);
		this.optional.add(value);
	}

	public void removeOptional(IDValue value) {
		if (this.optional != null) {
			this.optional.remove(value);
		}
		// Drops an emptied set back to null so the empty and absent states stay one state.
		if (this.optional != null && this.optional.isEmpty()) {
			this.optional = null;
		}
	}

	@XmlElement(name = "optional")
	public SortedSet<IDValue> getOptional() {
		return optional;
	}

	@Override
	public DeliveryPackageIncludeExposedSoftware clone() {
		DeliveryPackageIncludeExposedSoftware software = new DeliveryPackageIncludeExposedSoftware();
		software.setReference(getReference());
		software.setReferenceVersion(getReferenceVersion());
		software.setId(getId());
		software.setVersion(getVersion());

		if (this.optional != null) {
			// Starting with an empty set keeps an original empty set from turning into null in the
			// copy.
			software.setOptional(new TreeSet<IDValue>());
			for (IDValue value : this.optional) {
				software.addOptional(new IDValue(value.getId()));
			}
		}

		return software;
	}

}
