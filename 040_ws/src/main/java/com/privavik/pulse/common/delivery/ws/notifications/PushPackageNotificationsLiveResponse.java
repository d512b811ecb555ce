/*
 * Empty reply to PushPackageNotificationsLiveRequest; every field it carries is inherited from
 * AbstractDeliveryWebServiceResponse.
 */
package com.privavik.pulse.common.delivery.ws.notifications;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "push-package-notifications-live-response")
public class PushPackageNotificationsLiveResponse extends AbstractDeliveryWebServiceResponse {
}
