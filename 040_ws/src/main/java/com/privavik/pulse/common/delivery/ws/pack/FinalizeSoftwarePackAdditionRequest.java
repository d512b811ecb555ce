/*
 * Request for the pack/finalize call of the WSBUILD type, naming a pack and a version by two
 * string attributes and answered by FinalizeSoftwarePackAdditionResponse.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Moves an uploaded pack version from its incoming directory into place.
 */
@XmlRootElement(name = "finalize-software-pack-addition-request")
public class FinalizeSoftwarePackAdditionRequest extends DeliveryWebServiceRequest<FinalizeSoftwarePackAdditionResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "pack/finalize");

	/**
	 * Uses the same pack-id and pack-version attributes as ValidateSoftwarePackAdditionRequest.
	 * The version here is a plain string with no adapter, unlike the Version used by
	 * DeleteSoftwarePackVersionRequest.
	 */
	private String packID;
	private String packVersion;

	@Override
	public Class<FinalizeSoftwarePackAdditionResponse> getResponseClass() {
		return FinalizeSoftwarePackAdditionResponse.class;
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
}
