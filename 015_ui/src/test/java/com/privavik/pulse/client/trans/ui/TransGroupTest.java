/*
 * Drives TransGroup by painting it once onto an offscreen canvas, then reading an action's bounds.
 * The test feeds synthetic mouse events at the centre of those bounds through notifyListeners and
 * checks the group's response. One test checks that the access control's refusal blocks a click.
 * The other checks that a removed action's slot hovers nothing before a repaint.
 */
package com.privavik.pulse.client.trans.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class TransGroupTest {

    @Test
    void clickOnAnActionTheAccessControlDisablesDoesNotRunIt() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        Image icon = new Image(display, 16, 16);
        Image canvas = new Image(display, 200, 60);
        try {
            boolean[] ran = { false };
            TransGroup group = new TransGroup("group", null, shell);
            // The access control refuses every action while the action itself reports enabled, so
            // only the access control can stop the run.
            group.setAccessControl(new EnabledAccessControl() {
                public boolean isEnabled(ITransAction action) {
                    return false;
                }
            });
            ITransAction action = new ITransAction() {
                public Image getImage() { return icon; }
                public String getText() { return "action"; }
                public void run(int x, int y) { ran[0] = true; }
                public boolean isEnabled() { return true; }
                // No custom rectangle and no custom fill.
                public Rectangle getRectangle(GC gc, int itemHeight) { return null; }
                public void fillRectangle(GC gc, Rectangle rectangle, Color backgroundMain) { }
            };
            group.addAction(action);
            // The same size as the canvas the group is painted onto.
            group.setBounds(0, 0, 200, 60);
            paint(group, canvas);

            Rectangle bounds = group.getBounds(action);
            Event mouse = new Event();
            // The centre of the action's slot: bounds at (4, 4) sized 40 x 40 give (24, 24).
            mouse.x = bounds.x + bounds.width / 2;
            mouse.y = bounds.y + bounds.height / 2;
            mouse.button = 1;
            // Move, press and release in the order a real click arrives; ran must stay false
            // throughout.
            group.notifyListeners(SWT.MouseMove, mouse);
            group.notifyListeners(SWT.MouseDown, mouse);
            group.notifyListeners(SWT.MouseUp, mouse);
            assertFalse(ran[0]);
        } finally {
            shell.dispose();
            icon.dispose();
            canvas.dispose();
        }
    }

    @Test
    void movingOverTheSlotOfARemovedActionBeforeARepaintHoversNothing() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        Image icon = new Image(display, 16, 16);
        Image canvas = new Image(display, 200, 60);
        try {
            TransGroup group = new TransGroup("group", null, shell);
            ITransAction first = action(icon, "first");
            ITransAction last = action(icon, "last");
            group.addAction(first);
            group.addAction(last);
            group.setBounds(0, 0, 200, 60);
            paint(group, canvas);

            // Read before the removal, so the point lies in the slot the removed action occupied.
            Rectangle bounds = group.getBounds(last);
            group.removeAction(last);
            Event mouse = new Event();
            mouse.x = bounds.x + bounds.width / 2;
            mouse.y = bounds.y + bounds.height / 2;
            // No paint happens between the removal and this move.
            group.notifyListeners(SWT.MouseMove, mouse);
            assertNull(group.getActionAt(mouse.x, mouse.y));
        } finally {
            shell.dispose();
            icon.dispose();
            canvas.dispose();
        }
    }

    /**
     * Paints into the group's client area on the canvas and disposes the GC.
     */
    private static void paint(TransGroup group, Image canvas) {
        GC gc = new GC(canvas);
        Event paint = new Event();
        paint.widget = group;
        paint.gc = gc;
        group.doOnPaint(new PaintEvent(paint), group.getClientArea());
        gc.dispose();
    }

    /**
     * An enabled action with the given icon and text whose run does nothing.
     */
    private static ITransAction action(Image icon, String text) {
        return new ITransAction() {
            public Image getImage() { return icon; }
            public String getText() { return text; }
            public void run(int x, int y) { }
            public boolean isEnabled() { return true; }
            public Rectangle getRectangle(GC gc, int itemHeight) { return null; }
            public void fillRectangle(GC gc, Rectangle rectangle, Color backgroundMain) { }
        };
    }
}
