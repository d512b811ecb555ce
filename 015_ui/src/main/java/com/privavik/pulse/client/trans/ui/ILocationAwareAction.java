/*
 * Action given a point and an element before it runs.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Point;

public interface ILocationAwareAction {
    void locationBeforeRun( Point xy, Object element );
}
