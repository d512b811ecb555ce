package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ViewerColumn;

/**
 * Wrapper class for a table viewer column.
 * 
 */
public final class TransTableViewerColumn extends ViewerColumn {
	private TransTableColumn column;

	public TransTableViewerColumn(TransTableViewer viewer, int style) {
		// A width of -1 selects the column constructor that takes no width.
		this(viewer, style, -1);
	}
	
	public TransTableViewerColumn(TransTableViewer viewer, int style, int width) {
		this(viewer, createColumn(viewer.getTable(), style, width));
	}

	/**
	 * Creates a table viewer column that will wrap the provided table column.
	 * @param viewer the owner table viewer
	 * @param column the wrapped column
	 */
	public TransTableViewerColumn(TransTableViewer viewer, TransTableColumn column) {
		super(viewer, column);
		this.column = column;
	}

	private static TransTableColumn createColumn(TransTable table, int style, int width) {
		// Zero is a valid explicit width; only negative widths skip it.
		if (width >= 0)
			return new TransTableColumn(table, style, width);
		else
			return new TransTableColumn(table, style);
	}
	
	
	/**
	 * Returns the wrapped table column.
	 * @return wrapped column
	 */
	public TransTableColumn getColumn() {
		return column;
	}

}
