/*
 * Builds a vertical tab folder: a table of tab rows on the left and a stack of pages on the right.
 * Selecting a row finds the tab's index, creates its page through createContents the first time,
 * and raises that page to the top of the StackLayout. The tabs and controls arrays run in parallel
 * by index, and controls acts as a lazy cache that setTabs resets. createControls must run before
 * setTabs, setSelection or setBackgroundContributor, because those use the viewer, the stack
 * composite and the layout it creates.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Visualizes ITransTab elements as table rows, with one column part per MultiLinePart value.
 */
public class TransTabVerticalFolder extends TransTableVisualization<TransTabVerticalFolder.MultiLinePart> {

    /**
     * Each part gets its own TabItemLabelProvider: TITLE supplies text and font, ICON supplies the
     * image.
     */
    public enum MultiLinePart {
        TITLE, ICON;
    }

    public interface ITransTab {

        public String getTitle();

        public Font getFont();

        public Image getImage();

        public Control createContents(TransComposite parent, ITransBackgroundContributor contributor);

    }

    /**
     * Passed to every TabItemRowRenderer that getRenderer creates.
     */
    private final int imageSize;

    private TransComposite mainComposite;
    private TransComposite stackComposite;

    /**
     * When true, both panes start one pixel lower, and TransCompositeBordered draws a line in the
     * freed row.
     */
    private boolean showTopLine = false;

    private StackLayout stackLayout;

    /**
     * Set by setTabs; controls[i] holds the page created for tabs[i], or null until that tab is
     * first revealed.
     */
    private ITransTab[] tabs = null;
    private Control[] controls = null;
    /**
     * Kept so that pages created later in reveal receive the current contributor.
     */
    private ITransBackgroundContributor backgroundContributor;

    public TransTabVerticalFolder(String automationID, ITransBrandingProvider branding, int imageSize) {
        super(automationID, branding, MultiLinePart.class);
        this.imageSize = imageSize;
    }

    public void setShowTopLine(boolean showTopLine) {
        this.showTopLine = showTopLine;
    }

    @Override
    protected ITransTableRenderer getRenderer() {
        return new TabItemRowRenderer(imageSize);
    }

    @Override
    protected int getColumnAlignment(MultiLinePart columnID) {
        return 0;
    }

    /**
     * Child order matters: the viewer's table is created first and the stack second, and
     * TabFolderLayout treats children[0] as the bar and children[1] as the page area.
     */
    public void createControls(Composite parent) {
        mainComposite = new TransCompositeBordered(getAutomationID() + ".tabfolder", branding, parent);
        mainComposite.setLayout(new TabFolderLayout());
        TransTableViewer viewer = super.createViewer(mainComposite);

        // Clicking a row reveals its page; an empty selection is ignored, so the current page
        // stays visible.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                ITransTab selected = (ITransTab) ((IStructuredSelection) event.getSelection()).getFirstElement();
                if (selected != null) {
                    reveal(selected);
                }
            }
        });

        viewer.setContentProvider(new ArrayContentProvider());

        stackComposite = new TransComposite(getAutomationID() + "tabfolderstack", branding, mainComposite);
        stackLayout = new StackLayout();
        stackLayout.marginHeight = 10;
        stackLayout.marginWidth = 10;
        stackComposite.setLayout(stackLayout);
    }

    /**
     * Uses identity lookup, so tabItem must be an element of the current tabs array. Its page is
     * built only once and then reused from controls. layout(true, true) makes the new top control
     * appear at once.
     */
    protected void reveal(ITransTab tabItem) {
        int index = indexOf(tabItem);
        if (controls[index] == null) {
            controls[index] = tabItem.createContents(stackComposite, backgroundContributor);
        }
        stackLayout.topControl = controls[index];
        stackComposite.layout(true, true);
    }

    /**
     * Blocked on purpose, since createControls calls super.createViewer and also builds the stack
     * the folder needs.
     */
    @Deprecated
    @Override
    public final TransTableViewer createViewer(Composite parent) {
        throw new IllegalStateException("createViewer should not be used with TabItemTransTableVisualization");
    }

    @Override
    protected final String getColumnHeader(MultiLinePart columnID) {
        return null;
    }

    public Control getControl() {
        return mainComposite;
    }

    @Override
    protected final ColumnLayoutData getColumnLayoutData(MultiLinePart columnID, TransTableViewer viewer) {
        return null;
    }

    @Override
    protected ColumnLabelProvider getLabelProvider(MultiLinePart columnID) {
        return new TabItemLabelProvider(columnID);
    }

    /**
     * Requires createControls to have run. Pages already created keep the contributor they were
     * built with; only pages created after this call get the new one.
     */
    public void setBackgroundContributor(ITransBackgroundContributor backgroundContributor) {
        stackComposite.setBackgroundContributor(backgroundContributor);
        viewer.getTable().setBackgroundContributor(backgroundContributor);
        mainComposite.setBackgroundContributor(backgroundContributor);
        this.backgroundContributor = backgroundContributor;
    }

    /**
     * Also reveals the page directly rather than relying on a selection event from the viewer. If
     * the viewer does fire one, the second reveal finds the control already cached. Requires a
     * non-empty tabs array for the fallback.
     */
    public void setSelection(ITransTab tab) {
        // tabs not in this folder fall back to the first tab
        ITransTab selected = indexOf(tab) != -1 ? tab : tabs[0];
        viewer.setSelection(new StructuredSelection(selected));
        reveal(selected);
    }

    /**
     * Compares by reference, not equals, and returns the first match, so a tab listed twice always
     * maps to its first slot; -1 when absent.
     */
    public int indexOf(ITransTab tab) {
        for (int i = 0; i < tabs.length; ++i) {
            if (tabs[i] == tab) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops every cached page and allocates a fresh all-null cache. For example, three tabs give
     * controls of length 3, and selecting tabs[0] builds only controls[0]. A null array clears
     * both arrays but leaves the viewer input unchanged. An empty array sets the input but selects
     * nothing.
     */
    public void setTabs(ITransTab[] items) {
        this.tabs = items;
        controls = null;
        if (tabs != null) {
            controls = new Control[tabs.length];
            viewer.setInput(tabs);
            if (tabs.length > 0) {
                setSelection(tabs[0]);
            }
        }
    }

    public class TabItemLabelProvider extends ColumnLabelProvider {

        private final MultiLinePart visualizationPart;

        public TabItemLabelProvider(MultiLinePart columnID) {
            this.visualizationPart = columnID;
        }

        /**
         * Only the TITLE part shows text, so the ICON column stays blank instead of repeating the
         * title.
         */
        @Override
        public String getText(Object element) {
            if (MultiLinePart.TITLE == visualizationPart) {
                return ((ITransTab) element).getTitle();
            } else {
                return "";
            }
        }

        @Override
        public Image getImage(Object element) {
            if (MultiLinePart.ICON == visualizationPart) {
                return ((ITransTab) element).getImage();
            } else {
                return null;
            }
        }

        @Override
        public Font getFont(Object element) {
            if (MultiLinePart.TITLE == visualizationPart) {
                return ((ITransTab) element).getFont();
            } else {
                return null;
            }
        }

    }

    /**
     * Places the table at its natural width and gives the rest of the width to the stack; both
     * panes span the full height, minus the top line.
     */
    public class TabFolderLayout extends Layout {

        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flush) {
            return new Point(64, 64);
        }

        /**
         * Example: bounds 300x200, bar natural width 80, showTopLine true → the table gets
         * (0,1,80,199) and the stack gets (80,1,220,199).
         */
        @Override
        protected void layout(Composite composite, boolean flush) {
            Control[] children = composite.getChildren();
            Point barSize = children[0].computeSize(-1, -1);
            Rectangle sizeInfo = composite.getBounds();
            int heightToUse = sizeInfo.height - (showTopLine ? 1 : 0);
            children[0].setBounds(0, showTopLine ? 1 : 0, barSize.x, heightToUse);
            children[1].setBounds(barSize.x, showTopLine ? 1 : 0, sizeInfo.width - barSize.x, heightToUse);
        }

    }

    /**
     * Double-buffered composite that adds the optional top line after its normal painting.
     */
    private final class TransCompositeBordered extends TransComposite {

        private Color black = getDisplay().getSystemColor(SWT.COLOR_BLACK);

        private TransCompositeBordered(String automationID, ITransBrandingProvider branding,
                Composite parent) {
            super(automationID, branding, parent, SWT.DOUBLE_BUFFERED);
        }

        @Override
        protected void onPaint(PaintEvent e) {
            super.onPaint(e);
            if (showTopLine) {
                e.gc.setForeground(black);
                // Alpha 0x3c is 60 of 255, so the black line comes out as a faint grey.
                e.gc.setAlpha(0x3c);
                e.gc.drawLine(0, 0, getBounds().width, 0);
            }
        }

    }

}
