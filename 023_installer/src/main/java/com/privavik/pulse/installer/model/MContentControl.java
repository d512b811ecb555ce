/*
 * Carries a content-control type name, an expiration instant in epoch milliseconds and a trial
 * text, and interprets the first two.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MContentControl implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String controlType;
	private long expiration;
	private String trialText;
	
	public String getControlType() {
		return controlType;
	}
	public void setControlType(String controlType) {
		this.controlType = controlType;
	}
	public long getExpiration() {
		return expiration;
	}
	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}
	
	/**
	 * Matches the name case-insensitively against the enum constants; a null or unknown name
	 * throws inside the try and falls back to TRIAL.
	 */
	public MContentControlType getContentControlType() {
		try {
			return MContentControlType.valueOf(controlType.toUpperCase());
		} catch (Exception e) {
		}
		return MContentControlType.TRIAL;
	}

	/**
	 * An expiration left at its default of 0 counts as expired at any current time.
	 */
	public boolean isExpired() {
		return System.currentTimeMillis() > expiration;
	}
	public String getTrialText() {
		return trialText;
	}
	public void setTrialText(String trialText) {
		this.trialText = trialText;
	}
	
}
