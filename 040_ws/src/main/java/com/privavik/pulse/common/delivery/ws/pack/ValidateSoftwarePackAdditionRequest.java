/*
 * Request for the pack/validate call of the WSBUILD type. Pack id, version and required disk space
 * go out as attributes of validate-software-pack-addition-request, and the requirements go out as
 * a nested element. The reply is ValidateSoftwarePackAdditionResponse, whose success flag and
 * missing-requirements list carry the outcome.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks whether a pack version can be added: not there yet, its requirements present and enough
 * disk space.
 */
@XmlRootElement(name = "validate-software-pack-addition-request")
public class ValidateSoftwarePackAdditionRequest extends DeliveryWebServiceRequest<ValidateSoftwarePackAdditionResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "pack/validate");

	private String packID;
	private String packVersion;
	/**
	 * Primitive long, so it is always marshalled; left unset it goes out as 0, and an incoming
	 * request without the attribute also reads as 0.
	 */
	private long requiredDiskspace;
	private SoftwarePackVersionRequirements requirements;

	@Override
	public Class<ValidateSoftwarePackAdditionResponse> getResponseClass() {
		return ValidateSoftwarePackAdditionResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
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

	@XmlAttribute(name = "required-diskspace")
	public long getRequiredDiskspace() {
		return requiredDiskspace;
	}

	public void setRequiredDiskspace(long requiredDiskspace) {
		this.requiredDiskspace = requiredDiskspace;
	}

	/**
	 * A null requirements object drops the requirements element from the XML.
	 */
	@XmlElement(name = "requirements")
	public SoftwarePackVersionRequirements getRequirements() {
		return requirements;
	}

	public void setRequirements(SoftwarePackVersionRequirements requirements) {
		this.requirements = requirements;
	}
}
