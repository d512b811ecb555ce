/*
 * Ties a DeliveryUser to its rights as sets of group names, so it can travel inside admin and user
 * search replies. Ordering comes only from the wrapped user. This lets a SortedSet of these hold
 * them in user order. It also makes the set treat two entries with equal users as one, whatever
 * their rights.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A user together with what the server knows of their rights: system administrator or not, the
 * delivery groups they administer and those they belong to. Ordered by user.
 */
public class ResolvedUser implements Comparable<ResolvedUser> {

	private DeliveryUser user;
	private boolean systemAdmin;
	/**
	 * Sorted sets of group names, written as repeated admin-of and member-of elements. Either set
	 * may be null, for example after the no-argument constructor.
	 */
	private SortedSet<String> adminsOfGroups;
	private SortedSet<String> membersOfGroups;

	public ResolvedUser() {
	}

	/**
	 * Stores the given sets themselves, so later changes the caller makes to them show through
	 * this object.
	 */
	public ResolvedUser(DeliveryUser user, boolean systemAdmin, SortedSet<String> adminsOfGroups,
			SortedSet<String> membersOfGroups) {
		this.user = user;
		this.systemAdmin = systemAdmin;
		this.adminsOfGroups = adminsOfGroups;
		this.membersOfGroups = membersOfGroups;
	}

	@XmlElement(name = "user")
	public DeliveryUser getUser() {
		return user;
	}

	public void setUser(DeliveryUser user) {
		this.user = user;
	}

	@XmlAttribute(name = "system-admin")
	public boolean isSystemAdmin() {
		return systemAdmin;
	}

	public void setSystemAdmin(boolean systemAdmin) {
		this.systemAdmin = systemAdmin;
	}

	@XmlElement(name = "admin-of")
	public SortedSet<String> getAdminsOfGroups() {
		return adminsOfGroups;
	}

	public void setAdminsOfGroups(SortedSet<String> adminsOfGroups) {
		this.adminsOfGroups = adminsOfGroups;
	}

	@XmlElement(name = "member-of")
	public SortedSet<String> getMembersOfGroups() {
		return membersOfGroups;
	}

	public void setMembersOfGroups(SortedSet<String> membersOfGroups) {
		this.membersOfGroups = membersOfGroups;
	}

	@XmlTransient
	public boolean isAdminOfAnyGroup() {
		return adminsOfGroups != null && !adminsOfGroups.isEmpty();
	}

	/**
	 * Delegates to DeliveryUser's own ordering. Both objects must have a user set, or the call
	 * dereferences null.
	 */
	public int compareTo(ResolvedUser o) {
		return user.compareTo(o.user);
	}
}
