/*
 * Describes one signing client known to the server: its ID, address, OS, capabilities and the time
 * of its last request for work. Equality and hash code use the signer ID alone, so two instances
 * with the same ID but a different address or different capabilities count as the same entry in a
 * set or as the same map key.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;

import java.util.Set;

public class InstallerSigner {
	
	private final String signerID;
	/**
	 * Stored as passed in, so later changes to the caller's set show through getCapabilities.
	 */
	private final Set<SignerCapabilities> capabilities;
	/**
	 * Zero until setLastAssignWorkRequest is first called; it is the only field the class lets
	 * callers change.
	 */
	private long lastAssignWorkRequest;
	private final String ipAddress;
	private String os;
	
	public InstallerSigner(String signerID,String ipAddress,Set<SignerCapabilities> capabilities,String os) {
		super();
		this.ipAddress = ipAddress;
		this.capabilities = capabilities;
		this.signerID = signerID;
		this.os = os;
	}

	public String getID() {
		return signerID;
	}
	
	public Set<SignerCapabilities> getCapabilities() {
		return capabilities;
	}

	public long getLastAssignWorkRequest() {
		return lastAssignWorkRequest;
	}

	public void setLastAssignWorkRequest(long lastAssignWorkRequest) {
		this.lastAssignWorkRequest = lastAssignWorkRequest;
	}

	public String getIpAddress() {
		return ipAddress;
	}
	public String getOs() {
		return os;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((signerID == null) ? 0 : signerID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InstallerSigner other = (InstallerSigner) obj;
		if (signerID == null) {
			if (other.signerID != null)
				return false;
		} else if (!signerID.equals(other.signerID))
			return false;
		return true;
	}
}
