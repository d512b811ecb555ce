package com.privavik.pulse.common.delivery.ws.upload;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names an upload on the server: the key the server allocated for it and whether all its chunks
 * have arrived.
 */
public class UploadedFileIdentifier {

	private String key;
	private boolean finalized;

	public UploadedFileIdentifier() {
	}

	public UploadedFileIdentifier(String key, boolean finalized) {
		this.key = key;
		this.finalized = finalized;
	}

	@XmlAttribute(name = "key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@XmlAttribute(name = "finalized")
	public boolean isFinalized() {
		return finalized;
	}

	public void setFinalized(boolean finalized) {
		this.finalized = finalized;
	}

	@Override
	public String toString() {
		return key + (finalized ? " (finalized)" : " (partial)");
	}
}
