/*
 * Renders a wizard page with a message, then one entry per shown category wrapper, each with an
 * image, a localized title and a formatted total size. When at most eight wrappers are shown, each
 * becomes a row of three labels in a grid, and every label in the row carries a tooltip listing
 * the wrapper's labels. With more than eight, a scrollable two-column JFace table receives the
 * whole array and a filter hides entries. Subclasses put extra controls above and below the list
 * through two abstract hooks, called in that order. The page is always complete and can go back
 * unless the sequence is at its first step.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.SortedSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public abstract class AbstractIUCategoryPage extends TitledContentPage {

	private ICategoryWrapper[] wrappers;
	private TextKey message;
	
	public AbstractIUCategoryPage(ICategoryWrapper[] wrappers, TextKey title, TextKey message) {
		super(title);
		this.wrappers = wrappers;
		this.message = message;
	}

    public boolean canGoBack() {
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }
    
    public boolean isComplete() {
        return true;
    }
    
    public SequenceResult goForward() {
        return SequenceResult.createNext();
    }
    
    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

	protected void createBodyContents(Composite parent) {
        GridLayout layout = (GridLayout) parent.getLayout();
        // The cast requires the parent to already use a GridLayout, or it throws
        // ClassCastException. Rows are spaced 2 pixels apart on Mac and 8 elsewhere.
        layout.verticalSpacing = isMac() ? 2 : 8;
        TransLabel contentLabel = getToolkit().createLocalizedMessageLabel(parent, message);
        GridData gData;
        getToolkit().adjustForFullWidth(contentLabel);
        
        addControlsBefore(parent);
        // Only shown wrappers count, so ten wrappers with three hidden still use the grid (7 <=
        // 8).
        if (getTotalShownWrappers() <= 8) {
            Composite innerComposite = new TransComposite("wrappers",  (ITransBrandingProvider)getContextProvider().getContext(IShellBrandingContext.class), parent);
            gData = new GridData(SWT.FILL, SWT.TOP, true, false);
            gData.verticalIndent = 10;
            innerComposite.setLayoutData(gData);
            getToolkit().adjustForFullWidth(innerComposite);
            // There are three columns because each shown wrapper adds exactly three labels (image,
            // title, size). Skipping one of them would shift every later row.
            layout = new GridLayout(3, false);
            layout.marginHeight = 0;
            layout.marginWidth = 20;
            innerComposite.setLayout(layout);
            IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
            for(ICategoryWrapper wrapper : this.wrappers) {
            	// Hidden wrappers add no labels, which keeps each grid row at three cells.
            	if (!wrapper.isShown()) {
                	continue;
            	}
            	String tooltip = getWrapperTooltip(wrapper);
                TransLabel label = getToolkit().createLocalizedImageLabel(innerComposite, wrapper.getImageKey());
                label.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));
                label.setToolTipText(tooltip);
                FontData[] oldData = label.getFont().getFontData();
                // Uses the label's first font, one point larger, in bold. A new Font is created for
                // every wrapper row.
                final Font font = new Font(parent.getDisplay(), new FontData(oldData[0].getName(), oldData[0].getHeight() + 1, SWT.BOLD));
                // SWT fonts hold native resources that must be freed by hand, so each row's font
                // is freed when the grid composite is disposed.
                innerComposite.addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        font.dispose();
                    }
                });
                String title = configuration.get(wrapper.getTitleKey());
                label = getToolkit().createDirectLabel(innerComposite, font, title);
                label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                label.setToolTipText(tooltip);
                long size = wrapper.getTotalSize();
                String resultingSize = null;
                // A negative total shows as an empty size cell, as formatSize would also return.
                if(size<0) {
                    resultingSize = ""; //$NON-NLS-1$
                } else {
                    resultingSize = SizeUtil.formatSize(size);
                }
                label = getToolkit().createDirectLabel(innerComposite, resultingSize);
                // SWT.END right-aligns the size column.
                label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
                label.setToolTipText(tooltip);
            }

        } else {
            // The table allows one selected row and highlights the full row, with scroll bars for
            // long lists.
            TableViewer listViewer = new org.eclipse.jface.viewers.TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
            listViewer.setContentProvider(new ArrayContentProvider());
            IImagesContext images = getContextProvider().getContext(IImagesContext.class);
            IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
            listViewer.setLabelProvider(new CategoryLabelProvider(images, configuration));
            listViewer.addFilter(new CategoryFilter());
            Table table = listViewer.getTable();
            gData = new GridData(SWT.FILL, SWT.FILL, true, true);
            gData.verticalIndent = 6;
            // It grabs spare space in both directions but asks for 100 pixels of height.
            gData.heightHint = 100;
            table.setLayoutData(gData);
            table.setLinesVisible(true);
            TableLayout tableLayout = new TableLayout();
            table.setLayout(tableLayout);
            new TableColumn(table, SWT.LEFT);
            // With weights 3 and 4, the title column gets 3/7 of the table width and the size
            // column 4/7.
            tableLayout.addColumnData(new ColumnWeightData(3));
            new TableColumn(table, SWT.LEFT);
            tableLayout.addColumnData(new ColumnWeightData(4));
            // ArrayContentProvider turns each array element into a row, and CategoryFilter then
            // decides which rows appear.
            listViewer.setInput(this.wrappers);
        }
        addControlsAfter(parent);
	}

    /**
     * Joins the wrapper's labels in sorted order, one per line, up to five. If a sixth exists, it
     * appends the X_MORE text formatted with the number left over. For example, seven labels give
     * five lines and then X_MORE with 2. Exactly five labels give five lines and no extra line,
     * because the iterator is exhausted before count reaches 5 again. An empty set returns null,
     * which leaves the labels with no tooltip.
     */
    private String getWrapperTooltip(ICategoryWrapper wrapper) {
        StringBuffer tooltip = new StringBuffer();
        SortedSet labels = wrapper.getLabels();
        int count = 0;
        Iterator iterator = labels.iterator();
        String label;
        do {
            if(!iterator.hasNext()) {
                break;
            }
            label = (String)iterator.next();
            // This branch is reached only when a label remains after five have been appended, so
            // labels.size() - 5 is at least 1.
            if(count>=5) {
                tooltip.append("\n");//$NON-NLS-1$
                tooltip.append(MessageFormat.format(getContextProvider().getContext(IConfigurationContext.class).get(IUCategoriesKeys.X_MORE), new Object[] {
                    Integer.valueOf(labels.size() - 5)
                }));
                break;
            }
            if(count>0) {
                tooltip.append("\n");//$NON-NLS-1$
            }
            tooltip.append(label);
            count++;
        } while(true);
        if(tooltip.length()==0) {
            return null;
        } else {
            return tooltip.toString();
        }
    }

    /**
     * The result decides between the grid layout (at most 8) and the table.
     */
    private int getTotalShownWrappers() {
        int counter = 0;
        ICategoryWrapper allWrappers[] = this.wrappers;
        int length = allWrappers.length;
        for(int index = 0; index < length; index++) {
            ICategoryWrapper wrapper = allWrappers[index];
            if(wrapper.isShown()) {
                counter++;
            }
        }
        return counter;
    }
    
    protected abstract void addControlsBefore(Composite parent);
    protected abstract void addControlsAfter(Composite parent);

    /**
     * Supplies the table cells. Column 0 gets a 16 by 16 image and the configured title, and
     * column 1 gets the size text. Any element that is not a wrapper gets no image and empty text.
     */
    private static class CategoryLabelProvider implements ITableLabelProvider {

    	private final IImagesContext images;
    	private final IConfigurationContext configuration;
    	
        public CategoryLabelProvider(IImagesContext images, IConfigurationContext configuration)
        {
            this.images = images;
            this.configuration = configuration;
        }

        public Image getColumnImage(Object element, int columnIndex)
        {
            Image result = null;
            if(element instanceof ICategoryWrapper)
            {
                ICategoryWrapper wrapper = (ICategoryWrapper)element;
                if(columnIndex==0)
                {
                    ImageKey key = wrapper.getImageKey();
                    result = images.get(key, 16, 16);
                }
            }
            return result;
        }

		public String getColumnText(Object element, int columnIndex) {
            String result = ""; //$NON-NLS-1$
            if(element instanceof ICategoryWrapper)
            {
                ICategoryWrapper wrapper = (ICategoryWrapper)element;
                if(columnIndex==0)
                {
                    TextKey key = wrapper.getTitleKey();
                    result = configuration.get(key);
                } else
                if(columnIndex==1)
                {
                    long size = wrapper.getTotalSize();
                    String resultingSize = null;
                    // A negative size gives an empty cell, as in the grid layout.
                    if(size<0) {
                        resultingSize = ""; 
                    } else {
                        resultingSize = SizeUtil.formatSize(size);
                    }
                    result = resultingSize;
                }
            }
            return result;
		}

		public void addListener(ILabelProviderListener listener) {}
		public void dispose() {}
		/**
		 * Returning false means property updates never trigger a relabel; a changed row needs a
		 * full refresh.
		 */
		public boolean isLabelProperty(Object element, String property) { return false; }
		public void removeListener(ILabelProviderListener listener) {}
    }

    private static class CategoryFilter extends ViewerFilter
    {

        /**
         * Only PluginCategoryWrapper instances that report themselves shown pass, so any other
         * wrapper type is left out of the table.
         */
        public boolean select(Viewer viewer, Object parentElement, Object element)
        {
            boolean result;
            if(!(element instanceof PluginCategoryWrapper)) {
                result = false;
            } else {
                PluginCategoryWrapper wrapper = (PluginCategoryWrapper)element;
                result = wrapper.isShown();
            }
            return result;
        }

        public CategoryFilter()
        {
            super();
        }
    }

    /**
     * Formats byte counts with two decimals: sizes strictly above 1,048,576 bytes in MB, all
     * others in KB. For example, 1,572,864 gives "1.50 MB", exactly 1,048,576 gives "1024.00 KB",
     * 512 gives "0.50 KB" and 0 gives "0.00 KB". DecimalFormat uses the default locale's decimal
     * separator and rounds half-even.
     */
    private static class SizeUtil {
        private static long MEGABYTE = 1048576L;
        private static long KILOBYTE = 1024L;

        public static String formatSize(long size) {
            if(size<0) {
                return ""; 
            }
            String value = null;
            String measure = null;
            if(size>MEGABYTE) {
                double val = (double)size/MEGABYTE;
                value = new DecimalFormat("####0.00").format(val);    
                measure = "MB";  
            } else {
                double val = (double)size/KILOBYTE;
                value = new DecimalFormat("####0.00").format(val);    
                measure = "KB";  
            }
            return MessageFormat.format("{0} {1}", new Object[] {
                value, measure
            });
        }
    }
}
