// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.notification;

import java.util.HashMap;
import java.util.Map;

/**
 * The display type of each registered notification group.
 */
public class NotificationsConfiguration {

	private static final NotificationsConfiguration instance = new NotificationsConfiguration();

	private final Map<String, NotificationDisplayType> groups = new HashMap<String, NotificationDisplayType>();

	public static NotificationsConfiguration getNotificationsConfiguration() {
		return instance;
	}

	public synchronized void register(String groupId, NotificationDisplayType displayType) {
		groups.put(groupId, displayType);
	}

	/**
	 * The group's display type; null for a group never registered.
	 */
	public synchronized NotificationDisplayType getDisplayType(String groupId) {
		return groups.get(groupId);
	}
}
