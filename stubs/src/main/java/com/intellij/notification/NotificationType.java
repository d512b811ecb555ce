// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.notification;

public enum NotificationType {
	INFORMATION, WARNING, ERROR
}
