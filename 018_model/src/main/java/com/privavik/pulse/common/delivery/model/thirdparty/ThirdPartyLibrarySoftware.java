/*
 * Versioned metadata for one third-party library, stored as "thirdpartysoftware.xml" under
 * "metavc/thirdparty". It lists the units the library exposes and any missing artifact
 * descriptors. Its storage path comes from the id. validate requires an id and the exposed-unit
 * set, and doReload takes the state of another loaded instance.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.List;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "thirdpartysoftware")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base = "metavc/thirdparty", name = "thirdpartysoftware.xml", nesting = 1)
public class ThirdPartyLibrarySoftware extends VersionedModelObject {

	private SortedSet<ThirdPartyLibrarySoftwareExposedIU> exposedIU;
	private String id;
	private List<MissingArtifactDescriptor> missingDescriptors;

	public ThirdPartyLibrarySoftware() {
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElementWrapper(name = "exposedius")
	@XmlElement(name = "exposediu")
	public SortedSet<ThirdPartyLibrarySoftwareExposedIU> getExposedIU() {
		return exposedIU;
	}

	public void setExposedIU(SortedSet<ThirdPartyLibrarySoftwareExposedIU> exposedIU) {
		this.exposedIU = exposedIU;
	}

	@Override
	public String getRelativeVCPathUnderBase() {
		StringBuilder result = new StringBuilder();
		result.append(getId());
		result.append("/");
		return result.toString();
	}

	@Override
	public void doReload(VersionedModelObject another) {
		ThirdPartyLibrarySoftware other = (ThirdPartyLibrarySoftware) another;
		this.exposedIU = other.exposedIU;
		this.id = other.id;
		this.missingDescriptors = other.missingDescriptors;
	}

	@XmlElementWrapper(name = "missing-descriptors")
	@XmlElement(name = "descriptor")
	public List<MissingArtifactDescriptor> getMissingDescriptors() {
		return missingDescriptors;
	}

	public void setMissingDescriptors(List<MissingArtifactDescriptor> missingDescriptors) {
		this.missingDescriptors = missingDescriptors;
	}

	@Override
	public IStatus validate() {
		if (null == id) {
			return invalidAttribute("id");
		}
		if (null == exposedIU) {
			return invalidReference("exposedIU");
		}
		return Status.OK_STATUS;
	}
}
