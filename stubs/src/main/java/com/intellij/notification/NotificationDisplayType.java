// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.notification;

/**
 * How a notification group is shown.
 */
public enum NotificationDisplayType {
	NONE, BALLOON, STICKY_BALLOON
}
