/*
 * Wraps one MirrorMapping so JAXB writes it as a pack-mapping element; the field stays null until
 * setPackMirrorMapping is called.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import com.privavik.pulse.common.delivery.model.pack.MirrorMapping;

import javax.xml.bind.annotation.XmlElement;

public class ServerRuntimeGlobalMapping {

	private MirrorMapping packMirrorMapping;

	@XmlElement(name = "pack-mapping")
	public MirrorMapping getPackMirrorMapping() {
		return packMirrorMapping;
	}

	public void setPackMirrorMapping(MirrorMapping packMirrorMapping) {
		this.packMirrorMapping = packMirrorMapping;
	}

}
