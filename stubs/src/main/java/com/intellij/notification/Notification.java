// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.notification;

import javax.swing.Icon;

/**
 * A message to the user in a notification group; its content is HTML whose links go to the
 * listener.
 */
public class Notification {

	private final String groupId;
	private final String title;
	private final String content;
	private final NotificationType type;
	private final NotificationListener listener;
	private boolean expired;

	public Notification(String groupId, String title, String content, NotificationType type,
			NotificationListener listener) {
		this.groupId = groupId;
		this.title = title;
		this.content = content;
		this.type = type;
		this.listener = listener;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public NotificationType getType() {
		return type;
	}

	public NotificationListener getListener() {
		return listener;
	}

	public Icon getIcon() {
		return null;
	}

	public boolean isExpired() {
		return expired;
	}

	public void expire() {
		expired = true;
	}
}
