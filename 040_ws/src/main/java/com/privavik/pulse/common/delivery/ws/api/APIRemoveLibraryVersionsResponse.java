/*
 * Reply to a remove request. It holds the library title and three sorted sets of OSGi versions,
 * splitting the library's versions into in use, unused and removed. Each set is written as
 * repeated elements whose text VersionXmlAdapter converts, and hasVersionInformation reports
 * whether any of the sets came back.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Answer of APIRemoveLibraryVersionsRequest.
 */
@XmlRootElement(name = "api-remove-library-versions-response")
public class APIRemoveLibraryVersionsResponse extends AbstractDeliveryWebServiceResponse {

	private String libraryTitle;
	/**
	 * All three sets stay null until they are set. For hasVersionInformation, a null set is not
	 * the same as an empty one.
	 */
	private SortedSet<Version> versionsInUse;
	private SortedSet<Version> versionsUnused;
	private SortedSet<Version> versionsRemoved;

	@XmlAttribute(name = "library-title")
	public String getLibraryTitle() {
		return libraryTitle;
	}

	public void setLibraryTitle(String libraryTitle) {
		this.libraryTitle = libraryTitle;
	}

	/**
	 * The adapter applies to each Version in the set, giving one in-use element per version.
	 */
	@XmlElement(name = "in-use")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public SortedSet<Version> getVersionsInUse() {
		return versionsInUse;
	}

	public void setVersionsInUse(SortedSet<Version> versionsInUse) {
		this.versionsInUse = versionsInUse;
	}

	@XmlElement(name = "unused")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public SortedSet<Version> getVersionsUnused() {
		return versionsUnused;
	}

	public void setVersionsUnused(SortedSet<Version> versionsUnused) {
		this.versionsUnused = versionsUnused;
	}

	@XmlElement(name = "removed")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public SortedSet<Version> getVersionsRemoved() {
		return versionsRemoved;
	}

	public void setVersionsRemoved(SortedSet<Version> versionsRemoved) {
		this.versionsRemoved = versionsRemoved;
	}

	/**
	 * Whether the server got as far as sorting the library's versions.
	 */
	public boolean hasVersionInformation() {
		// Checks only for null, so a set that is present but empty still counts. For example, if
		// versionsInUse is an empty set and the other two are null, this returns true; if all
		// three are null, it returns false.
		return versionsInUse != null || versionsUnused != null || versionsRemoved != null;
	}
}
