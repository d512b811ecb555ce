/*
 * Records six optional capability flags, each held as an MFlag reference that carries no data of
 * its own, so a flag counts as set purely by being non-null. Setters store a flag or clear it when
 * given null, getters return it, and the has methods turn presence into a boolean for the five
 * flags that have one.
 */
package com.privavik.pulse.installer.model;

public class MCapabilities {

	private MFlag resolution;
	private MFlag connected;
	private MFlag graphicalInterface;
	private MFlag networkDownloads;
	private MFlag authenticationRequested;
	private MFlag elevated;

	/**
	 * True exactly when a flag object was set, whatever its contents: after setElevated(new
	 * MFlag()) this returns true, after setElevated(null) false.
	 */
	public boolean hasElevated() {
		if (elevated != null) {
			return true;
		} else {
			return false;
		}
	}

	public MFlag getElevated() {
		return elevated;
	}

	public void setElevated(MFlag elevated) {
		this.elevated = elevated;
	}

	public MFlag getResolution() {
		return resolution;
	}

	public void setResolution(MFlag resolution) {
		this.resolution = resolution;
	}

	public MFlag getConnected() {
		return connected;
	}

	public void setConnected(MFlag connected) {
		this.connected = connected;
	}

	public boolean hasConnected() {
		if (connected != null) {
			return true;
		} else {
			return false;
		}
	}

	public MFlag getGraphicalInterface() {
		return graphicalInterface;
	}

	public void setGraphicalInterface(MFlag graphicalInterface) {
		this.graphicalInterface = graphicalInterface;
	}

	public boolean hasGraphicalInterface() {
		if (graphicalInterface != null) {
			return true;
		} else {
			return false;
		}
	}

	public MFlag getNetworkDownloads() {
		return networkDownloads;
	}

	public void setNetworkDownloads(MFlag networkDownloads) {
		this.networkDownloads = networkDownloads;
	}

	public boolean hasNetworkDownloads() {
		if (networkDownloads != null) {
			return true;
		} else {
			return false;
		}
	}

	public MFlag getAuthenticationRequested() {
		return authenticationRequested;
	}

	public void setAuthenticationRequested(MFlag authenticationRequested) {
		this.authenticationRequested = authenticationRequested;
	}

	public boolean hasAuthenticationRequested() {
		if (authenticationRequested != null) {
			return true;
		} else {
			return false;
		}
	}

}
