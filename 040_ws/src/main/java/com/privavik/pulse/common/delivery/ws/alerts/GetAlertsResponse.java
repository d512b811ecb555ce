/*
 * Answer to GetAlertsRequest: the matching alerts inside an <alerts> wrapper, one <alert> each,
 * next to the inherited status.
 */
package com.privavik.pulse.common.delivery.ws.alerts;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "get-alerts-response")
public class GetAlertsResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * A SortedSet holds no duplicates under its ordering and keeps the alerts in that order; null
	 * until it is set.
	 */
	private SortedSet<Alert> alerts;

	@XmlElementWrapper(name = "alerts")
	@XmlElement(name = "alert")
	public SortedSet<Alert> getAlerts() {
		return alerts;
	}

	public void setAlerts(SortedSet<Alert> alerts) {
		this.alerts = alerts;
	}
}
