/*
 * Records the outcome of a package update check: the current and latest bundled delivery packages,
 * an update state, and flags for authentication, server reachability, proxy authentication,
 * cancellation, extraction failure and whether to notify. The constructor takes change flags from
 * the caller, but when both packages are given it recomputes the policy and workspace flags by
 * comparing the packages' security and task values, while the software flag stays as passed. Two
 * factory methods build the no-update and unavailable-package outcomes by adjusting a freshly
 * constructed instance. Most flags stay mutable so later steps can amend the result.
 */
package com.privavik.intellij.runtime.sync;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

/**
 * Holds status information about available updates during a package check
 */
public class AvailableUpdates
{

	public static enum UpdateState {
		AVAILABLE,
		ERROR_CHECKING_UPDATES,
		NO_UPDATES
	}

	private final BundledDeliveryPackage latestDeliveryPackage;
	private final BundledDeliveryPackage currentDeliveryPackage;
	/**
	 * Defaults to AVAILABLE, so an instance built directly with the constructor reports updates
	 * until setUpdateState changes it.
	 */
	private UpdateState updateState = UpdateState.AVAILABLE;
	private boolean unavailablePackage = false;
	private boolean serverAvailable;
	private final boolean requireAuthentication;
	private String unavailablePackageMessage;
	protected boolean hasWorkspaceChanges;
	protected final boolean hasSoftwareChanges;
	private boolean hasPolicyChanges;
	private boolean requiresProxyAuthentication;
	/**
	 * Starts true; createNotAvailablePackage is the one shown place that turns it off.
	 */
	private boolean showNotifications = true;
	private boolean canceled;
	private boolean extractFailure;

	public AvailableUpdates(BundledDeliveryPackage currentDeliveryPackage,
			BundledDeliveryPackage latestDeliveryPackage, boolean hasSoftwareChanges,
			boolean hasWorkspaceChanges, boolean requiresAuthentication, boolean serverAvailable) {
		this.latestDeliveryPackage = latestDeliveryPackage;
		this.currentDeliveryPackage = currentDeliveryPackage;
		this.requireAuthentication = requiresAuthentication;
		this.hasSoftwareChanges = hasSoftwareChanges;
		this.hasWorkspaceChanges = hasWorkspaceChanges;
		this.serverAvailable = serverAvailable;
		// If either package is null, hasPolicyChanges stays false and hasWorkspaceChanges keeps
		// the passed value. If both are present, the passed workspace flag is overwritten: passing
		// true with equal task values yields false. A null security or task value on the current
		// package throws NullPointerException here.
		if (currentDeliveryPackage != null && latestDeliveryPackage != null) {
			this.hasPolicyChanges =
					!currentDeliveryPackage.getSecurity().equals(latestDeliveryPackage.getSecurity());
			this.hasWorkspaceChanges =
					!currentDeliveryPackage.getTasks().equals(latestDeliveryPackage.getTasks());
		}
	}

	public static AvailableUpdates createNoUpdates(BundledDeliveryPackage currentDeliveryPackage,
			BundledDeliveryPackage latestDeliveryPackage, boolean requireAuthentication, boolean serverAvailable) {
		// The change flags are passed as false, yet with both packages present the comparison in
		// the constructor can still set the policy and workspace flags to true.
		AvailableUpdates noUpdates = new AvailableUpdates(currentDeliveryPackage, latestDeliveryPackage, false, false, requireAuthentication, serverAvailable);
		noUpdates.setUpdateState(UpdateState.NO_UPDATES);
		return noUpdates;
	}

	public static AvailableUpdates createNotAvailablePackage(BundledDeliveryPackage currentDeliveryPackage,
			BundledDeliveryPackage latestDeliveryPackage, boolean requireAuthentication, boolean serverAvailable, String unavailablePackageMessage) {
		// Uses the error state together with the unavailable flag and message, and turns
		// notifications off through the field directly.
		AvailableUpdates unavailablePackageUpdate = new AvailableUpdates(currentDeliveryPackage, latestDeliveryPackage, false, false, requireAuthentication, serverAvailable);
		unavailablePackageUpdate.setUpdateState(UpdateState.ERROR_CHECKING_UPDATES);
		unavailablePackageUpdate.setUnavailablePackage(true);
		unavailablePackageUpdate.setUnavailablePackageMessage(unavailablePackageMessage);
		unavailablePackageUpdate.showNotifications = false;
		return unavailablePackageUpdate;
	}

	public BundledDeliveryPackage getLatestPackageVersion() {
		return getLatestDeliveryPackage();
	}

	protected BundledDeliveryPackage getCurrentDeliveryPackage() {
		return currentDeliveryPackage;
	}

	protected BundledDeliveryPackage getLatestDeliveryPackage() {
		return latestDeliveryPackage;
	}

	public UpdateState getUpdateState() {
		return updateState;
	}

	public void setUpdateState(UpdateState updateState) {
		this.updateState = updateState;
	}

	/**
	 * True only for AVAILABLE, so both NO_UPDATES and ERROR_CHECKING_UPDATES give false.
	 */
	public boolean hasAvailableUpdates(){
		return this.updateState == UpdateState.AVAILABLE;
	}

	public boolean isUnavailablePackage() {
		return unavailablePackage;
	}

	public boolean isServerAvailable() {
		return serverAvailable;
	}

	public boolean isRequireAuthentication() {
		return requireAuthentication;
	}

	public String getUnavailablePackageMessage() {
		return unavailablePackageMessage;
	}

	public void setUnavailablePackageMessage(String unavailablePackageMessage) {
		this.unavailablePackageMessage = unavailablePackageMessage;
	}

	public void setUnavailablePackage(boolean unavailablePackage) {
		this.unavailablePackage = unavailablePackage;
	}

	public void setServerAvailable(boolean serverAvailable) {
		this.serverAvailable = serverAvailable;
	}

	public boolean hasPolicyChanges() {
		return hasPolicyChanges;
	}

	/**
	 * Unlike the policy and workspace flags, this is never derived from the packages and is fixed
	 * at construction.
	 */
	public boolean hasSoftwareChanges() {
		return hasSoftwareChanges;
	}

	public boolean hasWorkspaceChanges() {
		return hasWorkspaceChanges;
	}

	public void setShowNotifications(boolean showNotifications) {
		this.showNotifications = showNotifications;
	}

	public boolean isShowNotifications() {
		return showNotifications;
	}

	public void setRequiresProxyAuthentication(boolean requiresProxyAuthentication) {
		this.requiresProxyAuthentication = requiresProxyAuthentication;
	}

	public boolean isRequiresProxyAuthentication() {
		return requiresProxyAuthentication;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isExtractFailure() {
		return extractFailure;
	}

	public void setExtractFailure(boolean extractFailure) {
		this.extractFailure = extractFailure;
	}
}
