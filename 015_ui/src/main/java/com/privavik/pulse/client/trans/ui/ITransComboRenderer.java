/*
 * Renderer contract for a TransCombo: lays out and paints from a TransComboContext, attaches to or
 * detaches from a TransComboList, and reports preferred size.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * ITransComboRenderer interface implemented by specific TransCombo rendering
 * instances.
 */
public interface ITransComboRenderer {

  void layout(TransComboContext context);

  void render(GC gc, TransComboContext context);

  void hookTo(TransComboList list);

  void unhookFrom(TransComboList list);

  Point computeSize(TransComboContext context, int wHint, int hHint);
}
