/*
 * Carries no data; an instance's presence, not its contents, is the signal.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MFlag implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	public MFlag() {
	}

}
