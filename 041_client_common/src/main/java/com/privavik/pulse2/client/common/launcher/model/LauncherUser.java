package com.privavik.pulse2.client.common.launcher.model;

import java.util.Set;

/**
 * The user a blueprint is resolved for.
 */
public class LauncherUser {

	private final int userID;

	/**
	 * @param userID the user's id, -1 when unknown
	 * @param name the user's name, null when unknown
	 * @param groupIDs the groups the user belongs to
	 * @param local whether the user is known on this machine only
	 */
	public LauncherUser(int userID, String name, Set<Integer> groupIDs, boolean local) {
		this.userID = userID;
	}

	public int getUserID() {
		return userID;
	}
}
