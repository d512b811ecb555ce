/*
 * Carries a count of installation work done as a delegated request of type PROGRESS_UPDATE, which
 * can be built empty and filled in through the setter.
 */
package com.privavik.pulse.installer.delegate;

import java.io.Serializable;

/**
 * Updates caller about installation progress.
 */
public class UpdateProgressRequest extends DelegatedRequest implements
		Serializable {

	private static final long serialVersionUID = -5498266612673837550L;

	/**
	 * Work units reported; stays 0 when the no-argument constructor is used and the setter is
	 * never called.
	 */
	private int worked;

	public UpdateProgressRequest() {

	}

	public UpdateProgressRequest(int worked) {
		this.worked = worked;
	}

	public void setWorked(int worked) {
		this.worked = worked;
	}

	public int getWorked() {
		return worked;
	}

	@Override
	public RequestType getType() {
		return RequestType.PROGRESS_UPDATE;
	}

}
