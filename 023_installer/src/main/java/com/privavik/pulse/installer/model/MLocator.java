/*
 * A valued locator with an optional server-based flag.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MLocator extends MValued implements Serializable {
	
	private static final long serialVersionUID = -8685995083389466117L;

	/**
	 * A Boolean rather than a boolean, so null can mean the flag was never set, as distinct from
	 * false.
	 */
	private Boolean serverBased = null;
	
	public MLocator() {
	}

	public MLocator(String value) {
		super(value);
	}

	public Boolean isServerBased() {
		return serverBased;
	}
	
	public void setServerBased(Boolean serverBased) {
		this.serverBased = serverBased;
	}
}
