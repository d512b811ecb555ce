/*
 * Request for the notifications/push call of the WSADMIN type, holding one package-guid attribute
 * and answered by the empty PushPackageNotificationsLiveResponse.
 */
package com.privavik.pulse.common.delivery.ws.notifications;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Pushes a package's notifications to its latest promotion without a new promote.
 */
@XmlRootElement(name = "push-package-notifications-live-request")
public class PushPackageNotificationsLiveRequest extends AuthenticatedWebServiceRequest<PushPackageNotificationsLiveResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "notifications/push");

	/**
	 * Plain string with no check in this class; a null value leaves the package-guid attribute out
	 * of the XML.
	 */
	private String packageGUID;

	@Override
	public Class<PushPackageNotificationsLiveResponse> getResponseClass() {
		return PushPackageNotificationsLiveResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "package-guid")
	public String getPackageGUID() {
		return packageGUID;
	}

	public void setPackageGUID(String packageGUID) {
		this.packageGUID = packageGUID;
	}
}
