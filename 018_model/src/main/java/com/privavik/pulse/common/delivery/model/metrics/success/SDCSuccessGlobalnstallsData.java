package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * All-time install counts of packages and marketplace software, as the metrics report them (text).
 */
public class SDCSuccessGlobalnstallsData {

	private String packages;
	private String marketplaceSoftware;

	@XmlAttribute(name = "packages")
	public String getPackages() {
		return packages;
	}
	public void setPackages(String packages) {
		this.packages = packages;
	}

	@XmlAttribute(name = "marketplacesoftware")
	public String getMarketplaceSoftware() {
		return marketplaceSoftware;
	}
	public void setMarketplaceSoftware(String marketplaceSoftware) {
		this.marketplaceSoftware = marketplaceSoftware;
	}
}
