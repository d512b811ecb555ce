/*
 * Request to promote a delivery package identified by guid and match id. It also carries a message
 * and a build scheduling flag, and it expects APIPromotePackageResponse from the promote path of
 * the WSBUILD service.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Promotes a delivery package.
 */
@XmlRootElement(name = "api-promote-package-request")
public class APIPromotePackageRequest extends
		AuthenticatedWebServiceRequest<APIPromotePackageResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/package/promote");

	private String guid;
	/**
	 * Sent as its own attribute next to guid. The request does not check either value for null.
	 */
	private String matchId;
	private String promoteMessage;
	/**
	 * The field is primitive, so it is sent as false unless it is set to true.
	 */
	private boolean scheduleForBuild;

	@Override
	public Class<APIPromotePackageResponse> getResponseClass() {
		return APIPromotePackageResponse.class;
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

	@XmlAttribute(name = "promote-message")
	public String getPromoteMessage() {
		return promoteMessage;
	}

	public void setPromoteMessage(String promoteMessage) {
		this.promoteMessage = promoteMessage;
	}

	@XmlAttribute(name = "schedule-for-build")
	public boolean isScheduleForBuild() {
		return scheduleForBuild;
	}

	public void setScheduleForBuild(boolean scheduleForBuild) {
		this.scheduleForBuild = scheduleForBuild;
	}
}
