/*
 * Request to move a delivery package to other pack and library versions. The package is named by
 * guid and match id, each target is an id with a version string, and a message is sent along. It
 * expects APIUpdatePackageResponse from the package update path of WSBUILD.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Moves a delivery package onto another version of a pack and/or a library.
 */
@XmlRootElement(name = "api-update-package-request")
public class APIUpdatePackageRequest extends
		AuthenticatedWebServiceRequest<APIUpdatePackageResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/package/update");

	private String guid;
	/**
	 * Same guid and match-id pair as in APIPromotePackageRequest, sent as separate attributes.
	 */
	private String matchId;
	private String message;
	private String packID;
	/**
	 * A plain string rather than an OSGi Version, so no adapter parses it and the text is sent
	 * exactly as set.
	 */
	private String packVersion;
	private String libraryID;
	/**
	 * The library target is given the same way as the pack target. Leaving either pair null simply
	 * leaves its attributes out of the XML.
	 */
	private String libraryVersion;

	@Override
	public Class<APIUpdatePackageResponse> getResponseClass() {
		return APIUpdatePackageResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "guid")
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	@XmlAttribute(name = "match-id")
	public String getMatchId() {
		return matchId;
	}

	public void setMatchId(String matchId) {
		this.matchId = matchId;
	}

	@XmlAttribute(name = "message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@XmlAttribute(name = "pack-id")
	public String getPackID() {
		return packID;
	}

	public void setPackID(String packID) {
		this.packID = packID;
	}

	@XmlAttribute(name = "pack-version")
	public String getPackVersion() {
		return packVersion;
	}

	public void setPackVersion(String packVersion) {
		this.packVersion = packVersion;
	}

	@XmlAttribute(name = "library-id")
	public String getLibraryID() {
		return libraryID;
	}

	public void setLibraryID(String libraryID) {
		this.libraryID = libraryID;
	}

	@XmlAttribute(name = "library-version")
	public String getLibraryVersion() {
		return libraryVersion;
	}

	public void setLibraryVersion(String libraryVersion) {
		this.libraryVersion = libraryVersion;
	}
}
