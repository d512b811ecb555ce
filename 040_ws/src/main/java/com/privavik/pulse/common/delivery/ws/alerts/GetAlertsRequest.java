/*
 * Admin-area request posted to PATH. Its answer is read into GetAlertsResponse, as
 * getResponseClass gives, and the alert age and severity mask travel as attributes of the root
 * element.
 */
package com.privavik.pulse.common.delivery.ws.alerts;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the alerts started within the last maxAlertAge milliseconds whose status matches
 * severityMask.
 */
@XmlRootElement(name = "get-alerts-request")
public class GetAlertsRequest extends AuthenticatedWebServiceRequest<GetAlertsResponse> {

	/**
	 * getWSRelativePath returns this same constant, so the place the server registers and the
	 * place the client posts come from one value.
	 */
	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "alerts/get");

	/**
	 * Both are primitives, so an unset value is still marshalled, as 0, rather than left out.
	 */
	private long maxAlertAge;
	private int severityMask;

	@Override
	public Class<GetAlertsResponse> getResponseClass() {
		return GetAlertsResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "max-alert-age")
	public long getMaxAlertAge() {
		return maxAlertAge;
	}

	public void setMaxAlertAge(long maxAlertAge) {
		this.maxAlertAge = maxAlertAge;
	}

	@XmlAttribute(name = "severity-mask")
	public int getSeverityMask() {
		return severityMask;
	}

	public void setSeverityMask(int severityMask) {
		this.severityMask = severityMask;
	}
}
