/*
 * Shows the viewer's input as a grid of tiles drawn directly on a double-buffered canvas, each
 * tile holding an image, word-wrapped text and an optional row of action icons. When the input
 * changes, inputChanged builds one Item per element from the content and label providers.
 * Item.setText wraps the text through calculateLine, and doLayout places the tiles and records
 * each action icon's rectangle in actionLocations. onPaint draws the branding background, an
 * optional contributor's background and then every item, highlighting the hot one. ClickListener
 * reads the item bounds and actionLocations to track the hot tile, show a hand cursor and tooltip
 * over icons, run an action on press and release, and fire an open event on double-click.
 */
package com.privavik.pulse.client.trans.ui;

import com.privavik.pulse.client.common.widgets.ui.internal.Activator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * The content provider must be an IStructuredContentProvider and the label provider an
 * ILabelProvider, optionally also an IActionProvider, since both are cast without checks.
 */
public class TransItemsViewer extends StructuredViewer implements ITransBackgroundContributorAware {

	/**
	 * Holds one element's image, wrapped lines and actions plus the rectangles doLayout assigns;
	 * setText must run before setBounds because the layout reads the text extent.
	 */
	public class Item extends org.eclipse.swt.widgets.Item {

		private Image image;
		private String text;
		private Action[] actions;
		private Rectangle bounds;
		private boolean isHot;
		private Object element;
		private Rectangle imageBounds;
		private Rectangle textBounds;
		private Rectangle actionBounds;
		/**
		 * Wrapped lines produced by setText; textExtent holds the widest measured width in x and
		 * the summed line heights in y.
		 */
		private String[] lines;
		private Point textExtent;

		public Item(Widget parent) {
			super(parent, 0);
		}

		/**
		 * SWT's Item rejects subclasses from outside its package in checkSubclass; the empty
		 * override allows this one.
		 */
		@Override
		protected void checkSubclass() {
		}

		@Override
		public void setImage(Image image) {
			this.image = image;
		}

		@Override
		public Image getImage() {
			return image;
		}

		/**
		 * Store text and computes the layout
		 */
		@Override
		public void setText(String text) {
			this.text = text;
			// A GC created on the canvas measures in the canvas font; it is disposed in finally
			// even if wrapping fails.
			GC gcCheck = new GC(getControl());
			try {
				List<String> lines = new ArrayList<String>();
				Point textExtents = new Point(0, 0);
				// Carriage returns are removed so CRLF and LF text split into the same lines; the
				// text field keeps the unmodified string.
				text = text.replace("\r", "");
				for (String line : text.split("\n")) {
					line = cleanTrailing(line);
					// Each calculateLine call emits one wrapped line and returns the rest, or null
					// when nothing is left, so a long line yields several entries; only the
					// rectangle's width is read.
					while (line != null) {
						line = calculateLine(gcCheck, new Rectangle(0, 0,
								textWidth, imageSize), textExtents, line, lines);
					}
				}
				String[] result = lines.toArray(new String[lines.size()]);
				setLines(result);
				setTextExtent(textExtents);
			} finally {
				gcCheck.dispose();
			}
		}

		private void setTextExtent(Point textExtent) {
			this.textExtent = textExtent;
		}

		private void setLines(String[] lines) {
			this.lines = lines;
		}

		@Override
		public String getText() {
			return text;
		}

		public void setActions(Action[] actions) {
			this.actions = actions;
		}

		public Action[] getActions() {
			return actions;
		}

		public Rectangle getBounds() {
			return bounds;
		}

		public void setBounds(Rectangle bounds) {
			this.bounds = bounds;
			// The image box is always the tile's top-left imageSize square, matching the tile
			// height doLayout uses.
			setImageBounds(new Rectangle(bounds.x, bounds.y, imageSize,
					imageSize));

			// The text and a 24-pixel action row are centred together: a 64-pixel tile with 30
			// pixels of text gives a 54-pixel block, text at y+5 and the action row at y+35.
			if (hasActions()) {
				int actionsHeight = 24;
				int whole = getTextExtent().y + actionsHeight;
				Rectangle textBounds = new Rectangle(bounds.x + imageSize
						+ padding,
						bounds.y + (bounds.height - whole) / 2, textWidth,
						getTextExtent().y);
				setTextBounds(textBounds);
				setActionBounds(new Rectangle(textBounds.x, textBounds.y
						+ getTextExtent().y, textBounds.width, actionsHeight));
			} else {
				setTextBounds(new Rectangle(bounds.x + imageSize + padding,
						bounds.y + (bounds.height - getTextExtent().y) / 2,
						textWidth, getTextExtent().y));
			}
		}

		private void setActionBounds(Rectangle actionBounds) {
			this.actionBounds = actionBounds;
		}

		private void setTextBounds(Rectangle textBounds) {
			this.textBounds = textBounds;
		}

		private boolean hasActions() {
			if (actions != null && actions.length > 0)
				return true;
			return false;
		}

		private void setImageBounds(Rectangle imageBounds) {
			this.imageBounds = imageBounds;
		}

		public boolean isHot() {
			return isHot;
		}

		public void setHot(boolean isHot) {
			this.isHot = isHot;
		}

		public Object getElement() {
			return element;
		}

		public void setElement(Object element) {
			this.element = element;
		}

		public Rectangle getImageBounds() {
			return imageBounds;
		}

		public Rectangle getTextBounds() {
			return textBounds;
		}

		public String[] getLines() {
			return lines;
		}

		public Point getTextExtent() {
			return textExtent;
		}

		public Rectangle getActionBounds() {
			return actionBounds;
		}
	}

	/**
	 * Items keyed by element and ordered by the wrapped viewer comparator, which is also the paint
	 * and layout order; null until the first input is set.
	 */
	private SortedMap<Object, Item> items;

	/**
	 * Rebuilt by each doLayout: maps each action icon's canvas rectangle to {element, action} for
	 * hit-testing in ClickListener.
	 */
	protected Map<Rectangle, Object[]> actionLocations = new HashMap<Rectangle, Object[]>();

	protected ITransBrandingProvider branding;

	private Color black;

	private Color blue;

	protected Cursor hoverCursor;

	/**
	 * Tile geometry: imageSize is the image box and the tile height, textWidth the wrap width,
	 * padding the gap between tiles and between image and text.
	 */
	private int imageSize = 64;

	private int textWidth = 128;

	private int padding = 8;

	private TransCanvas canvas;

	private ITransBackgroundContributor backgroundContributor;

	public TransItemsViewer(String title, ITransBrandingProvider branding,
			Composite parent) {
		canvas = new TransCanvas(title, parent, SWT.DOUBLE_BUFFERED);
		canvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				onPaint(e);
			}
		});
		this.branding = branding;
		// These colours and the cursor are created here and released in dispose.
		black = new Color(parent.getDisplay(), 0, 0, 0);
		blue = new Color(parent.getDisplay(), 0, 0, 128);
		hoverCursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);

		// One listener instance receives move, track and button events so hot-item, hover and
		// click state live in its fields.
		ClickListener clickListener = new ClickListener();
		canvas.addMouseMoveListener(clickListener);
		canvas.addMouseTrackListener(clickListener);
		canvas.addMouseListener(clickListener);

		// Moves and resizes both rerun doLayout, which rebuilds the tile bounds and the action hit
		// rectangles.
		canvas.addControlListener(new ControlListener() {

			public void controlResized(ControlEvent e) {
				doLayout();
			}

			public void controlMoved(ControlEvent e) {
				doLayout();
			}
		});
	}

	/**
	 * Linear search in display order; returns the first tile whose bounds contain the point, or
	 * null over gaps or before any input.
	 */
	protected Item getItemAt(int x, int y) {
		if (items == null)
			return null;
		for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
			Item item = (Item) iterator.next();
			if (item.getBounds().contains(x, y))
				return item;
		}
		return null;
	}

	/**
	 * hotItem is the tile under the pointer, hovering the actionLocations entry under it, and
	 * clicking marks a press that began on an action icon.
	 */
	public class ClickListener implements MouseMoveListener,
			MouseTrackListener, MouseListener {

		protected Map.Entry<Rectangle, Object[]> hovering = null;

		protected boolean clicking = false;

		private Item hotItem;

		/**
		 * Opens the hot item's element, the tile mouseMove last found under the pointer, not a
		 * tile looked up from this event's position.
		 */
		public void mouseDoubleClick(MouseEvent e) {
			if (hotItem != null) {
				Object element = hotItem.getElement();
				StructuredSelection selection = new StructuredSelection(element);
				fireOpen(new OpenEvent(TransItemsViewer.this, selection));
			}
		}

		/**
		 * Re-scans the action rectangles at the press point, so a press outside every icon never
		 * arms a click.
		 */
		public void mouseDown(MouseEvent e) {
			checkHoverLocation(e);
			if (hovering != null) {
				clicking = true;
			}
		}

		/**
		 * The action runs only if the release lands inside the rectangle the press started in;
		 * releasing elsewhere just disarms.
		 */
		public void mouseUp(MouseEvent e) {
			if (clicking) {
				if (hovering.getKey().contains(e.x, e.y)) {
					canvas.setCursor(null);
					canvas.setToolTipText(null);
					Object[] data = hovering.getValue();
					Action action = (Action) data[1];
					// Location-aware actions get the icon's centre in display coordinates plus the
					// element, e.g. a 16x16 icon at (40,100) gives canvas point (48,108) before
					// conversion.
					if (action instanceof ILocationAwareAction) {
						Rectangle bounds = hovering.getKey();
						Point point = canvas.toDisplay(bounds.x
								+ bounds.width / 2, bounds.y + bounds.height
								/ 2);
						((ILocationAwareAction) action).locationBeforeRun(
								point, data[0]);
					}
					action.run();
				}
				clicking = false;
			}
		}

		public void mouseEnter(MouseEvent e) {
		}

		/**
		 * Leaving the canvas drops the hot highlight and repaints only when there was one.
		 */
		public void mouseExit(MouseEvent e) {
			canvas.setCursor(null);
			if (hotItem != null) {
				hotItem.setHot(false);
				hotItem = null;
				canvas.redraw();
			}
		}

		public void mouseHover(MouseEvent e) {
		}

		/**
		 * While a press is armed, neither the hot item nor the hovered entry changes; cursor and
		 * tooltip show only while the pointer stays over the pressed icon.
		 */
		public void mouseMove(MouseEvent e) {
			if (clicking) {
				if (hovering != null && hovering.getKey().contains(e.x, e.y)) {
					updateHoveringData();
				} else {
					canvas.setCursor(null);
					canvas.setToolTipText(null);
				}
			} else {
				Item item = getItemAt(e.x, e.y);
				// Repaints only when the tile under the pointer changes, so motion inside one tile
				// causes no redraw.
				if (item != hotItem) {
					if (item != null) {
						item.setHot(true);
					}
					if (hotItem != null) {
						hotItem.setHot(false);
					}
					hotItem = item;
					canvas.redraw();
				}

				checkHoverLocation(e);
				if (hovering != null) {
					updateHoveringData();
				} else {
					canvas.setCursor(null);
					canvas.setToolTipText(null);
				}
			}
		}

		/**
		 * The action text is a MessageFormat pattern with the element's label as {0}: "Open {0}"
		 * and label "Report" give "Open Report", and single quotes follow MessageFormat quoting.
		 * Cursor and tooltip are set only when they differ.
		 */
		protected void updateHoveringData() {
			if (canvas.getCursor() != hoverCursor) {
				canvas.setCursor(hoverCursor);
			}
			Object[] data = hovering.getValue();
			String toolTip = MessageFormat.format(
					((Action) data[1]).getText(),
					getInternalLabelProvider().getText(data[0]));
			if (canvas.getToolTipText() == null
					|| !canvas.getToolTipText().equals(toolTip)) {
				canvas.setToolTipText(toolTip);
			}
		}

		/**
		 * Clears hovering first, then keeps the first entry whose rectangle contains the point;
		 * HashMap order decides between overlapping rectangles.
		 */
		protected void checkHoverLocation(MouseEvent e) {
			Point p = new Point(e.x, e.y);
			hovering = null;
			for (Iterator it = actionLocations.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<Rectangle, Object[]> entry = (Map.Entry<Rectangle, Object[]>) it
						.next();
				if (entry.getKey().contains(p)) {
					hovering = entry;
					break;
				}
			}
		}
	}

	/**
	 * Layers are painted in order: branding background, then the contributor, then tiles; text is
	 * drawn transparent so the background shows through.
	 */
	protected void onPaint(PaintEvent e) {
		e.gc.setAdvanced(true);
		e.gc.setFont(canvas.getFont());
		e.gc.setAntialias(SWT.ON);
		e.gc.setTextAntialias(SWT.ON);
		// drawTransparentBackground may shrink r to the image size, and the contributor receives
		// that shrunk rectangle.
		Rectangle r = canvas.getBounds();
		drawTransparentBackground(r, e.gc);

		if (backgroundContributor != null) {
			backgroundContributor.drawBackground(e.gc, r);
		}

		if (items == null || items.isEmpty())
			return;

		e.gc.setForeground(black);
		e.gc.setBackground(blue);
		for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
			Item item = (Item) iterator.next();
			// The hot tile gets a faint blue rounded panel at alpha 24 of 255, grown by padding/2
			// on every side; alpha returns to opaque before each tile's content.
			if (item.isHot()) {
				e.gc.setAlpha(24);
				Rectangle bounds = item.getBounds();
				e.gc.fillRoundRectangle(bounds.x - padding / 2, bounds.y
						- padding / 2, bounds.width + padding, bounds.height
						+ padding, 10, 10);
			}
			e.gc.setAlpha(255);

			Image image = item.getImage();
			if (image != null) {
				Rectangle bounds = item.getImageBounds();
				e.gc.drawImage(image, bounds.x, bounds.y);
			}

			String[] lines = item.getLines();
			if (lines != null && lines.length > 0) {
				Rectangle bounds = item.getTextBounds();
				int y = bounds.y;
				// Each line advances by its own measured height, so blank lines take full font
				// height here though setText counted them at two thirds.
				for (String line : lines) {
					e.gc.drawString(line, bounds.x, y, true);
					y += e.gc.textExtent(line).y;
				}
			}

			Action[] actions = item.getActions();
			if (actions != null && actions.length > 0) {
				Rectangle bounds = item.getActionBounds();
				int x = bounds.x;
				// Icons step by their width plus 6 pixels, the same step doLayout uses for hit
				// rectangles, so the two must change together.
				for (Action action : actions) {
					Image icon = Activator.getImage(action.getImageDescriptor());
					Rectangle box = icon.getBounds();
					e.gc.drawImage(icon, x, bounds.y);
					x += box.width + 6;
				}
			}

		}
	}

	/**
	 * Takes the longest prefix that fits clientArea.width, first stepping back through spaces; if
	 * no space gives a fit it restarts from full length and cuts one character at a time,
	 * accepting two characters even if too wide. E.g. "alpha beta gamma" where only "alpha beta"
	 * fits yields "alpha beta" and returns "gamma".
	 */
	protected String calculateLine(GC checkGC, Rectangle clientArea,
			Point extent, String line, List<String> result) {

		final int WHITESPACE = 32;
		boolean breakOnWhitespace = true;

		int p = line.length();
		Point size = null;
		while (p > 2
				&& clientArea.width < (size = checkGC.textExtent(line.substring(
						0, p), SWT.DRAW_TRANSPARENT)).x) {
			if (breakOnWhitespace) {
				p = line.lastIndexOf(WHITESPACE, p - 1);
				if (p == -1) { /* didn't find a place to break */
					breakOnWhitespace = false;
					p = line.length();
				}
			} else {
				p--;
			}
		}

		// size stays null when the loop never measured, that is for lines of at most two
		// characters, so the whole line is measured here.
		if (size == null) {
			size = checkGC.textExtent(line);
		}

		String output = null;
		if (line.trim().length() == 0) { // if the line is just a space then
			// display a very short height
			extent.y += (2 * size.y) / 3;
		} else {
			extent.y += size.y;
		}
		extent.x = Math.max(extent.x, size.x);
		output = line.substring(0, p);
		result.add(output);

		String remaining = null;
		// The rest is trimmed, so spaces at a break point never start the next line; a rest of
		// only spaces ends the line.
		if (line.length() != p) {
			remaining = line.substring(p).trim();
			if (remaining.length() > 0) {
				line = remaining;
			} else {
				line = null;
			}
		} else {
			line = null;
		}

		return line;
	}

	/**
	 * Copies the part of the branding image behind the canvas, offset from the shell's client
	 * origin. E.g. offset (100,50), an 800x600 image and a 750-pixel canvas width draw a 700-pixel
	 * strip.
	 */
	protected void drawTransparentBackground(Rectangle r, GC gc) {
		Point shellLocation = canvas.getShell().toDisplay(0, 0);
		Point canvasLocation = canvas.toDisplay(0, 0);
		Point relativePosition = new Point(canvasLocation.x - shellLocation.x,
				canvasLocation.y - shellLocation.y);
		Image background = branding.getBackgroundImage();
		Rectangle backgroundBounds = background.getBounds();
		r.width = Math.min(r.width, backgroundBounds.width - relativePosition.x);
		r.height = Math.min(r.height, backgroundBounds.height
				- relativePosition.y);
		try {
			gc.drawImage(background, relativePosition.x, relativePosition.y, r.width, r.height,
					0, 0, r.width, r.height);
		} catch (IllegalArgumentException ex) {
			// source region lies outside the background image: skip drawing
		}
	}

	/**
	 * Strips trailing tabs and spaces in any mix, e.g. "a b \t " becomes "a b"; an empty string
	 * returns unchanged.
	 */
	protected String cleanTrailing(String line) {
		while (line.length() > 0 && line.endsWith("\t") || line.endsWith(" ")) {
			line = line.substring(0, line.length() - 1);
		}
		return line;
	}

	/**
	 * Releases the canvas plus the two colours and the cursor created in the constructor.
	 */
	public void dispose() {
		canvas.dispose();
		black.dispose();
		blue.dispose();
		hoverCursor.dispose();
		// TODO dispose images and resources
	}

	/**
	 * Takes effect on the next paint; no redraw is requested here.
	 */
	public void setBackgroundContributor(
			ITransBackgroundContributor backgroundContributor) {
		this.backgroundContributor = backgroundContributor;
	}

	/**
	 * Rebuilds every item from scratch in a new map, with redraw suspended so a partly built grid
	 * is never painted.
	 */
	protected void inputChanged(Object input, Object oldInput) {
		canvas.setRedraw(false);
		try {
			// The TreeMap uses the comparator for key identity, so elements it ranks equal share
			// one entry and the later Item replaces the earlier.
			items = new TreeMap<Object, Item>(wrapViewerComparator());
			Object[] elements = getStructuredContentProvider().getElements(
					input);
			if (elements == null)
				return;
			if (getComparator() != null)
				getComparator().sort(this, elements);
			for (Object element : elements) {
				Item item = new Item(canvas);
				items.put(element, item);
				// doUpdateItem must precede doLayout, since setBounds reads the text extent that
				// setText computes.
				doUpdateItem(item, element, false);
				mapElement(element, item);
			}
			doLayout();
		} finally {
			canvas.setRedraw(true);
		}
		canvas.redraw();
	}

	/**
	 * Columns start at how many 200-pixel tiles (64+8+128) fit and drop while tiles plus 8-pixel
	 * gaps overflow; if rows then overflow the height, columns are added back even past the width.
	 * E.g. width 610 gives 3 columns of 616 pixels, so 2 columns of 408.
	 */
	private void doLayout() {
		actionLocations.clear();
		if (items == null || items.isEmpty())
			return;
		
		int scaledTextWidth = imageSize + padding + textWidth;
		Rectangle clientArea = canvas.getClientArea();
		// A zero width means the canvas is not sized yet; the resize listener reruns layout once
		// it is.
		if (clientArea.width == 0) return;
		
		int hCount = clientArea.width / scaledTextWidth;
		if (hCount < 1)
			hCount = 1;

		int hSpace = hCount * scaledTextWidth + (hCount - 1) * padding;
		while (hSpace > clientArea.width && hCount != 1) {
			hCount--;
			hSpace = hCount * scaledTextWidth + (hCount - 1) * padding;
		}

		List itemList = new ArrayList(items.values());
		// Rows round up, e.g. 7 items in 3 columns gives 3 rows. The return below stops once the
		// last item is placed.
		int vCount = (int) Math.ceil(itemList.size() / (double) hCount);
		int vSpace = vCount * imageSize + (vCount - 1) * padding;
		while (vSpace > clientArea.height && vCount != 1) {
			hCount++;
			vCount = (int) Math.ceil(itemList.size() / (double) hCount);
			vSpace = vCount * imageSize + (vCount - 1) * padding;
			hSpace = hCount * scaledTextWidth + (hCount - 1) * padding;
		}

		// The grid is centred on each axis where it fits and starts at the client origin where it
		// overflows.
		int x = hSpace > clientArea.width ? clientArea.x : clientArea.x
				+ (clientArea.width - hSpace) / 2;
		int y = vSpace > clientArea.height ? clientArea.y : clientArea.y
				+ (clientArea.height - vSpace) / 2;
		int index = 0;
		for (int v = 0; v < vCount; v++) {
			int xi = x;
			for (int h = 0; h < hCount; h++) {
				Item item = (Item) itemList.get(index++);
				item.setBounds(new Rectangle(xi, y, scaledTextWidth, imageSize));
				if (item.hasActions()) {
					Action[] actions = item.getActions();
					Rectangle actionBounds = item.getActionBounds();
					int ax = actionBounds.x;
					for (Action action : actions) {
						Image icon = Activator.getImage(action
								.getImageDescriptor());
						// Hit rectangles use the icon's image data size while onPaint steps by its
						// bounds width.
						int width = icon.getImageData().width;
						int height = icon.getImageData().height;
						actionLocations.put(new Rectangle(ax,
								actionBounds.y, width, height), new Object[] {
								item.getElement(), action });
						ax = ax + width + 6;
					}
				}
				if (index < itemList.size()) {
					xi = xi + padding + scaledTextWidth;
				} else
					return;
			}
			y = y + padding + imageSize;
		}
	}

	private IStructuredContentProvider getStructuredContentProvider() {
		return (IStructuredContentProvider) getContentProvider();
	}

	/**
	 * The comparator is fetched on every compare, falling back to a default ViewerComparator,
	 * which orders by label text.
	 */
	private Comparator<Object> wrapViewerComparator() {
		return new Comparator<Object>() {

			public int compare(Object o1, Object o2) {
				ViewerComparator comparator = getComparator();
				if (comparator == null)
					comparator = new ViewerComparator();
				return comparator.compare(TransItemsViewer.this, o1, o2);
			}

		};
	}

	/**
	 * Returns an item only when the element is the input itself and that input is also a key in
	 * the map.
	 */
	protected Widget doFindInputItem(Object element) {
		if (element == null)
			return null;
		if (element == getInput() || element.equals(getInput()))
			return items.get(element);

		return null;
	}

	/**
	 * Lookup goes through the TreeMap comparator, so an element matches any key it ranks equal to.
	 */
	protected Widget doFindItem(Object element) {
		return items.get(element);
	}

	/**
	 * Actions are replaced only when the label provider is an IActionProvider, otherwise the item
	 * keeps any it had; tile rectangles are recomputed only by doLayout.
	 */
	protected void doUpdateItem(Widget widget, Object element, boolean fullMap) {
		ILabelProvider labelProvider = getInternalLabelProvider();

		Item item = (Item) widget;
		item.setImage(labelProvider.getImage(element));
		item.setText(labelProvider.getText(element));
		if (getLabelProvider() instanceof IActionProvider) {
			item
					.setActions(((IActionProvider) getLabelProvider())
							.getActions(element));
		}
		item.setElement(element);
	}

	@Override
	protected List getSelectionFromWidget() {
		/* TODO implement proper selection mechanism */
		return new ArrayList(0);
	}

	/**
	 * Refreshing the input updates every item, any other element only its own; neither path reruns
	 * doLayout or redraws.
	 */
	@Override
	protected void internalRefresh(Object element) {
		if (items == null)
			return;
		if (element == getInput()) {
			for (Map.Entry<Object, Item> entry : items.entrySet())
				doUpdateItem(entry.getValue(), entry.getKey(), false);
			return;
		}
		doUpdateItem(items.get(element), element, false);
	}

	@Override
	public void reveal(Object element) {
		// TODO implement
	}

	@Override
	protected void setSelectionToWidget(List list, boolean reveal) {
		// TODO implement
	}

	@Override
	public Control getControl() {
		return canvas;
	}

	private ILabelProvider getInternalLabelProvider() {
		return (ILabelProvider) getLabelProvider();
	}

}
