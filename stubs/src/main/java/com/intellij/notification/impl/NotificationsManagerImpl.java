// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.notification.impl;

import com.intellij.notification.Notification;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.BalloonImpl;

import java.awt.Window;

/**
 * Finds where balloons go and makes them.
 */
public class NotificationsManagerImpl {

	/**
	 * The frame of the project (the stand-in opens none, so the first frame the IDE shows), or null
	 * before the IDE has a frame.
	 */
	public static Window findWindowForBalloon(Project project) {
		for (IdeFrame frame : WindowManager.getInstance().getAllProjectFrames()) {
			if (frame instanceof Window) {
				return (Window) frame;
			}
		}
		return null;
	}

	public static Balloon createBalloon(IdeFrame frame, Notification notification, boolean showCallout,
			boolean hideOnClickOutside) {
		BalloonImpl balloon = new BalloonImpl(notification);
		balloon.setHideOnClickOutside(hideOnClickOutside);
		return balloon;
	}
}
