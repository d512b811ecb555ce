/*
 * Bean of three attributes with no XmlRootElement, so it is marshalled only inside a parent, such
 * as the installer-metadata element of CheckClientVersionResponse.
 */
package com.privavik.pulse.common.delivery.ws.ping;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Where to download the current admin console installer, with its size and CRC-32.
 */
public class InstallerMetadata {

	private String url;
	private long size;
	/**
	 * A long holds any unsigned 32-bit value up to 4294967295; absent attributes leave size and
	 * this field at 0.
	 */
	private long crcChecksum;

	@XmlAttribute(name = "url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@XmlAttribute(name = "size")
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@XmlAttribute(name = "crc-checksum")
	public long getCrcChecksum() {
		return crcChecksum;
	}

	public void setCrcChecksum(long crcChecksum) {
		this.crcChecksum = crcChecksum;
	}
}
