package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Helper class for setting up trans table viewers
 * 
 * A specialized extension must provide the following:
 * <ul>
 * <li>the label provider
 * <li>the column layout data
 * <li>the column headers
 * <li>the column alignments
 * </ul>
 * 
 * The data is stored using enums kept in ordinal order. Ordinals must start from 0 and
 * can not have gaps with no definition.
 *
 * @param <T> enum that characterizes the columns
 */
public abstract class TransTableVisualization <T extends Enum<T>> {
    private Class<T> enumClass;
    protected final ITransBrandingProvider branding;
    protected TransTableViewer viewer;
    private final String automationID;
    
    /**
     * Creates the trans table visualization for the provided class of enumeration values
     * 
     * @param enumClass class of enumeration values
     */
    protected TransTableVisualization(String automationID, ITransBrandingProvider branding, Class<T> enumClass) {
        this.branding = branding;
        this.enumClass = enumClass;
        this.automationID = automationID;
    }
    
    /**
     * Creates a trans table viewer customized for the visualization
     * 
     * @param parent the container
     * @return viewer
     */
    public TransTableViewer createViewer(Composite parent) {
        // The field must be set before setupViewer, which reads it and passes it to
        // getColumnLayoutData.
        viewer = new TransTableViewer(automationID, branding, getRenderer(), parent, getStyleBits());
        setupViewer(parent);
        return viewer;
    }
    
    /**
     * Returns the automation ID of this component
     */
    public String getAutomationID() {
    	return automationID;
    }

    /**
     * Configures the viewer created by {@link #createViewer(Composite)}
     * 
     * @param parent the parent container
     */
    protected void setupViewer(Composite parent) {
        // getEnumConstants returns constants in ordinal order, one column each, so column index
        // equals ordinal. This is why ordinals must start at 0 without gaps.
        for (T constant : enumClass.getEnumConstants()) {
            TransTableViewerColumn column = new TransTableViewerColumn(viewer, SWT.NONE);
            column.setLabelProvider(getLabelProvider(constant));
            column.getColumn().setAlignment(getColumnAlignment(constant));
            
            String header = getColumnHeader(constant);
            // A null header or null layout data leaves that column setting untouched.
            if (header != null) {
                column.getColumn().setText(header);
            }
            
            ColumnLayoutData layoutData = getColumnLayoutData(constant, viewer);
            if (layoutData != null) {
                column.getColumn().setLayoutData(layoutData);
            }
        }
        
        // The parent supplies the table background only if it implements
        // ITransBackgroundContributor.
        if (parent instanceof ITransBackgroundContributor) {
            viewer.getTable().setBackgroundContributor((ITransBackgroundContributor)parent);
        }
    }
    
    /**
     * Returns the SWT style bits used to create the table
     */
    protected int getStyleBits() {
        // Override to create the table with other style bits, such as SWT.MULTI.
        return SWT.SINGLE;
    }

    /**
     * Returns the viewer column layout
     * 
     * @param value the column id
     * @param viewer 
     * @return layout data or null for none
     */
    protected abstract ColumnLayoutData getColumnLayoutData(T value, TransTableViewer viewer);

    /**
     * Returns the column header text
     * 
     * @param value the column id
     * @return text or null for none
     */
    protected abstract String getColumnHeader(T value);

    /**
     * Returns the column alignment
     * 
     * @param value the column id
     * @return SWT alignment constant
     */
    protected abstract int getColumnAlignment(T value);

    /**
     * Returns the label provider
     * 
     * @param value the column id
     * @return provider label for the column 
     */
    protected abstract ColumnLabelProvider getLabelProvider(T value);

    /**
     * Returns the renderer
     * 
     * @return provider renderer for the table rows
     */
    protected abstract ITransTableRenderer getRenderer();
}
