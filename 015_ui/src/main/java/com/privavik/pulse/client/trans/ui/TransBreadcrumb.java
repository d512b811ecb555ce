/*
 * A clickable breadcrumb label: on creation it registers with its group and subscribes the group
 * to its selection events. One inner mouse listener tracks press, hover and drag state, so that a
 * selection fires only when a selectable, enabled crumb is pressed and then released while the
 * pointer is still over it. Selection is delivered to every listener in the order they were added,
 * the group first.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class TransBreadcrumb extends TransLabel {

    private TransBreadcrumbGroup group;
    private boolean selectable;
    /**
     * Whether the pointer is over the crumb; the listener redraws each time it changes.
     */
    protected boolean hovering;
    protected Cursor hoverCursor;
    protected List<SelectionListener> listeners = new ArrayList<SelectionListener>();

    public TransBreadcrumb(String text, TransBreadcrumbGroup group, Composite parent, boolean selectable) {
        super(text, group.getBranding(), parent);
        this.group = group;
        group.addBreadcrumb(this);
        addSelectionListener(group);
        this.selectable = selectable;
        hoverCursor = group.getHoverCursor();
        // One listener object serves click, enter/exit and move events, so all of them share the
        // clicked and clicking flags.
        ModeMouseListener listener = new ModeMouseListener();
        addMouseListener(listener);
        addMouseTrackListener(listener);
        addMouseMoveListener(listener);
    }

    public TransBreadcrumbGroup getGroup() {
        return group;
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    private final class ModeMouseListener extends MouseAdapter implements MouseListener, MouseTrackListener, MouseMoveListener {
        /**
         * clicked arms a pending selection; clicking records that a press started and enables drag
         * tracking in mouseMove.
         */
        private boolean clicked;
        private boolean clicking;

        @Override
        public void mouseDown(MouseEvent e) {
            // A disabled or non-selectable crumb never arms, so no release can fire a selection.
            if (selectable && isEnabled()) {
                clicked = true;
                clicking = true;
            }
        }

        @Override
        public void mouseUp(MouseEvent e) {
            // Fires only if the press was armed and the pointer is still over the crumb; clicked
            // is cleared afterwards, so one press fires at most once.
            if (selectable && clicked && hovering) {
                fireButtonSelection();
                clicked = false;
            }
        }

        private void fireButtonSelection() {
            Event temp = new Event();
            temp.item = TransBreadcrumb.this;
            temp.display = getDisplay();
            temp.widget = TransBreadcrumb.this;
            SelectionEvent event = new SelectionEvent(temp);
            // data carries this listener instance, while widget and item carry the breadcrumb.
            event.data = this;
            event.widget = TransBreadcrumb.this;
            for (SelectionListener listener : listeners) {
                listener.widgetSelected(event);
            }
        }

        /**
         * Hover feedback is drawn even for non-selectable crumbs; only the cursor change depends
         * on selectable.
         */
        public void mouseEnter(MouseEvent e) {
            if (selectable) {
                setCursor(hoverCursor);
            }
            if (!hovering) {
                hovering = true;
                redraw();
            }
        }

        public void mouseExit(MouseEvent e) {
            // Leaving disarms the pending click, so releasing outside fires nothing.
            setCursor(null);
            clicked = false;
            if (hovering) {
                hovering = false;
                redraw();
            }
        }

        public void mouseHover(MouseEvent e) {}

        public void mouseMove(MouseEvent e) {
            if (clicking) {
                Rectangle rect = getBounds();
                // Bounds are moved to the origin because the event coordinates are relative to the
                // widget itself.
                rect.x = 0;
                rect.y = 0;
                if (!rect.contains(e.x, e.y)) {
                    if (hovering) {
                        setCursor(null);
                        hovering = false;
                        clicked = false;
                        redraw();
                    }
                    return;
                }
                // Dragging back inside re-arms the click, so a release here still selects.
                if (selectable && clicking) {
                    if (!hovering) {
                        setCursor(hoverCursor);
                        hovering = true;
                        clicked = true;
                        redraw();
                    }
                }
            }
        }

    }
}
