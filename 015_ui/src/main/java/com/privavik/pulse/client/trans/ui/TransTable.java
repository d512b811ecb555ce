/*
 * Draws a custom table on a double-buffered canvas, keeping all rows, columns, selection and hover
 * in a shared TransTableContext that a pluggable ITransTableRenderer lays out and paints. Mutators
 * such as createItem, remove and setItemCount edit the context arrays, then call scheduleRedraw,
 * which queues a single asynchronous redraw and can flag that layout is needed. doOnPaint re-runs
 * renderer.layout when that flag is set or the size has changed, then calls renderer.render. The
 * inner mouse and key listeners update selectedIndex, hoveringIndex and item check states, and
 * report changes through SafeRunnable-wrapped selection and open listeners.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.Arrays;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class TransTable extends TransPaintedCanvas {

	/**
	 * When true, most public methods print a trace line to standard output, and doOnPaint also
	 * dumps every item's strings.
	 */
	boolean trace = false;

	Rectangle imageBounds;
	/**
	 * The full style as passed in, SWT.BORDER included, even though the border bit is stripped
	 * from the style given to the superclass; getClientArea and doOnPaint read it to inset the
	 * area and draw the rounded border.
	 */
	int style;

	/**
	 * Starts true and is switched off for good the first time GC.setAdvanced throws during a
	 * paint, so later paints skip the call.
	 */
	boolean useAdvanced = true;
	/**
	 * Index of the last hit in indexOf, used as a starting guess so lookups of the same or
	 * neighbouring items stay cheap.
	 */
	int lastIndexOf;

	ITransTableRenderer renderer = null;

	/**
	 * Holds the items, columns, counts, selection, hover and scroll shifts, and is the only state
	 * handed to the renderer in layout, render and computeSize.
	 */
	TransTableContext context = new TransTableContext(this);
	/**
	 * Set by scheduleRedraw(true), setRedraw(true) and size changes, and cleared once
	 * renderer.layout has run, so layout happens only when something has changed.
	 */
	boolean needsLayout = true;

	private ListenerList selectionListeners = new ListenerList();
	private ListenerList openListeners = new ListenerList();
	/**
	 * True while an asyncExec redraw is pending; doOnPaint clears it so later changes can queue a
	 * new one.
	 */
	private boolean redrawScheduled;
	private Color white;
	private Color gray;
	/**
	 * Client size seen at the last paint; a different size forces a new layout.
	 */
	private Point lastSize;

	public TransTable(String id, ITransBrandingProvider branding,
			Composite parent, int style) {
		// SWT.BORDER is masked out so no native border is drawn; doOnPaint draws its own rounded
		// one from the stored style.
		super(id, branding, parent, SWT.DOUBLE_BUFFERED
				| (style & ~SWT.BORDER));
		this.style = style;
		// Column storage starts with room for four and grows by four in createItem.
		context.columns = new TransTableColumn[4];
		context.checked = (style & SWT.CHECK) != 0;
		// Sets up the empty item array and a cleared selection and hover before any listener can
		// read the context.
		setTableEmpty();
		ClickListener listener = new ClickListener();
		addMouseMoveListener(listener);
		addMouseTrackListener(listener);
		addMouseListener(listener);
		FocusListener focusListener = new FocusListener();
		addListener(SWT.FocusIn, focusListener);
		addListener(SWT.FocusOut, focusListener);
		addListener(SWT.KeyDown, focusListener);
		addControlListener(new ResizeListener());

		// Both colours are owned by this widget and are released in dispose.
		white = new Color(getDisplay(), 255, 255, 255);
		gray = new Color(getDisplay(), 90, 90, 90);

		setOverrideForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
	}

	/**
	 * Calls setToolTipText only when the text actually changes, so the hover code can call this on
	 * every mouse move without touching the tooltip each time.
	 */
	public void updateToolTipText(String tooltip) {
		if (tooltip == null) {
			if (getToolTipText() != null) {
				setToolTipText(null);
			}
		} else if (!tooltip.equals(getToolTipText())) {
			setToolTipText(tooltip);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		white.dispose();
		gray.dispose();
	}

	@Override
	public Rectangle getClientArea() {
		Rectangle clientArea = super.getClientArea();
		clientArea.x += 4;
		clientArea.y += 4;
		clientArea.width -= 8;
		clientArea.height -= 8;

		if ((this.style & SWT.BORDER) == SWT.BORDER) {
			clientArea.x++;
			clientArea.y++;
			clientArea.width -= 2;
			clientArea.height -= 2;
		}
		return clientArea;
	}

	/**
	 * Clears the data of one materialized item; a slot that is still null, as with virtual tables,
	 * is left alone. Only a redraw is queued, because row geometry is not reset here.
	 */
	public void clear(int index) {
		if (trace) {
			System.out.println("TransTable.clear() " + index);
		}

		checkWidget();
		if (index < 0 || index >= context.itemCount) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		TransTableItem item = context.items[index];
		if (item != null) {
			item.clear();
		}
		scheduleRedraw(false);
	}

	public void clearAll() {
		if (trace) {
			System.out.println("TransTable.clearAll()");
		}
		checkWidget();
		for (int i = 0; i < context.itemCount; i++) {
			TransTableItem item = context.items[i];
			if (item != null) {
				item.clear();
			}
		}
		scheduleRedraw(false);
	}

	/**
	 * Inserts a column at index (0..columnCount) and widens each item's per-column arrays to
	 * match. Example: columns [A,B] with an item's strings ["a","b"] and index 1 give [A,new,B]
	 * and ["a","","b"]; images, colours and fonts get a null slot instead.
	 */
	public void createItem(TransTableColumn column, int index) {
		if (index < 0 || index > context.columnCount) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		// Grows the column array by four slots once it is full.
		if (context.columnCount == context.columns.length) {
			TransTableColumn[] newColumns = new TransTableColumn[context.columnCount + 4];
			System.arraycopy(context.columns, 0, newColumns, 0, context.columns.length);
			context.columns = newColumns;
		}
		// Post-increment: the shift length uses the old count, so columns from index onward move
		// right by one before the new column is stored.
		System.arraycopy(context.columns, index, context.columns, index + 1, context.columnCount++ - index);
		context.columns[index] = column;
		// The per-item arrays are rebuilt only once there are at least two columns.
		if (context.columnCount > 1) { //we have more than 1 column now, so pull down the image/text of 0 to 1
			for (int i = 0; i < context.itemCount; i++) {
				TransTableItem item = context.items[i];
				if (item != null) {
					String[] strings = item.strings;
					if (strings != null) {
						String[] newStrings = new String[context.columnCount];
						System.arraycopy(strings, 0, newStrings, 0, index);
						System.arraycopy(strings, index, newStrings, index + 1, context.columnCount - index - 1);
						newStrings[index] = "";
						item.strings = newStrings;
					}
					// When the new column becomes column 0, the item's main text and image are
					// reset to empty and null, since they now belong to the new column.
					if (index == 0) {
						item.setText("");
					}
					Image[] images = item.images;
					if (images != null) {
						Image[] newImages = new Image[context.columnCount];
						System.arraycopy(images, 0, newImages, 0, index);
						System.arraycopy(images, index, newImages, index + 1, context.columnCount - index - 1);
						item.images = newImages;
					}
					if (index == 0) {
						item.setImage((Image) null);
					}
					Color[] cellBackground = item.cellBackground;
					if (cellBackground != null) {
						Color[] newCellBackground = new Color[context.columnCount];
						System.arraycopy(cellBackground, 0, newCellBackground, 0, index);
						System.arraycopy(cellBackground, index, newCellBackground, index + 1, context.columnCount - index - 1);
						item.cellBackground = newCellBackground;
					}
					Color[] cellForeground = item.cellForeground;
					if (cellForeground != null) {
						Color[] newCellForeground = new Color[context.columnCount];
						System.arraycopy(cellForeground, 0, newCellForeground, 0, index);
						System.arraycopy(cellForeground, index, newCellForeground, index + 1, context.columnCount - index - 1);
						item.cellForeground = newCellForeground;
					}
					Font[] cellFont = item.cellFont;
					if (cellFont != null) {
						Font[] newCellFont = new Font[context.columnCount];
						System.arraycopy(cellFont, 0, newCellFont, 0, index);
						System.arraycopy(cellFont, index, newCellFont, index + 1, context.columnCount - index - 1);
						item.cellFont = newCellFont;
					}
				}
			}
		}

		scheduleRedraw(true);
	}

	/**
	 * Inserts an item at index (0..itemCount), shifting later items right, and asks for a relayout
	 * because rows have moved.
	 */
	public void createItem(TransTableItem item, int index) {
		if (trace) {
			System.out.println("TransTable.createItem() " + item + " " + index);
		}
		if (index < 0 || index > context.itemCount) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		if (context.itemCount == context.items.length) {
			// drawing() always returns false, so full arrays grow by half with a minimum of 4: 4
			// becomes 6, then 9, then 13.
			int length = drawing() ? context.items.length + 4 : Math.max(4,
					context.items.length * 3 / 2);
			TransTableItem[] items = new TransTableItem[length];
			System.arraycopy(context.items, 0, items, 0, context.items.length);
			context.items = items;
		}
		System.arraycopy(context.items, index, context.items, index + 1, context.itemCount++ - index);
		context.items[index] = item;
		scheduleRedraw(true);
	}

	/**
	 * Selection holds at most one row, so this clears whatever row is selected; the index argument
	 * is not read.
	 */
	public void deselect(int index) {
		if (trace) {
			System.out.println("TransTable.deselect() " + index);
		}
		context.selectedIndex = -1;
		scheduleRedraw(false);
	}

	public void deselectAll() {
		if (trace) {
			System.out.println("TransTable.deselectAll()");
		}
		context.selectedIndex = -1;
		scheduleRedraw(false);
	}

	private boolean drawing() {
		return false;
	}

	public TransTableColumn getColumn(int index) {
		if (trace) {
			System.out.println("TransTable.getColumn() " + index);
		}
		checkWidget();
		if (index < 0 || index >= context.columnCount) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		return context.columns[index];
	}

	public int getColumnCount() {
		if (trace) {
			System.out.println("TransTable.getcontext.columnCount()");
		}
		checkWidget();
		return context.columnCount;
	}

	/**
	 * Columns are never reordered, so this is always the identity order, e.g. [0, 1, 2] for three
	 * columns.
	 */
	public int[] getColumnOrder() {
		if (trace) {
			System.out.println("TransTable.getColumnOrder()");
		}
		checkWidget();
		int[] order = new int[context.columnCount];
		int[] temp = new int[1];
		for (int i = 0; i < context.columnCount; i++) {
			order[temp[0]++] = i;
		}
		return order;
	}

	/**
	 * In a virtual table, empty slots are filled lazily with a new item created with index -1, so
	 * each later call returns that same object.
	 */
	public TransTableItem getItem(int index) {
		if (trace) {
			System.out.println("TransTable.getItem() " + index);
		}
		if (index < 0 || index >= context.itemCount) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		if ((style & SWT.VIRTUAL) == 0) {
			return context.items[index];
		}

		if (context.items[index] != null) {
			return context.items[index];
		}
		return context.items[index] = new TransTableItem(this, SWT.NONE, -1,
				false);
	}

	/**
	 * Returns the first item whose bounds contain the point, tested on the point as given without
	 * the scroll shifts used by the mouse listeners, or null if none does.
	 */
	public TransTableItem getItem(Point point) {
		if (trace) {
			System.out.println("TransTable.getItem() " + point);
		}
		for (int i = 0; i < context.itemCount; i++) {
			if (context.items[i].getBounds().contains(point)) {
				return context.items[i];
			}
		}
		return null;
	}

	public int getItemCount() {
		if (trace) {
			System.out.println("TransTable.getcontext.itemCount()");
		}
		return context.itemCount;
	}

	/**
	 * For virtual tables, every slot goes through getItem, so calling this creates an item for
	 * each empty slot.
	 */
	public TransTableItem[] getItems() {
		if (trace) {
			System.out.println("TransTable.getcontext.items()");
		}
		checkWidget();
		TransTableItem[] items = new TransTableItem[context.itemCount];
		if ((style & SWT.VIRTUAL) != 0) {
			for (int i = 0; i < context.itemCount; i++) {
				items[i] = getItem(i);
			}
		} else {
			System.arraycopy(context.items, 0, items, 0, context.itemCount);
		}
		return items;
	}

	/**
	 * Holds at most one element because the table keeps one selected index.
	 */
	public TransTableItem[] getSelection() {
		if (trace) {
			System.out.println("TransTable.getSelection()");
		}
		if (context.selectedIndex == -1) {
			return new TransTableItem[0];
		}
		return new TransTableItem[] { getItem(context.selectedIndex) };
	}

	public int[] getSelectionIndices() {
		if (trace) {
			System.out.println("TransTable.getSelectionIndices()");
		}
		if (context.selectedIndex == -1) {
			return new int[0];
		}
		return new int[] { context.selectedIndex };
	}

	/**
	 * Tries the cached lastIndexOf and its two neighbours first, but only when that index lies in
	 * 1..itemCount-2 so both neighbours exist. Otherwise it scans from whichever end is nearer the
	 * cache and stores the hit. Example: with 10 items and lastIndexOf 7 it scans from index 9
	 * downward. Returns -1 when the item is not found.
	 */
	public int indexOf(TransTableItem item) {
		if (trace) {
			System.out.println("TransTable.indexOf() " + item.getText());
		}
		checkWidget();
		if (item == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		if (1 <= lastIndexOf && lastIndexOf < context.itemCount - 1) {
			if (context.items[lastIndexOf] == item) {
				return lastIndexOf;
			}
			if (context.items[lastIndexOf + 1] == item) {
				return ++lastIndexOf;
			}
			if (context.items[lastIndexOf - 1] == item) {
				return --lastIndexOf;
			}
		}
		if (lastIndexOf < context.itemCount / 2) {
			for (int i = 0; i < context.itemCount; i++) {
				if (context.items[i] == item) {
					return lastIndexOf = i;
				}
			}
			return -1;
		}
		for (int i = context.itemCount - 1; i >= 0; --i) {
			if (context.items[i] == item) {
				return lastIndexOf = i;
			}
		}
		return -1;
	}

	@Override
	protected void doOnPaint(PaintEvent e, Rectangle bounds) {
		// A paint can still arrive while the widget is being disposed, so nothing is drawn then.
		if (isDisposed()) {
			return;
		}
		Point size = new Point(bounds.width, bounds.height);
		// Once a layout has run, any change in client size (or the first paint) forces another
		// one.
		if (!needsLayout) {
			if (lastSize == null || !lastSize.equals(size)) {
				lastSize = size;
				needsLayout = true;
			}
		}

		if (needsLayout && renderer != null) {
			renderer.layout(context);
			needsLayout = false;
		}

		// setAdvanced throws on platforms without advanced graphics; the catch turns the attempt
		// off for later paints instead of failing the paint.
		if (useAdvanced) {
			try {
				e.gc.setAdvanced(true);
			} catch (Exception ex) {
				useAdvanced = false;
			}
		}

		e.gc.setFont(getFont());
		e.gc.setForeground(getForeground());
		e.gc.setAntialias(SWT.ON);
		e.gc.setTextAntialias(SWT.ON);

		if (trace) {
			for (int i = 0; i < context.itemCount; i++) {
				System.out.println("item " + i + ": "
						+ Arrays.asList(getItem(i).strings));
			}
		}
		Rectangle tableBounds = getBounds();
		if ((style & SWT.BORDER) != 0) {
			// The border is drawn darker (alpha 180) only when the table both has focus and is
			// enabled, and otherwise at alpha 90; this is why focus changes and setEnabled call
			// redraw.
			int alpha = (isFocusControl() && isEnabled()) ? 180 : 90;
			e.gc.setAlpha(alpha);
			e.gc.setForeground(gray);
			e.gc.drawRoundRectangle(0, 0, tableBounds.width - 1, tableBounds.height - 1, 6, 6);
		}

		// Alpha and foreground are reset after the border so the renderer starts from opaque
		// default drawing.
		e.gc.setAlpha(255);
		e.gc.setForeground(getForeground());

		if (renderer != null) {
			renderer.render(e.gc, context);
		}
		// Cleared only after painting, so scheduleRedraw calls made during paint do not queue an
		// extra redraw.
		redrawScheduled = false;
	}

	public void remove(int index) {
		checkWidget();
		if (index < 0 || index >= context.itemCount) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		// Pre-decrement: itemCount drops first, so the shift length is the number of items after
		// index, and the freed last slot is then set to null.
		System.arraycopy(context.items, index + 1, context.items, index, --context.itemCount - index);
		context.items[context.itemCount] = null;
		shiftIndexesAfterRemove(index);
		if (context.itemCount == 0) {
			setTableEmpty();
		} else {
			scheduleRedraw(true);
		}
	}

	// The selected and hovered rows keep pointing at their items after the row at index is gone.
	private void shiftIndexesAfterRemove(int index) {
		if (context.selectedIndex == index) {
			context.selectedIndex = -1;
		} else if (context.selectedIndex > index) {
			context.selectedIndex--;
		}
		if (context.hoveringIndex == index) {
			context.hoveringIndex = -1;
		} else if (context.hoveringIndex > index) {
			context.hoveringIndex--;
		}
	}

	/**
	 * start > end is a quiet no-op, not an error. A range covering every item is handed to
	 * removeAll; any other range is expanded to single indices for remove(int[]).
	 */
	public void remove(int start, int end) {
		if (trace) {
			System.out.println("TransTable.remove() " + start + " " + end);
		}
		checkWidget();
		if (start > end) {
			return;
		}
		if (start < 0 || start > end || end >= context.itemCount) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		if (start != 0 || end != context.itemCount - 1) {
			int length = end - start + 1;
			int[] indices = new int[length];
			for (int i = 0; i < length; i++) {
				indices[i] = i + start;
			}
			remove(indices);
		} else {
			removeAll();
		}
		if (context.itemCount == 0) {
			setTableEmpty();
		} else {
			scheduleRedraw(true);
		}
	}

	/**
	 * Removes each distinct index once. The caller's array is copied before sorting so it is not
	 * changed.
	 */
	public void remove(int[] indices) {
		if (trace) {
			System.out.println("TransTable.remove() int[]");
		}
		checkWidget();
		if (indices == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		if (indices.length == 0) {
			return;
		}
		int[] newIndices = new int[indices.length];
		System.arraycopy(indices, 0, newIndices, 0, indices.length);
		// sortShell orders largest first, so rows are removed from the back and the indices still
		// to remove are not moved by earlier removals.
		sortShell(newIndices);
		// After the descending sort, first holds the largest index and last the smallest, so this
		// check rejects a negative smallest index or a largest index at or beyond itemCount.
		int last = newIndices[newIndices.length - 1], first = newIndices[0];
		if (last < 0 || last > first || first >= context.itemCount) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		// Counts the duplicates, which sit next to each other after sorting. Example: [1,3,3]
		// sorts to [3,3,1], giving a count of 1.
		int count = 0, previous = -1;
		for (int i = 0; i < newIndices.length; i++) {
			if (newIndices[i] == previous) {
				count++;
			}
			previous = newIndices[i];
		}
		int[] indicesWithFlags = new int[newIndices.length - count];
		int index = indicesWithFlags.length - 1;
		int start = -1;
		for (int i = 0; i < newIndices.length; ++i) {
			int pos = newIndices[i];
			// Skips an index equal to the one just removed, so a duplicate cannot remove a second
			// row.
			if (pos != start) {
				indicesWithFlags[index--] = context.itemCount;
				System.arraycopy(context.items, pos + 1, context.items, pos, --context.itemCount
						- pos);
				context.items[context.itemCount] = null;
				shiftIndexesAfterRemove(pos);
				start = pos;
			}
		}
		if (context.itemCount == 0) {
			setTableEmpty();
		} else {
			scheduleRedraw(true);
		}
	}

	public void removeAll() {
		if (trace) {
			System.out.println("TransTable.removeAll()");
		}
		checkWidget();
		setTableEmpty();
	}

	/**
	 * Single selection only: more than one index is an error, one index selects it and an empty
	 * array clears the selection. The index is not range-checked here. The renderer is asked to
	 * reveal the row only when the selection actually changes.
	 */
	public void select(int[] indices) {
		if (trace) {
			System.out.println("TransTable.select() int[]");
		}
		int lastSelectedIndex = context.selectedIndex;
		if (indices.length > 1) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		if (indices.length == 1) {
			context.selectedIndex = indices[0];
		} else {
			context.selectedIndex = -1;
		}

		if (context.selectedIndex != lastSelectedIndex) {
			showSelection();
		}

		scheduleRedraw(false);
	}

	public void setItemCount(int count) {
		if (trace) {
			System.out.println("TransTable.setcontext.itemCount() " + count);
		}
		checkWidget();
		count = Math.max(0, count);
		if (count == context.itemCount) {
			return;
		}
		setRedraw(false);
		if (count < context.itemCount) {
			int[] indices = new int[context.itemCount - count];
			for (int i = count; i < context.itemCount; i++) {
				indices[i - count] = i + 1;
			}
		}
		// Rounds capacity up to a multiple of four, at least 4. Example: count 5 gives 8 slots and
		// count 0 gives 4. Items beyond the new count are dropped.
		TransTableItem[] newItems = new TransTableItem[Math.max(4, (count + 3) / 4 * 4)];
		System.arraycopy(context.items, 0, newItems, 0, Math.min(count, context.itemCount));
		context.items = newItems;
		// Non-virtual tables get a real item for every new slot; virtual tables leave them null
		// for getItem to fill.
		if ((style & SWT.VIRTUAL) == 0) {
			for (int i = context.itemCount; i < count; i++) {
				context.items[i] = new TransTableItem(this, SWT.NONE, i, false);
			}
		}
		context.itemCount = count;
		setRedraw(true);
		scheduleRedraw(true);
	}

	public void setItemHeight(Image image) {
		if (trace) {
			System.out.println("TransTable.setItemHeight() " + image);
		}
		imageBounds = image.getBounds();
		scheduleRedraw(true);
	}

	/**
	 * An empty array is ignored here, so it does not clear the selection the way select(new
	 * int[0]) does.
	 */
	public void setSelection(int[] indices) {
		if (trace) {
			System.out.println("TransTable.setSelection() int[]");
		}

		if (indices.length > 0) select(indices);
	}

	public void setSelection(TransTableItem[] items) {
		if (trace) {
			System.out.println("TransTable.setSelection() TransTableItem[]");
		}

		// Only the first item is used; an item that is not in the table gives -1, which clears the
		// selection.
		if (items.length > 0) select(new int[] { indexOf(items[0]) });
	}

	/**
	 * Resets count, selection and hover, and replaces the item array with a fresh one of four
	 * slots, so no old item references are kept.
	 */
	void setTableEmpty() {
		context.itemCount = 0;
		context.selectedIndex = -1;
		context.hoveringIndex = -1;
		context.items = new TransTableItem[4];
		if (imageBounds != null) {
			imageBounds = null;
		}
		scheduleRedraw(true);
	}

	public void showColumn(TransTableColumn column) {
		if (trace) {
			System.out.println("TransTable.showColumn() " + column);
		}
	}

	public void showItem(TransTableItem item) {
		if (trace) {
			System.out.println("TransTable.showItem() " + item.getText());
		}
		if (getRenderer() != null) {
			getRenderer().revealItem(indexOf(item));
		}
	}

	public void showSelection() {
		if (trace) {
			System.out.println("TransTable.showSelection()");
		}
		if (getRenderer() != null && context.selectedIndex != -1) {
			getRenderer().revealItem(context.selectedIndex);
		}
	}

	/**
	 * Shell sort into descending order: a pair is swapped whenever the left value is not greater
	 * than the right. Example: [1,3,2] with gap 1 becomes [3,1,2], then [3,2,1].
	 */
	void sortShell(int[] items) {
		int length = items.length;
		int gap = length / 2;
		while (gap > 0) {
			for (int i = gap; i < length; i++) {
				for (int j = i - gap; j >= 0; j -= gap) {
					if (items[j] <= items[j + gap]) {
						int swap = items[j];
						items[j] = items[j + gap];
						items[j + gap] = swap;
					}
				}
			}
			gap = gap / 2;
		}
	}

	/**
	 * Unhooks the old renderer before hooking the new one, so each renderer is hooked to the table
	 * only while it is current.
	 */
	public void setRenderer(ITransTableRenderer renderer) {
		if (this.renderer != renderer) {
			if (this.renderer != null) {
				this.renderer.unhookFrom(this);
			}
			this.renderer = renderer;
			renderer.hookTo(this);
		}
	}

	public ITransTableRenderer getRenderer() {
		return renderer;
	}

	@Override
	public void setRedraw(boolean redraw) {
		if (redraw) {
			this.needsLayout = true;
		}
		super.setRedraw(redraw);
	}

	@Override
	public void layout(boolean changed, boolean all) {
		if (renderer != null) {
			renderer.layout(context);
		}
		needsLayout = false;
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}

		selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	/**
	 * Each listener runs inside SafeRunnable, so an exception thrown by one listener does not stop
	 * the others from being called.
	 */
	protected void fireSelectionChanged(final SelectionEvent event) {
		Object[] listeners = selectionListeners.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			final SelectionListener listener = (SelectionListener) listeners[i];
			SafeRunnable.run(new SafeRunnable() {
				public void run() {
					listener.widgetSelected(event);
				}
			});
		}
	}

	public void addOpenListener(ITransTableOpenListener listener) {
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}

		openListeners.add(listener);
	}

	public void removeOpenListener(ITransTableOpenListener listener) {
		openListeners.remove(listener);
	}

	protected void fireOpen(final TransTableItem item) {
		Object[] listeners = openListeners.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			final ITransTableOpenListener listener = (ITransTableOpenListener) listeners[i];
			SafeRunnable.run(new SafeRunnable() {
				public void run() {
					listener.open(item);
				}
			});
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Redraws at once because the border alpha in doOnPaint depends on isEnabled.
		super.setEnabled(enabled);
		redraw();
	}

	/**
	 * Merges bursts of changes into one asyncExec redraw; doLayout only raises needsLayout, which
	 * is read at the next paint. The queued runnable checks isDisposed because the widget may be
	 * gone by the time it runs.
	 */
	protected void scheduleRedraw(boolean doLayout) {
		if (doLayout) {
			needsLayout = true;
		}
		if (!redrawScheduled) {
			redrawScheduled = true;
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!isDisposed()) {
						redraw();
					}
				}
			});
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// A renderer may return null to fall back to the default Composite size.
		Point size = renderer != null ? renderer.computeSize(context, wHint, hHint) : null;
		if (size == null) {
			size = super.computeSize(wHint, hHint, changed);
		}
		return size;
	}

	public class ClickListener implements MouseMoveListener, MouseTrackListener, MouseListener {

		/**
		 * True from a mouseDown on a row until mouseUp; while set, mouseMove and mouseExit leave
		 * the hovered row alone so mouseUp can check it.
		 */
		protected boolean clicking = false;

		/**
		 * Acts only when the double-clicked row is the selected one. In check tables a
		 * double-click beyond the 16-pixel check area toggles the check; inside that area it
		 * returns, since mouseDown already toggled. Other tables fire open for enabled, selectable
		 * rows.
		 */
		public void mouseDoubleClick(MouseEvent e) {
			checkHoverLocation(relativize(e));
			if (context.hoveringIndex < getItemCount() && context.hoveringIndex == context.selectedIndex && context.selectedIndex != -1) {
				TransTableItem clickedItem = context.items[context.selectedIndex];
				if (context.checked) {

					if (relativize(e).x <= clickedItem.getBounds().x + 16) {
						return;
					}

					clickedItem.checked = !clickedItem.checked;
					redraw();

					Event event = new Event();
					event.item = clickedItem;
					event.display = getDisplay();
					event.widget = TransTable.this;
					SelectionEvent selectionEvent = new SelectionEvent(event);
					selectionEvent.detail = SWT.CHECK;
					fireSelectionChanged(selectionEvent);
				} else {
					if (clickedItem.enabled && clickedItem.selectable) {
						fireOpen(clickedItem);
					}
				}
			}
		}

		/**
		 * Adds the context's item shifts so the mouse point can be compared with item bounds.
		 */
		private Point relativize(MouseEvent e) {
			return new Point(e.x + context.horizontalItemShift, e.y + context.verticalItemShift);
		}

		/**
		 * In check tables, a press within 16 pixels of the row's left edge toggles the check and
		 * fires a CHECK selection event at once. Elsewhere on the row the press only starts a
		 * click, which mouseUp completes.
		 */
		public void mouseDown(MouseEvent e) {
			checkHoverLocation(relativize(e));
			if (context.hoveringIndex < getItemCount() && context.hoveringIndex != -1) {
				if (context.checked) {
					TransTableItem clickedItem = context.items[context.hoveringIndex];

					if (relativize(e).x > clickedItem.getBounds().x + 16) {
						clicking = true;
						return;
					}

					clickedItem.checked = !clickedItem.checked;
					redraw();

					Event event = new Event();
					event.item = clickedItem;
					event.display = getDisplay();
					event.widget = TransTable.this;
					SelectionEvent selectionEvent = new SelectionEvent(event);
					selectionEvent.detail = SWT.CHECK;
					fireSelectionChanged(selectionEvent);
				}
				clicking = true;
			} else {
				clicking = false;
				context.hoveringIndex = -1;
			}
		}

		/**
		 * Selects the row only if the button is released inside the same row that was pressed.
		 * Re-clicking the selected row sets detail to 1024, and the event carries the mouse
		 * modifier state.
		 */
		public void mouseUp(MouseEvent e) {
			Point rel = relativize(e);
			if (context.hoveringIndex < getItemCount() && clicking) {
				TransTableItem clickedItem = context.items[context.hoveringIndex];
				if (clickedItem.getBounds().contains(rel.x, rel.y)) {
					TransTable.this.setCursor(null);
					updateToolTipText(null);
					boolean selected = context.selectedIndex == context.hoveringIndex;
					context.selectedIndex = context.hoveringIndex;
					redraw();

					Event event = new Event();
					event.item = clickedItem;
					event.display = getDisplay();
					event.widget = TransTable.this;
					event.stateMask = e.stateMask;
					SelectionEvent selectionEvent = new SelectionEvent(event);
					if (selected) {
						selectionEvent.detail = 1024;
					}
					fireSelectionChanged(selectionEvent);
				}
				clicking = false;
				return;
			}
			clicking = false;
		}

		public void mouseEnter(MouseEvent e) {
		}

		/**
		 * The cursor is always reset, but hover is kept during a press so mouseUp can still use
		 * the pressed row.
		 */
		public void mouseExit(MouseEvent e) {
			TransTable.this.setCursor(null);
			if (!clicking) {
				if (context.hoveringIndex != -1) {
					context.hoveringIndex = -1;
					updateToolTipText(null);
					redraw();
				}
			}
		}

		public void mouseHover(MouseEvent e) {
		}

		public void mouseMove(MouseEvent e) {
			Point rel = relativize(e);
			if (!clicking) {
				checkHoverLocation(rel);
			}
		}

		/**
		 * Picks the first enabled row, or disabled row with allowDisabledSelect, that contains the
		 * point. A non-null cell tooltip under the pointer replaces the row tooltip, and a later
		 * matching column wins over an earlier one. It redraws only when the hovered index
		 * changes.
		 */
		protected void checkHoverLocation(Point rel) {
			int oldIndex = context.hoveringIndex;
			context.hoveringIndex = -1;

			boolean found = false;
			for (int i = 0; i < context.itemCount; ++i) {
				TransTableItem item = context.items[i];
				if ((item.enabled || item.allowDisabledSelect) && item.containsInHover(rel)) {
					context.hoveringIndex = i;
					String tt = item.tooltip;
					if (item.tooltips != null) {
						for (int c = 0; c < context.columnCount; c++) {
							Rectangle hb = item.bounds[c];
							if (hb != null && hb.contains(rel)) {
								String cellTooltip = item.tooltips[c];
								if (cellTooltip != null) {
									tt = cellTooltip;
								}
							}
						}
					}
					updateToolTipText(tt);
					found = true;
					break;
				}
			}
			if (!found) {
				updateToolTipText(null);
			}

			if (oldIndex != context.hoveringIndex) {
				redraw();
			}
		}
	}

	public class FocusListener implements Listener {

		/**
		 * Focus changes redraw because the border alpha depends on focus. The check toggle on key
		 * code 32 acts on the hovered row, not the selected one.
		 */
		public void handleEvent(Event e) {
			switch (e.type) {
			case SWT.FocusIn:
			case SWT.FocusOut:
				redraw();
				break;
			case SWT.KeyDown:
				if (context.checked && e.keyCode == 32) {
					if (context.hoveringIndex != -1) {
						TransTableItem hoverItem = context.items[context.hoveringIndex];
						hoverItem.checked = !hoverItem.checked;
						redraw();

						Event event = new Event();
						event.item = hoverItem;
						event.display = getDisplay();
						event.widget = TransTable.this;
						SelectionEvent selectionEvent = new SelectionEvent(event);
						selectionEvent.detail = SWT.CHECK;
						fireSelectionChanged(selectionEvent);
					}
				} else if (e.keyCode == SWT.CR) {
					if (context.selectedIndex != -1) {
						TransTableItem selItem = context.items[context.selectedIndex];
						if (selItem.enabled && selItem.selectable) {
							fireOpen(selItem);
						}
					}
				} else if (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.ARROW_RIGHT) {
					// change selection
					int lastSelectedIndex = context.selectedIndex;
					TransTableItem newItem = null;
					// With no selection yet, any arrow key selects the first enabled, selectable
					// row and leaves the hover index as it is.
					if (context.selectedIndex == -1) {
						for (int i = 0; i < context.itemCount; i++) {
							if (context.items[i].enabled && context.items[i].selectable) {
								context.selectedIndex = i;
								newItem = context.items[i];
								break;
							}
						}
					} else {
						TransTableItem currentItem = context.items[context.selectedIndex];
						// Follows the item's neighbour link in the key's direction, skipping
						// disabled or unselectable items; if the chain ends, newItem is null and
						// the selection stays the same.
						if (e.keyCode == SWT.ARROW_DOWN && currentItem.down != null) {
							newItem = currentItem;
							do {
								newItem = newItem.down;
							} while (newItem != null && (!newItem.enabled || !newItem.selectable));
						} else if (e.keyCode == SWT.ARROW_UP && currentItem.up != null) {
							newItem = currentItem;
							do {
								newItem = newItem.up;
							} while (newItem != null && (!newItem.enabled || !newItem.selectable));
						} else if (e.keyCode == SWT.ARROW_RIGHT && currentItem.right != null) {
							newItem = currentItem;
							do {
								newItem = newItem.right;
							} while (newItem != null && (!newItem.enabled || !newItem.selectable));
						} else if (e.keyCode == SWT.ARROW_LEFT && currentItem.left != null) {
							newItem = currentItem;
							do {
								newItem = newItem.left;
							} while (newItem != null && (!newItem.enabled || !newItem.selectable));
						}

						if (newItem != null) {
							// Hover moves with the keyboard selection, so later check toggles
							// apply to the newly selected row.
							context.selectedIndex = indexOf(newItem);
							context.hoveringIndex = indexOf(newItem);
							if (context.hoveringIndex != -1) {
								updateToolTipText(context.items[context.hoveringIndex].tooltip);
							} else {
								updateToolTipText(null);
							}
						}
					}
					// The event is fired only when the index really changed, and it carries no
					// detail, unlike check and mouse events.
					if (context.selectedIndex != lastSelectedIndex) {
						redraw();

						Event event = new Event();
						event.item = newItem;
						event.display = getDisplay();
						event.widget = TransTable.this;
						fireSelectionChanged(new SelectionEvent(event));
					}
				}
				break;
			}
		}
	}

	private class ResizeListener extends ControlAdapter {
		/**
		 * A resize changes the available area, so a relayout is queued along with the redraw.
		 */
		public void controlResized(ControlEvent e) {
			scheduleRedraw(true);
		}
	}
}
