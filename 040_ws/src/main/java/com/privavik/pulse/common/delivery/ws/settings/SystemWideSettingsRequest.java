/*
 * Sends the system-wide settings to the settings/system endpoint of the WSADMIN service as an
 * authenticated request. Its reply, SystemWideSettingsResponse, carries nothing of its own.
 */
package com.privavik.pulse.common.delivery.ws.settings;

import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "system-wide-settings-request")
public class SystemWideSettingsRequest extends AuthenticatedWebServiceRequest<SystemWideSettingsResponse> {

	/**
	 * One shared constant, returned by getWSRelativePath.
	 */
	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "settings/system");

	private SystemWideSettings systemSettings;

	@Override
	public Class<SystemWideSettingsResponse> getResponseClass() {
		return SystemWideSettingsResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	/**
	 * The whole settings object is sent as one nested element; a null value leaves the element
	 * out.
	 */
	@XmlElement(name = "system-settings")
	public SystemWideSettings getSystemSettings() {
		return systemSettings;
	}

	public void setSystemSettings(SystemWideSettings systemSettings) {
		this.systemSettings = systemSettings;
	}
}
