/*
 * Models one version of a software pack as a JAXB-mapped object. It is identified and ordered by
 * its id plus OSGi version, and holds branding, capabilities, components, exposed software,
 * bindings, parameters, target architectures and licence groups. Child objects such as branding,
 * components, exposed software, component categories and exposed categories get a back-pointer to
 * this version when they are set, so they can reach it later. Exposed categories get that pointer
 * through an inner sorted set that re-parents on every insert. doReload copies another instance's
 * content into this one in place, and several lookups scan the child collections by id.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ExposedCategory;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.OSArchitecture;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;
import com.privavik.pulse.common.delivery.model.adapters.SoftwarePackVersionRevisionXmlAdapter;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.util.Collection;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Properties are written to XML in alphabetical order. Identity, equality and ordering all rest on
 * id and version alone, so two objects with the same pair are interchangeable in sorted sets and
 * hash maps even if their other content differs.
 */
@XmlRootElement(name = "pack")
@MetaDataPath(base = "packs", nesting = 2, name = "pack.xml", exactNesting = true)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SoftwarePackVersion extends ImmutableModelObject
		implements Comparable<SoftwarePackVersion> {
	private String id;
	private String productId;
	private Version version;
	private SoftwarePackVersionBranding branding;
	private SoftwarePackVersionCapabilities capabilities;
	private SoftwarePackVersionRequirements requirements;
	/**
	 * Back-reference to the owning pack. The transient getter keeps it out of XML, and doReload
	 * overwrites it only when the source has one.
	 */
	private SoftwarePack softwarePack;
	private SortedSet<SoftwarePackVersionTag> tags;
	private SoftwarePackVersionComponents components;
	private SoftwarePackVersionExposedSoftware software;
	private SoftwarePackVersionBindings bindings;
	/**
	 * Starts as a re-parenting set and is only ever replaced by another one, so every category
	 * inserted through it points back to this version.
	 */
	private SortedSet<ExposedCategory> exposed = new ParentingTreeSet();
	private SortedMap<String, String> parameters;
	private SortedSet<OSArchitecture> osArchitectures;
	private String family;
	private SoftwarePackVersionRevision revision;
	private SortedSet<SoftwarePackVersionComponentCategory> componentCategories;
	private SortedSet<SoftwarePackVersionLicenseGroup> licenses;

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(required = true)
	public String getId() {
		return this.id;
	}

	@XmlAttribute(name = "family")
	public String getFamily() {
		return this.family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return this.version;
	}

	@XmlAttribute(name = "productid")
	public String getProductId() {
		return this.productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * Parents the branding to this version so its getStream can resolve image paths through this
	 * object; a null branding is stored without re-parenting.
	 */
	public void setBranding(SoftwarePackVersionBranding branding) {
		this.branding = branding;
		if (this.branding != null) {
			this.branding.setParent(this);
		}
	}

	public SoftwarePackVersionBranding getBranding() {
		return this.branding;
	}

	public void setCapabilities(SoftwarePackVersionCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public SoftwarePackVersionCapabilities getCapabilities() {
		return this.capabilities;
	}

	public void setComponents(SoftwarePackVersionComponents components) {
		this.components = components;
		if (this.components != null) {
			this.components.setParent(this);
		}
	}

	public SoftwarePackVersionComponents getComponents() {
		return this.components;
	}

	public void setExposedSoftware(SoftwarePackVersionExposedSoftware software) {
		this.software = software;
		if (this.software != null) {
			this.software.setParent(this);
		}
	}

	@XmlElement(name = "pack-software")
	public SoftwarePackVersionExposedSoftware getExposedSoftware() {
		return this.software;
	}

	@XmlTransient
	public SoftwarePack getSoftwarePack() {
		return this.softwarePack;
	}

	public void setSoftwarePack(SoftwarePack softwarePack) {
		this.softwarePack = softwarePack;
	}

	/**
	 * Orders by id first, then by version, both through nullSafeCompare; for example id a at 2.0
	 * sorts before id b at 1.0, and a 1.0 sorts before a 2.0.
	 */
	public int compareTo(SoftwarePackVersion other) {
		if (this == other) {
			return 0;
		}
		int next = CompareUtil.nullSafeCompare(this.id, other.id);
		if (next != 0) {
			return next;
		}
		next = CompareUtil.nullSafeCompare(this.version, other.version);
		return next;
	}

	public SortedSet<SoftwarePackVersionTag> getTags() {
		return this.tags;
	}

	public void setTags(
			SortedSet<SoftwarePackVersionTag> tags) {
		this.tags = tags;
	}

	public void setRequirements(
			SoftwarePackVersionRequirements requirements) {
		this.requirements = requirements;
	}

	public SoftwarePackVersionRequirements getRequirements() {
		return this.requirements;
	}

	public void setBindings(SoftwarePackVersionBindings bindings) {
		this.bindings = bindings;
	}

	public SoftwarePackVersionBindings getBindings() {
		return this.bindings;
	}

	@XmlJavaTypeAdapter(ParameterXmlAdapter.class)
	@XmlElement(name = "parameters")
	public SortedMap<String, String> getParameters() {
		return this.parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Linear scan that returns the first component whose id equals the argument exactly, so case
	 * matters; returns null when there are no components or no match.
	 */
	public SoftwarePackVersionComponent getComponentByID(String componentID) {
		if ((this.components == null)
				|| (this.components.getComponents() == null)) {
			return null;
		}
		for (SoftwarePackVersionComponent component : this.components
				.getComponents()) {
			if (component.getId().equals(componentID)) {
				return component;
			}
		}
		return null;
	}

	@XmlElementWrapper(name = "exposed")
	@XmlElement(name = "category")
	public SortedSet<ExposedCategory> getExposed() {
		return this.exposed;
	}

	/**
	 * Copies the given categories into a fresh re-parenting set rather than keeping the caller's
	 * set, so each category is parented to this version.
	 */
	public void setExposed(SortedSet<ExposedCategory> exposed) {
		this.exposed = new ParentingTreeSet();
		this.exposed.addAll(exposed);
	}

	public void setRevision(SoftwarePackVersionRevision revision) {
		this.revision = revision;
	}

	@XmlAttribute(name = "revision")
	@XmlJavaTypeAdapter(SoftwarePackVersionRevisionXmlAdapter.class)
	public SoftwarePackVersionRevision getRevision() {
		return this.revision;
	}

	/**
	 * Builds a new set on each call by merging every category's exposed IUs; an IU listed in two
	 * categories appears once if the IU ordering treats the two as equal.
	 */
	public SortedSet<ExposedIU> getAllExposedIUs() {
		SortedSet<ExposedIU> result = new TreeSet();
		if (this.exposed != null) {
			for (ExposedCategory category : this.exposed) {
				result.addAll(category.getExposedIUs());
			}
		}
		return result;
	}

	/**
	 * Matches software ids ignoring case and returns the first hit in iteration order, or null
	 * when nothing matches or no software is set.
	 */
	public ExposedSoftware getExposedSoftwareByReference(ExposedSoftwareReference ref) {
		if ((this.software == null) || (this.software.getSoftware() == null)) {
			return null;
		}
		ExposedSoftware result = null;
		for (ExposedSoftware check : this.software.getSoftware()) {
			if (ref.getSoftwareId().equalsIgnoreCase(check.getSoftwareId())) {
				result = check;
				break;
			}
		}
		return result;
	}

	/**
	 * Same case-insensitive scan as the reference lookup, but takes the id directly.
	 */
	public ExposedSoftware getExposedSoftwareByID(String softwareId) {
		if ((this.software == null) || (this.software.getSoftware() == null)) {
			return null;
		}
		ExposedSoftware result = null;
		for (ExposedSoftware check : this.software.getSoftware()) {
			if (softwareId.equalsIgnoreCase(check.getSoftwareId())) {
				result = check;
				break;
			}
		}
		return result;
	}

	@XmlElementWrapper(name = "component-categories")
	@XmlElement(name = "category")
	public SortedSet<SoftwarePackVersionComponentCategory> getComponentCategories() {
		return componentCategories;
	}

	/**
	 * Each category is parented to this version as the set is stored; a null set is accepted and
	 * leaves nothing to re-parent.
	 */
	public void setComponentCategories(
			SortedSet<SoftwarePackVersionComponentCategory> componentCategories) {
		this.componentCategories = componentCategories;
		if (componentCategories != null) {
			for (SoftwarePackVersionComponentCategory category : componentCategories) {
				category.setParent(this);
			}
		}
	}

	public String toString() {
		return new StringBuilder("{").append(getId()).append(" ")
				.append(getVersion()).append("}").toString();
	}

	/**
	 * Refreshes this object in place from src, which must be a SoftwarePackVersion or the cast
	 * fails. Id, product id, family, parameters, architectures, component categories and licences
	 * are kept as they are. Branding, components and exposed software go through their setters, so
	 * they are re-parented to this object and instances shared with src now point here.
	 */
	public void doReload(ImmutableModelObject src) {
		SoftwarePackVersion obj = (SoftwarePackVersion) src;
		this.version = obj.version;
		setBranding(obj.branding);
		this.capabilities = obj.capabilities;
		this.requirements = obj.requirements;
		// Keeps the current owning pack when src has none.
		if (obj.getSoftwarePack() != null) {
			this.softwarePack = obj.softwarePack;
		}
		this.tags = obj.tags;
		this.revision = obj.revision;

		setComponents(obj.components);
		setExposedSoftware(obj.software);

		this.bindings = obj.bindings;
		// The set is cleared and refilled rather than replaced, so it stays the re-parenting kind
		// and src's categories are parented to this version.
		this.exposed.clear();
		if (obj.exposed != null)
			this.exposed.addAll(obj.exposed);
	}

	/**
	 * Creates a sorted map on first use, so getParameters stays null until a parameter or a map is
	 * set.
	 */
	public void setParameter(String key, String value) {
		SortedMap<String, String> map = getParameters();
		if (map == null) {
			map = new TreeMap();
			setParameters(map);
		}
		map.put(key, value);
	}

	public String getParameter(String key) {
		SortedMap<String, String> map = getParameters();
		if (map == null) {
			return null;
		}
		return map.get(key);
	}

	@XmlElementWrapper(name = "architectures")
	@XmlElement(name = "target")
	public SortedSet<OSArchitecture> getOsArchitectures() {
		return this.osArchitectures;
	}

	public void setOsArchitectures(SortedSet<OSArchitecture> osArchitectures) {
		this.osArchitectures = osArchitectures;
	}

	@XmlElementWrapper(name = "licenses")
	@XmlElement(name = "license-group")
	public SortedSet<SoftwarePackVersionLicenseGroup> getLicenses() {
		return this.licenses;
	}

	public void setLicenses(SortedSet<SoftwarePackVersionLicenseGroup> licenses) {
		this.licenses = licenses;
	}

	public SoftwarePackVersionLicenseGroup getLicenseById(String id) {
		if (licenses == null) {
			return null;
		}
		for (SoftwarePackVersionLicenseGroup license : licenses) {
			if (id.equals(license.getId())) {
				return license;
			}
		}
		return null;
	}

	/**
	 * Returns true when any listed OS/architecture entry matches the triple; a version with no
	 * architecture set supports nothing.
	 */
	public boolean supports(String osId, String osArch, String windowSystem) {
		if (this.osArchitectures == null) {
			return false;
		}

		for (OSArchitecture osa : this.osArchitectures) {
			if (osa.matches(osId, osArch, windowSystem)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only id and version are checked, id first, so a version missing both reports id.
	 */
	public IStatus validate() {
		if (this.id == null) {
			return invalidAttribute("id");
		}
		if (this.version == null) {
			return invalidAttribute("version");
		}
		return Status.OK_STATUS;
	}

	/**
	 * Agrees with compareTo and hashCode: only id and version are compared.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof SoftwarePackVersion)) {
			return false;
		}
		SoftwarePackVersion other = (SoftwarePackVersion) o;
		if ((this.id.equals(other.id)) && (this.version.equals(other.version))) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		return this.id.hashCode() * 13 + this.version.hashCode();
	}

	/**
	 * Reads a comma-separated parameter into a sorted set of versions. For example, 3.5,x.y gives
	 * {3.5.0}: the second piece fails to parse, is logged at SEVERE with its text and is skipped,
	 * and parsing continues. A missing or blank parameter yields an empty set; the result is never
	 * null, and duplicates collapse.
	 */
	public SortedSet<Version> getMinimumEclipseDiscoveryVersions() {
		SortedSet<Version> list = new TreeSet<Version>();
		String parameter = getParameter(
				"minimum.eclipse.discovery.versions");

		if (parameter != null) {
			String trim = parameter.trim();
			if (trim.length() > 0) {
				String[] versions = trim.split(",");
				for (String version : versions) {
					try {
						list.add(Version.parseVersion(version));
					} catch (IllegalArgumentException e) {
						DeliveryLog.admin().log(Level.SEVERE,
								"Minimum Eclipse Discovery versions parameter is invalid near [" + version + "]",
								e);
					}
				}
			}
			return list;
		}

		return list;
	}

	/**
	 * Sorted set that points each category at the enclosing version before storing it; addAll sets
	 * the parents itself instead of depending on add being called for each element.
	 */
	private final class ParentingTreeSet extends TreeSet<ExposedCategory> {
		private static final long serialVersionUID = -4326552021093405664L;

		private ParentingTreeSet() {
		}

		public boolean add(ExposedCategory e) {
			e.setParent(SoftwarePackVersion.this);
			return super.add(e);
		}

		public boolean addAll(Collection<? extends ExposedCategory> c) {
			for (ExposedCategory category : c) {
				category.setParent(SoftwarePackVersion.this);
			}
			return super.addAll(c);
		}
	}
}
