/*
 * Root wrapper written as a marketplace element with one market child per set entry; entries that
 * are equal by MarketModel's equals appear once.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "marketplace")
public class MarketsModel {
	private Set<MarketModel> market;

	@XmlElement(name = "market")
	public Set<MarketModel> getMarket() {
		return market;
	}

	public void setMarket(Set<MarketModel> market) {
		this.market = market;
	}
	
}
