/*
 * Supplies the location where a tooltip shell should pop up, given the tracked point.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public interface ITransPopupPositioningProvider {
  
  Point getPopupLocation(Point trackingPoint, Shell toolTip);

}
