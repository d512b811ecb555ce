// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.ui;

import com.intellij.openapi.ui.popup.Balloon;

import java.util.ArrayList;
import java.util.List;

/**
 * Places the balloons of a frame; the stand-in prints each balloon it shows, numbered from 1, and
 * keeps them.
 */
public class BalloonLayout {

	private final List<Balloon> balloons = new ArrayList<Balloon>();

	public void add(Balloon balloon) {
		int number;
		synchronized (this) {
			balloons.add(balloon);
			number = balloons.size();
		}
		if (balloon instanceof BalloonImpl) {
			BalloonImpl impl = (BalloonImpl) balloon;
			System.out.println("[balloon " + number + "] " + impl.getNotification().getTitle() + ": "
					+ impl.getNotification().getContent());
			impl.show();
		}
	}

	/**
	 * The balloons shown so far, the first shown first.
	 */
	public synchronized List<Balloon> getBalloons() {
		return new ArrayList<Balloon>(balloons);
	}
}
