/*
 * Maps one row of INST_MACHINE describing a client machine: a system id, external and client IP
 * address strings, the host and the client user. The row has a database-generated numeric key, and
 * toString joins the key, host and user into a short label.
 */
package com.privavik.pulse.server.delivery.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A machine that sent metrics, known by its system id (a hash of host and user).
 */
@Entity
@Table(name = "INST_MACHINE")
public class PersistentMachine {

	/**
	 * Generated by the database on insert. There is only a getter, so the id reads 0 until the
	 * entity has been persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private int id;

	/**
	 * The column holds at most 64 characters.
	 */
	@Column(name = "SYSTEM_ID", length = 64)
	private String systemID;

	@Column(name = "EXTERNAL_IP")
	private String externalIPAddress;

	@Column(name = "CLIENT_IP")
	private String clientIPAddress;

	@Column(name = "HOST")
	private String host;

	@Column(name = "CLIENT_USER")
	private String clientUser;

	public int getId() {
		return id;
	}

	public String getSystemID() {
		return systemID;
	}

	public void setSystemID(String systemID) {
		this.systemID = systemID;
	}

	public String getExternalIPAddress() {
		return externalIPAddress;
	}

	public void setExternalIPAddress(String externalIPAddress) {
		this.externalIPAddress = externalIPAddress;
	}

	public String getClientIPAddress() {
		return clientIPAddress;
	}

	public void setClientIPAddress(String clientIPAddress) {
		this.clientIPAddress = clientIPAddress;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getClientUser() {
		return clientUser;
	}

	public void setClientUser(String clientUser) {
		this.clientUser = clientUser;
	}

	@Override
	public String toString() {
		// For id 7, host "build01" and user "ci", this gives "7 [build01:ci]". Unset fields print
		// as null, so a new object gives "0 [null:null]".
		return id + " [" + host + ":" + clientUser + "]";
	}
}
