/*
 * Carries the answer of a package sync request: whether authentication is needed, whether the
 * package is available, and a message for the unavailable case. A new instance reports an
 * available package and no required authentication until the setters change them.
 */
package com.privavik.intellij.runtime.sync;

public class PackageSyncResponse {
	private boolean authenticationRequired;
	private boolean availablePackage = true;
	private String notAvailablePackageMessage;

	public boolean isAuthenticationRequired() {
		return authenticationRequired;
	}

	public void setAuthenticationRequired(boolean authenticationRequired) {
		this.authenticationRequired = authenticationRequired;
	}

	public boolean isAvailablePackage() {
		return availablePackage;
	}

	public void setAvailablePackage(boolean availablePackage) {
		this.availablePackage = availablePackage;
	}

	public String getNotAvailablePackageMessage() {
		return notAvailablePackageMessage;
	}

	public void setNotAvailablePackageMessage(String notAvailablePackageMessage) {
		this.notAvailablePackageMessage = notAvailablePackageMessage;
	}


}
