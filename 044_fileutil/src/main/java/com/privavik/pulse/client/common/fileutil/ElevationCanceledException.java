package com.privavik.pulse.client.common.fileutil;

/**
 * The user refused the elevation that a process asked for (on Windows, declined the UAC prompt).
 */
public class ElevationCanceledException extends Exception {

	private static final long serialVersionUID = 1L;

	public ElevationCanceledException(String message) {
		super(message);
	}
}
