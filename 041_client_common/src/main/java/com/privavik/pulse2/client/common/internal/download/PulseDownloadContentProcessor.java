package com.privavik.pulse2.client.common.internal.download;

/**
 * Whether downloaded archives are checked to be whole zip files before they are kept; an
 * installer copying artifacts it carries itself turns the check off while it copies.
 */
public class PulseDownloadContentProcessor {

	private static volatile boolean zipVerificationEnabled = true;

	private PulseDownloadContentProcessor() {
	}

	public static void setZipVerificationEnabled(boolean enabled) {
		zipVerificationEnabled = enabled;
	}
}
