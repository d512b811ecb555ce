package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * Abstract base class for traditional tables.
 * <p>
 * Traditional tables consist of rows and columns that represent raw data.
 * Each cell shows text and may optionally add an icon and a foreground color.
 * <p>
 * This class takes row items of type <code>M</code> and cells of a specific
 * type <code>T</code>, being an Enum.
 */
public abstract class TraditionalTransTableVisualization<M, T extends Enum<T>> extends TransTableVisualization<T> {

    /**
     * One provider per column. It forwards to the visualization's per-column hooks.
     */
    private final class TraditionalColumnProvider extends ColumnLabelProvider {

        private final T column;

        private TraditionalColumnProvider(T column) {
            this.column = column;
        }

        @Override
        public String getText(Object element) {
            // A null cell text becomes "", so the viewer is never handed null.
            String text = TraditionalTransTableVisualization.this.getText((M) element, column);
            if (text == null) {
                text = "";
            }
            return text;
        }

        @Override
        public String getToolTipText(Object element) {
            String text = TraditionalTransTableVisualization.this.getTooltipText((M) element, column);
            if (text == null) {
                text = "";
            }
            return text;
        }

        @Override
        public Point getToolTipShift(Object object) {
            // The tooltip appears 5 px from the pointer, after 5 ms, and stays for 5000 ms.
            return new Point(5, 5);
        }

        @Override
        public int getToolTipDisplayDelayTime(Object object) {
            return 5;
        }

        @Override
        public int getToolTipTimeDisplayed(Object object) {
            return 5000;
        }

        @Override
        public Image getImage(Object element) {
            return TraditionalTransTableVisualization.this.getImage((M) element, column);
        }

        @Override
        public Color getForeground(Object element) {
            return TraditionalTransTableVisualization.this.getForeground((M) element, column);
        }
    }

    public TraditionalTransTableVisualization(String name, ITransBrandingProvider branding, Class<T> columnType) {
        super(name, branding, columnType);
    }

    /**
     * The {@link Color} to use to paint the item.
     */
    public Color getForeground(M object, T column) {
        return null;
    }

    @Override
    protected int getColumnAlignment(T column) {
        return SWT.LEFT;
    }

    /**
     * Return the textual value of the item's column cell.
     */
    protected abstract String getText(M object, T column);

    /**
     * Return the tooltip to show when hovering over an item's column.
     */
    protected String getTooltipText(M object, T column) {
        return null;
    }

    /**
     * Return the image to show in the item's column cell.
     */
    protected Image getImage(M object, T column) {
        return null;
    }

    /**
     * Standard compare function as in {@link ViewerSorter#compare(Viewer, Object, Object)}.
     */
    protected abstract int compare(M e1, M e2);

    @Override
    protected ColumnLabelProvider getLabelProvider(T columnPart) {
        return new TraditionalColumnProvider(columnPart);
    }

    @Override
    protected ITransTableRenderer getRenderer() {
        // The row height from getRowHeight() is passed as is, including the default -1.
        return new TransTableRowRenderer(getRowHeight());
    }

    @Override
    protected void setupViewer(Composite parent) {
        super.setupViewer(parent);
        // The sorter is installed after the base setup, on the viewer that setup prepared.
        viewer.setSorter(new TraditionalViewerSorter());
    }

    /**
     * Row height passed to the renderer; -1 by default.
     */
    protected int getRowHeight() {
        return -1;
    }

    public class TraditionalViewerSorter extends ViewerSorter {

        /**
         * Calls {@link TraditionalTransTableVisualization#compare(Object, Object)} for
         * actual compare implementation.
         */
        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            // Ordering comes entirely from the subclass compare. Elements must be of type M.
            return TraditionalTransTableVisualization.this.compare((M) e1, (M) e2);
        }

    }
}
