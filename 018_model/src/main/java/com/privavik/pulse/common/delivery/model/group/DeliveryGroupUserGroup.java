/*
 * A named set of members that maps to repeated user elements, with the members kept in a SortedSet
 * ordered by their lower-cased ids.
 */
package com.privavik.pulse.common.delivery.model.group;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class DeliveryGroupUserGroup extends ModelObject implements
		Comparable<DeliveryGroupUserGroup> {

	private String id;
	private SortedSet<DeliveryGroupUser> users;
	
	public DeliveryGroupUserGroup() {
	}
	
	@XmlAttribute(name="id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name="user")
	public SortedSet<DeliveryGroupUser> getUsers() {
		return users;
	}

	public void setUsers(SortedSet<DeliveryGroupUser> users) {
		this.users = users;
	}
	
	public int compareTo(DeliveryGroupUserGroup e2) {
		if (this == e2)
			return 0;
		// Both groups need a non-null id, or a NullPointerException is thrown.
		return this.id.compareTo(e2.getId());
	}

	public DeliveryGroupUser getUserByID(String userID) {
		// A group whose user set was never assigned has no members, so the result is null.
		if (users == null) {
			return null;
		}
		for (DeliveryGroupUser user : users) {
			// This is a linear scan that ignores case; a null userID never matches, so the method
			// returns null.
			if (user.getId().equalsIgnoreCase(userID)) {
				return user;
			}
		}
		return null;
	}
}
