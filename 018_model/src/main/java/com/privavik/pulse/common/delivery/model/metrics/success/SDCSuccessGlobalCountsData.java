/*
 * Holds nine integer counts, each written as its own XML attribute. Being primitive, an unset
 * count reads 0 rather than being absent, and every setter stores whatever int it is given.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Counts of the server's packages, policies, marketplaces, groups, users, support tickets and libraries, written as XML attributes.
 */
public class SDCSuccessGlobalCountsData {

	/**
	 * No setter here bounds any count, so a negative value is stored and written unchanged. A
	 * count above Integer.MAX_VALUE cannot be held at all, because the fields are int.
	 */
	private int packages;
	private int environmental;
	private int security;
	private int access;
	private int marketplaces;
	private int groups;
	private int users;
	private int supportTickets;
	private int libraries;

	/**
	 * Every getter and setter pair follows the same pattern: the getter carries the attribute name
	 * and the setter only assigns the field.
	 */
	@XmlAttribute(name = "packages")
	public int getPackages() {
		return packages;
	}
	public void setPackages(int packages) {
		this.packages = packages;
	}

	@XmlAttribute(name = "environmental")
	public int getEnvironmental() {
		return environmental;
	}
	public void setEnvironmental(int environmental) {
		this.environmental = environmental;
	}

	@XmlAttribute(name = "security")
	public int getSecurity() {
		return security;
	}
	public void setSecurity(int security) {
		this.security = security;
	}

	@XmlAttribute(name = "access")
	public int getAccess() {
		return access;
	}
	public void setAccess(int access) {
		this.access = access;
	}

	@XmlAttribute(name = "marketplaces")
	public int getMarketplaces() {
		return marketplaces;
	}
	public void setMarketplaces(int marketplaces) {
		this.marketplaces = marketplaces;
	}

	@XmlAttribute(name = "groups")
	public int getGroups() {
		return groups;
	}
	public void setGroups(int groups) {
		this.groups = groups;
	}

	@XmlAttribute(name = "users")
	public int getUsers() {
		return users;
	}
	public void setUsers(int users) {
		this.users = users;
	}

	/**
	 * The attribute is spelled "supporttickets", all in lower case and unlike the field name. XML
	 * read or written elsewhere must use that spelling.
	 */
	@XmlAttribute(name = "supporttickets")
	public int getSupportTickets() {
		return supportTickets;
	}
	public void setSupportTickets(int supportTickets) {
		this.supportTickets = supportTickets;
	}

	@XmlAttribute(name = "libraries")
	public int getLibraries() {
		return libraries;
	}
	public void setLibraries(int libraries) {
		this.libraries = libraries;
	}
}
