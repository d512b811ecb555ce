// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

/**
 * Called when the user follows a link in a notification.
 */
public interface NotificationListener {

	void hyperlinkUpdate(Notification notification, HyperlinkEvent event);
}
