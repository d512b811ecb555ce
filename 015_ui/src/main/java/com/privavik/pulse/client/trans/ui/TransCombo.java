/*
 * Implements a custom-painted drop-down selector: the canvas draws a rounded box with a chevron
 * button and the selected item's text, and a mouse press toggles a borderless popup window that
 * hosts a TransComboList. The combo, the popup and the list share one TransComboContext holding
 * the item array, count, selected and hovered indices. When the list reports a selection, the
 * combo closes the popup, repaints and forwards the event to its own listeners. Focus and key
 * events close the popup when the pointer has moved off the combo.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class TransCombo extends TransPaintedCanvas implements SelectionListener {
	
	/**
	 * Tracks whether the popup is shown; the click, focus and selection handlers read and flip it
	 * together with opening or closing the popup.
	 */
	boolean isWindowOpen = false;
	/**
	 * Cleared for good the first time the GC refuses advanced graphics, so later paints and
	 * measurements skip the attempt.
	 */
	boolean useAdvanced = true;
	TransComboContext context;
	
	private ListenerList selectionListeners = new ListenerList();
	
	private Color white;
	private Color gray;
	private Color black;
	protected int alignment = SWT.LEFT;
	private int verticalAlignment = SWT.CENTER;
	private boolean dropEffect;
	private int dropIconSize = 14;
	private TransComboWindow popupwindow;
	private Color lightBlue;
	
	/**
	 * Cache for indexOf; neighbouring lookups hit it without a full scan.
	 */
	private int lastIndexOf;
	
	private int padding = 1;
	private int style;

	/**
	 * Registered for FocusIn, FocusOut and KeyDown. It checks the control under the mouse pointer,
	 * not the focus owner, and closes the popup unless the pointer is over this combo or, on
	 * Linux, over a TransComboList.
	 */
	public class FocusListener implements Listener {
		
		public void handleEvent(Event e) {
			if(!isWindowOpen)
				return;
			
			Control focusControl = e.display.getCursorControl();
			if(focusControl == null)
				return;
			
			if(focusControl instanceof TransCombo && focusControl.equals(TransCombo.this))
				return;
			
			// On Linux the popup list can take the pointer while focus events still reach the
			// combo, so the popup is left open there.
			if("linux".equals(Platform.getOS()) && focusControl instanceof TransComboList)
				return;
			
			popupwindow.close();
			
			isWindowOpen = false;
		}
		
	}

	public class ClickListener implements MouseListener {

		@Override
		public void mouseDoubleClick(MouseEvent e) {
		}

		/**
		 * Each press toggles the popup, and the flag flips to match whichever of open or close was
		 * called.
		 */
		@Override
		public void mouseDown(MouseEvent e) {
			
			if(isWindowOpen)
				popupwindow.close();
			else
				popupwindow.open();
			
			isWindowOpen = !isWindowOpen;
			
		}

		@Override
		public void mouseUp(MouseEvent e) {
		}

	}
	
	public TransCombo(String identifier, final ITransBrandingProvider brandingProvider, Composite parent, int style) {
		// SWT.BORDER is stripped because the border is painted by hand, and double buffering
		// avoids flicker. The unmodified style is kept in this.style so getItem can test
		// SWT.VIRTUAL.
		super(identifier, brandingProvider, parent, SWT.DOUBLE_BUFFERED | style & ~SWT.BORDER);
		
		// The context must exist before setComboEmpty, which writes its fields.
		context = new TransComboContext(this);
		this.style = style;
		this.addMouseListener(new ClickListener());
		FocusListener listener = new FocusListener();
		this.addListener(SWT.FocusIn, listener);
		this.addListener(SWT.FocusOut, listener);
		this.addListener(SWT.KeyDown, listener);
		this.setComboEmpty();
		popupwindow = new TransComboWindow(getShell());
		
		
		white = new Color(getDisplay(), 0xff, 0xff, 0xff);
		gray = new Color(getDisplay(), 90, 90, 90);
		black = new Color(getDisplay(), 0x00, 0x00, 0x00);
		lightBlue = new Color(Display.getCurrent(), 180, 180, 255);
		// These colours are created here, so they are released when the widget is disposed.
		this.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				white.dispose();
				gray.dispose();
				black.dispose();
				lightBlue.dispose();
			}
		});
		this.setOverrideForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
	}

	public void addSelectionListener (SelectionListener listener) {
		checkWidget();
		if (listener == null) {
			SWT.error (SWT.ERROR_NULL_ARGUMENT);
		}
		selectionListeners.add(listener);
	}

	public void clearSelection() {
		checkWidget();
	}


	@Override
	public Point computeSize(int arg0, int arg1, boolean arg2) {
		return computeSize(arg0, arg1);
	}

	@Override
	public Point computeSize(int wHint, int hHint) {
		// Only the bounds' width is changed below; calculateLine reads only the width.
		Rectangle clientArea = getBounds();
		
		Point minSize = new Point(0, 0);
		
		GC gc = new GC(this);
		if (useAdvanced)
			try {
				gc.setAdvanced(true);
			} catch (Exception e) {
				useAdvanced = false;
			}
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setFont(this.getFont());
		
		try {
			// With no width hint the width is made effectively unlimited, so calculateLine
			// measures the whole text without shortening it.
			if (wHint > 0)
				clientArea.width = wHint;
			else
				clientArea.width = Integer.MAX_VALUE;
			
			// With no selection the fixed word "Test" is measured, so the control still gets a
			// text-height. Spaces in the selected text are turned into newlines before measuring.
			calculateLine(gc, clientArea, minSize, cleanTrailing(context.selectedIndex == -1 ? "Test" : context.items[context.selectedIndex].getText().replace(" ", "\n")));
		} finally {
			gc.dispose();
		}
		// Adds 6 pixels of vertical padding around the measured text height.
		minSize.y += 6;
		
		if (dropEffect) {
			minSize.x++;
			minSize.y++;
		}
		// Hints only ever enlarge the result; the measured size is the minimum.
		if (wHint > 0)
			minSize.x = Math.max(minSize.x, wHint);
		if (hHint > 0)
			minSize.y = Math.max(minSize.y, hHint);
		
		return minSize;
	}

	public void createItem (TransComboItem item, int index) {
		// index may equal itemCount, which appends.
		if (!(0 <= index && index <= context.itemCount))
			SWT.error (SWT.ERROR_INVALID_RANGE);
		if (context.itemCount == context.items.length) {
			// Capacity grows to one and a half times its size, but to at least 4: 4, 6, 9, 13, and
			// so on.
			TransComboItem [] newItems = new TransComboItem [Math.max (4, context.items.length * 3 / 2)];
			System.arraycopy (context.items, 0, newItems, 0, context.items.length);
			context.items = newItems;
		}
		// Shifts the tail one slot right and increments the count. Example: count 3, index 1 moves
		// items 1..2 to 2..3.
		System.arraycopy (context.items, index, context.items, index + 1, context.itemCount++ - index);
		context.items [index] = item;
	}

	public void deselectAll() {
		checkWidget();
		selectItem(null);
	}

	@Override
	public void dispose() {
		super.dispose();
		
		white.dispose();
		gray.dispose();
		black.dispose();
		lightBlue.dispose();
	}

	@Override
	public Rectangle getClientArea() {
		// Leaves room for the painted frame and drop button. Example: a 100x24 area becomes 78
		// wide (8 + 14 removed), starts 4 down, and is 16 high with a selection or 22 without.
		Rectangle area = super.getClientArea();
		area.y += 4;
		area.width -= 8 + dropIconSize;
		area.height -= context.selectedIndex == -1 ? 2 : 8;
		return area;
	}

	public TransComboItem getItem(int index) {
		if (!(0 <= index && index < context.itemCount)) {
			SWT.error (SWT.ERROR_INVALID_RANGE);
		}
		// For SWT.VIRTUAL an empty slot is filled lazily with a blank item, so callers never get
		// null.
		if ((style & SWT.VIRTUAL) != 0) {
			if (context.items [index] != null) {
				return context.items [index];
			}
			return context.items [index] = new TransComboItem (this, 0, -1, "");
		} else {
			return context.items [index];
		}
	}

	public int getItemCount() {
		return context.itemCount;
	}

	public TransComboItem[] getSelection() {
		if (context.selectedIndex == -1)
			return new TransComboItem[0];
		
		return new TransComboItem[] { getItem(context.selectedIndex) };
	}

	public int getSelectionIndex() {
		checkWidget();
		return context.selectedIndex;
	}

	public int indexOf (TransComboItem item) {
		checkWidget();
		if (item == null) 
			SWT.error (SWT.ERROR_NULL_ARGUMENT);
		// Fast path, which applies only when lastIndexOf has neighbours on both sides: it tries
		// the cached index and the slots just after and just before it.
		if (1 <= lastIndexOf && lastIndexOf < context.itemCount - 1) {
			if (context.items [lastIndexOf] == item) return lastIndexOf;
			if (context.items [lastIndexOf + 1] == item) return ++lastIndexOf;
			if (context.items [lastIndexOf - 1] == item) return --lastIndexOf;
		}
		// Otherwise the scan starts from the end nearer the cached index; either way every item is
		// checked, and -1 means not found.
		if (lastIndexOf < context.itemCount / 2) {
			for (int i=0; i<context.itemCount; i++) {
				if (context.items [i] == item) {
					lastIndexOf = i;
					return i;
				}
			}
			return -1;
		} 
		for (int i=context.itemCount-1; i>=0; --i) {
			if (context.items [i] == item) {
				lastIndexOf = i;
				return i;
			}
		}
		return -1;
	}
	
	public void remove(int index) {		
		checkWidget();
		if (index == -1)
			SWT.error(SWT.ERROR_INVALID_RANGE);
		int count = getItemCount();
		if (!(0 <= index && index < count))
			SWT.error(SWT.ERROR_INVALID_RANGE);
		removeItemAtIndex(index);
	}
	
	public void removeAll() {
		checkWidget();
		setComboEmpty();
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	/**
	 * Unlike remove, an out-of-range index is ignored silently. Re-selecting the current index
	 * does nothing. No selection event is fired.
	 */
	public void select(int index) {
		checkWidget();
		int count = getItemCount();
		if (!(0 <= index && index < count))
			return;
		if (index == getSelectionIndex())
			return;
		this.context.selectedIndex = index;
		showSelection();
	}

	public void setItem(int index, String string) {
		checkWidget ();
		if (string == null) SWT.error (SWT.ERROR_NULL_ARGUMENT);
		int count = getItemCount();
		if (!(0 <= index && index < count)) SWT.error (SWT.ERROR_INVALID_RANGE);
		int selectionIndex = getSelectionIndex();
		updateElementAtIndex(index, string);
		// Re-applies the earlier selection index after the text change; select returns early when
		// the index is unchanged.
		if (selectionIndex != -1)
			select (selectionIndex);
	}

	/**
	 * Appends to the existing items rather than replacing them. All entries are checked for null
	 * first, so a bad array adds nothing.
	 */
	public void setItems(String[] items) {
		if (items == null)
			SWT.error(SWT.ERROR_NULL_ARGUMENT);

		for (int i = 0; i < items.length; i++) {
			if (items[i] == null)
				SWT.error(SWT.ERROR_INVALID_ARGUMENT);
		}
		
		if (items.length == 0)
			return;
		
		for (String item : items) {
			if (context.itemCount == context.items.length) {
				TransComboItem[] newItems = new TransComboItem[Math.max(4, context.items.length * 3 / 2)];
				System.arraycopy (context.items, 0, newItems, 0, context.items.length);
				context.items = newItems;
			}
			context.items[context.itemCount++] = new TransComboItem(this, 0, context.itemCount, item);
		}
	}

	public void setTextAlignment(int textAlignment) {
		this.alignment = textAlignment;
	}
	
	public void setTextVerticalAlignment(int textVerticalAlignment) {
		verticalAlignment = textVerticalAlignment;
	}

	public void setVisibleItems(int visibleItems) {
		context.visibleItems = visibleItems;
	}

	/**
	 * setToolTipText is called only when the value actually changes.
	 */
	public void updateToolTipText(String tooltip) {
		if(tooltip == null) {
			if(getToolTipText() != null) {
				setToolTipText(null);
			}
		} else {
			if(!tooltip.equals(getToolTipText())) {
				setToolTipText(tooltip);
			}
		}
		
	}
	
	///////////////////////////
	// SELECTION DELEGATION LISTENER METHODS
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Called by the popup's TransComboList, which is registered in createContents.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		if(isWindowOpen) {
			popupwindow.close();
			isWindowOpen = false;
		}
		
		redraw();
		fireSelectionChanged(e);
	}
	
	///////////////////////////////////////////
	// Rendering helper methods
	
	protected String calculateLine(GC gc, Rectangle bounds, Point size, String line) {
		int index = line.length();
		Point extent = null;
		boolean found = false;
		// Drops one trailing character at a time while the prefix is wider than the bounds, never
		// going below 2 characters. The measurement in the condition also sets extent, which is
		// then the width of the final prefix.
		while (index > 2 && bounds.width < (extent = gc.textExtent(line.substring(0, index), SWT.DRAW_TRANSPARENT)).x) {
			if (found) {
				index = line.lastIndexOf(' ', index - 1);
				if (index == -1) {
					index = line.length();
					found = false;
				}
			} else {
				--index;
			}
		}
		// extent stays null only when the loop condition stopped at index > 2, that is, for lines
		// of 2 characters or fewer.
		if (extent == null)
			extent = gc.textExtent(line);
		// A blank line adds only two thirds of a text height.
		if (line.trim().length() == 0) {
			size.y += extent.y * 2 / 3;
		} else {
			size.y += extent.y;
		}
		size.x = Math.max (size.x, extent.x);
		// Returns the trimmed text that did not fit, or null when the whole line fit. With an
		// unlimited width, as in computeSize, the result is always null.
		if (line.length() != index) {
			line = line.substring(index).trim();
			if (line.length() > 0)
				return line;
		}
		return null;
	}
	
	protected String cleanTrailing(String line) {
		while (line.length() > 0 && line.endsWith("\t")
				|| line.endsWith(" "))
			line = line.substring(0, line.length() - 1);
		return line;
	}

	protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
		if (useAdvanced)
			try {
				e.gc.setAdvanced(true);
			} catch (Exception e2) {
				useAdvanced = false;
			}
		// The frame is drawn at alpha 100 so it appears faint.
		if (useAdvanced)
			e.gc.setAlpha(100);
		
		Rectangle bounds = super.getClientArea();
		
		e.gc.setForeground(gray);
		
		e.gc.drawRoundRectangle(bounds.x, bounds.y, bounds.width - padding, bounds.height - padding, 7, 7);
		
		e.gc.setAlpha(isEnabled() ? 255 : 100);
		if (isEnabled()) {
			e.gc.setBackground(lightBlue);
			
			// draw drop button background
			e.gc.fillRoundRectangle(bounds.width - padding - dropIconSize, bounds.y, dropIconSize, bounds.height, 7, 7);
			// Squares off the left half of the rounded drop-button fill, so only its right corners
			// stay round.
			e.gc.fillRectangle(bounds.width - padding - dropIconSize, bounds.y, dropIconSize / 2, bounds.height);
		} 
		
		e.gc.setForeground(isEnabled() ? white : gray);
		
		
		// draw drop icon
		Point left = new Point(bounds.width - dropIconSize + padding * 3, bounds.y + bounds.height / 3 + 1);
		Point right = new Point(bounds.width - padding * 5, bounds.y + bounds.height / 3 + 1);
		Point bottom = new Point(left.x + (right.x - left.x) / 2, bounds.y + bounds.height / 2 + padding);
		
		int[] polyLines = { left.x, left.y, bottom.x, bottom.y, right.x, right.y};
		e.gc.drawPolyline(polyLines);
		
		e.gc.setAlpha(isEnabled() ? 255 : 100);
		
		// draw text
		renderText(e, clientArea);
	}

	protected void fireSelectionChanged(final SelectionEvent event) {
		// Each listener runs inside SafeRunnable, so an exception in one is handled by JFace and
		// the remaining listeners still run.
		for(Object _listener: selectionListeners.getListeners()) {
			final SelectionListener listener = (SelectionListener) _listener;
            SafeRunnable.run(new SafeRunnable() {
                public void run() {
                	listener.widgetSelected(event);
                }
            });
		}
	}

	protected void renderText(PaintEvent e, Rectangle clientArea) {
		if (context.selectedIndex == -1)
			return;
		
		e.gc.setFont(getFont());
		e.gc.setForeground(getForeground());
		e.gc.setAntialias(SWT.ON);
		e.gc.setTextAntialias(SWT.ON);
		
		// Shifts the text right by the context's indent, but keeps the full width.
		Rectangle bounds = new Rectangle(clientArea.x + context.textIndent, clientArea.y, clientArea.width, clientArea.height);
		
		// Newlines become spaces so the selection renders on one line.
		String text = cleanTrailing(context.items[context.selectedIndex].getText().replace("\n", " "));
		
		
		renderCroppedLine(e.gc, bounds, text);
	}

	private void removeItemAtIndex(int index) {
		// Shifts later items left and clears the freed last slot. The selection then follows its
		// item: removing the selected item clears it, and removing an earlier item lowers it.
		// Example: selected 3, remove 1 gives selected 2.
		System.arraycopy(context.items, index + 1, context.items, index, context.itemCount - index - 1);
		context.items[--context.itemCount] = null;
		if (context.selectedIndex == index) {
			context.selectedIndex = -1;
		} else if (context.selectedIndex > index) {
			context.selectedIndex--;
		}
	}

	/**
	 * Draws the line, cutting it and appending "..." when it is wider than the bounds.
	 */
	private void renderCroppedLine(GC gc, Rectangle bounds, String line) {
		
		Point p = null;
		boolean cropped = false;
		
		// The ellipsis width is counted only once cropping has started, so a line that fits is
		// never shortened.
		int dotDotDotSize = gc.textExtent("...").x;
		do {
			if (line.length() <= 1)
				break;
			p = gc.textExtent(line, SWT.TRANSPARENT);
			p.x = gc.textExtent(line, SWT.TRANSPARENT).x + (cropped ? dotDotDotSize : 0);
			if (p.x <= bounds.width)
				break;
			cropped = true;
			line = line.substring(0, line.length() - 1);
		} while (true);
		
		if (cropped)
			line = line + "...";
		
		
		// p is still null only when the line started with one character or none, so it is measured
		// directly.
		if (p == null)
			p = gc.textExtent(line);
		
		Rectangle extendedBounds = bounds;
		// Horizontal placement uses the measured width of the possibly cropped text; SWT.LEFT
		// keeps the bounds' own x.
		if (alignment == SWT.CENTER) {
			extendedBounds =new Rectangle(bounds.x + (bounds.width - p.x) / 2, bounds.y, p.x, bounds.height);
		} else if (alignment == SWT.RIGHT) {
			extendedBounds = new Rectangle(bounds.x + bounds.width - p.x, bounds.y, p.x, bounds.height);
		}
		if (verticalAlignment == SWT.CENTER) {
			extendedBounds = new Rectangle(extendedBounds.x, bounds.y + (bounds.height - p.y) / 2, p.x, bounds.height);
		}
		
		gc.drawString(line, extendedBounds.x, extendedBounds.y, true);
	}
	

	private void setComboEmpty() {
		context.selectedIndex = -1;
		context.hoveringIndex = -1;
		context.itemCount = 0;
		// Resets to an empty list with room for 4 items, matching the minimum in the growth rule.
		context.items = new TransComboItem[4];
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Painting depends on isEnabled (button fill, chevron colour, alpha), so a repaint is
		// forced.
		redraw();
	}
	
	/**
	 * Only null is acted on, and it clears the selection.
	 */
	private void selectItem(Object selection) {
		if (selection == null) {
			context.selectedIndex = -1;
		}
	}

	private void showSelection() {
		redraw();		
	}

	private void updateElementAtIndex(int index, String string) {
		context.items[index].setText(string);
	}
	
	///////////////////////////////////////////
	//  Popup Window for the contents of the Combo
	
	public class TransComboWindow extends Window {
	
		private Shell parentShell;
	
		protected TransComboWindow(Shell parent) {
			super(parent);
			
			this.parentShell = parent;
		}

		/**
		 * Builds the popup body: a composite with no margins holding a TransComboList that shares
		 * this combo's context. The combo subscribes to the list's selections.
		 */
		protected Control createContents(Composite parent) {
			TransComposite composite = new TransComposite("contents", branding, parent, SWT.DOUBLE_BUFFERED); //$NON-NLS-1$
			composite.setLayout(createGridLayout());
			
			final GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			setupPopupWidthHint(layoutData);
			composite.setLayoutData(layoutData);
			
			TransComboList comboList = new TransComboList("combolist", branding, composite, SWT.BORDER, context);
			comboList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			context.comboList = comboList;
			comboList.addSelectionListener(TransCombo.this);
			
			return composite;
		}
		
		private void setupPopupWidthHint(GridData layoutData) {
			layoutData.widthHint = calculateWidthHint();
		}

		/**
		 * The popup is at least as wide as the combo minus the drop button, and grows to the
		 * widest item text. Example: a 120-pixel combo with a 150-pixel item gives 150.
		 */
		private int calculateWidthHint() {
			int minSize = getBounds().width - dropIconSize;
			if (context.itemCount == 0) {
				return minSize;
			} 
			GC gc = new GC(getShell());
			int longestLinePxWidth = 0;
			for (int i = 0; i < context.itemCount; i++) {
				Point p = gc.textExtent(context.items[i].getText(), SWT.TRANSPARENT);
				longestLinePxWidth = Math.max(longestLinePxWidth, p.x);
			}
			gc.dispose();
			return Math.max(minSize, longestLinePxWidth);
		}

		private GridLayout createGridLayout() {
			GridLayout layout = new GridLayout(2, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.marginBottom = 0;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginTop = 0;
			layout.horizontalSpacing = 0;
			layout.verticalSpacing = 5;
			
			return layout;
		}

		@Override
		protected void configureShell(Shell newShell) {
			newShell.setBackground(white);
			newShell.setForeground(black);
			
			// INHERIT_FORCE makes children take the white shell background.
			newShell.setBackgroundMode(SWT.INHERIT_FORCE);
			newShell.setFont(parentShell.getFont());
			
			super.configureShell(newShell);
		}
		
	    /**
	     * A tool shell with no trim, so the popup has no title bar or border decorations.
	     */
	    protected int getShellStyle() {
	        return SWT.TOOL | SWT.NO_TRIM;
	    }
	    
	    /**
	     * Runs after JFace has sized the shell, so the popup is placed only once its size is
	     * final.
	     */
	    protected void constrainShellSize() {
	    	super.constrainShellSize();
	    	positionPopup();
	    }

		public void positionPopup() {
			Shell shell = getShell();
			// Anchors the popup 1 pixel inside the combo's top-left corner, in display
			// coordinates.
			Point loc = TransCombo.this.toDisplay(1, 1);
			
			if (context.selectedIndex != -1) {
				// trying to position the window so it looks like there's selected item right above combo control
				GC gc = new GC(shell);
				FontMetrics fontMetrics = gc.getFontMetrics();
				int itemHeight = fontMetrics.getHeight();
				gc.dispose();
				if (context.visibleItems == 0) {
					// Only when no visible-item limit is set, the popup is shifted up one row
					// (font height + 2) per item above the selection, so the selected row lands
					// over the combo. Example: height 15 and index 3 move it up 51 pixels.
					loc.y = loc.y - (itemHeight + 2) * context.selectedIndex;
				}
			}
			shell.setLocation(loc.x, loc.y);
		}
		
		@Override
		public int open() {
			// Starts the list highlighting the current selection.
			context.hoveringIndex = context.selectedIndex;
			return super.open();
		}
	}

	public void add(String string, int index) {
	    checkWidget ();
	    if (string == null) SWT.error (SWT.ERROR_NULL_ARGUMENT);
	    int count = getItemCount ();
	    // index may equal the count, which appends at the end.
	    if (!(0 <= index && index <= count)) SWT.error (SWT.ERROR_INVALID_RANGE);
	    createItem (new TransComboItem (this, 0, index, string), index);
	}
	
}
