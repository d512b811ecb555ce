/*
 * Lays out and paints a TransTable as a single column of one-line rows that start below a 90 px
 * top band holding an optional logo, with a thin hand-drawn scrollbar when the rows overflow.
 * layout must run first: it measures titles and sets the row height, the scroll metrics kept in
 * inherited fields (scrollingExtents is -1 when no scroller is needed), and each item's bounds and
 * up/down links. render then paints the selection and hover markers, titles, scrollbar and logo,
 * subtracting context.verticalItemShift from item y values. revealItem and scrolled turn
 * scrollingLocation into that shift and redraw, and computeSize reports a preferred size.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class NavTreeRowRenderer
  extends AbstractTransTableRenderer {

  /**
   * Gap used only in computeSize's preferred width.
   */
  private int columnSpacing = 4;

  /**
   * Set by layout from the tallest title; every row has this same height.
   */
  private int rowHeight;

  /**
   * Tallest measured title height in px, never below 1.
   */
  private int titleTextHeight;

  /**
   * Extra px added to each row in layout and computeSize; a new value applies from the next
   * layout.
   */
  private int extraRowSpacing = 2;

  /**
   * Left padding before the title text, added after any child indent.
   */
  private int horizontalIndent = 4;

  /**
   * Height of the top band kept free for the logo; rows, the scrollbar track and the reveal area
   * all begin below it.
   */
  private int verticalIndent = 90;

  /**
   * Offset that centers the title in its row, e.g. (20 - 16) / 2 = 2.
   */
  private int textVerticalIndent;

  /**
   * Painted at 0,0 over a near-white block at the end of render; when null, that step is skipped.
   */
  private Image logo;
  
  /**
   * Extra left indent for rows that isIndented selects.
   */
  private int childIdent = 8;
  
  /**
   * Created lazily the first time render needs them, then reused.
   */
  private Color veryLightGray, logoBackground;
  
  /**
   * Item data values whose rows are never indented and whose plain rows keep the GC's current
   * alpha.
   */
  private Set<Object> topLevelOverrides;

  /**
   * Stores the logo, which may be null, and starts with an empty set of top-level overrides.
   */
  public NavTreeRowRenderer( Image logo ) {
    super( 37 );
    this.logo = logo;
    topLevelOverrides = new HashSet<Object>();
  }

  /**
   * Must run before render, revealItem and scrolled, which depend on rowHeight, the scroll metrics
   * and the item bounds set here.
   */
  public void layout(TransTableContext context) {

    Rectangle availableSpace = context.table.getClientArea();

    // A temporary GC measures title text; it is disposed right after the loop because it holds a
    // native resource.
    GC gc = new GC( context.table );

  	// Starting at 1 keeps the row height positive for an empty table or empty titles.
  	titleTextHeight = 1;

    // gather and compute vertical sizes
    for( int itemIndex = 0; itemIndex < context.itemCount; itemIndex++ ) {
      TransTableItem item = context.items[itemIndex];
      // Font fallback, repeated in render and computeSize: the item's column-0 font, then the
      // item's own font, then the table font.
      Font font = item.getFont(0);
      if (font == null) {
    	  font = item.getFont();
      }
      if (font == null) {
    	  font = context.table.getFont();
      }
      gc.setFont(font);
      titleTextHeight = Math.max(gc.textExtent(item.strings[0]).y, titleTextHeight);
    }

    gc.dispose();

    // metrics
    int additions = 4;
    // Win32 gets 2 px of padding instead of 4, so a 16 px title with extraRowSpacing 2 gives
    // rowHeight 20 there and 22 elsewhere.
    if( Platform.OS_WIN32.equals(Platform.getOS())) {
    	additions = 2;
    }
    rowHeight = titleTextHeight + additions + extraRowSpacing;
    textVerticalIndent = (rowHeight - titleTextHeight) / 2;

    int row = verticalIndent;
    int availableHeight = availableSpace.height - verticalIndent;
    // Counts whole rows that fit: a 290 px client area leaves 200 px, which holds 10 rows of 20
    // px, so 10 items need no scroller but 11 do.
    int thumbArea = (int) Math.floor( (double) availableHeight / rowHeight );
    boolean hasScroller = thumbArea < context.itemCount;

    if( hasScroller ) {
      // With 15 rows of 20 px: extents 301, thumb max(20, 40000 / 301) = 132, maximum 68, scale
      // 101 / 68 ≈ 1.485, absolute 101.
      scrollingExtents = ( rowHeight * context.itemCount ) + 1;
      // compute thumb
      scrollingThumb = Math.max( 20, availableHeight * availableHeight / scrollingExtents );
      scrollingMaximum = availableHeight - scrollingThumb;
      scrollingScale = (double) ( scrollingExtents - availableHeight ) / (double) scrollingMaximum;
      scrollingAbsolute = scrollingExtents - availableHeight;
      // Uses the scrollingMaximum and scrollingScale computed just above. At the maximum it snaps
      // to scrollingAbsolute so truncation cannot leave the last row short of the bottom.
      if ( scrollingLocation >= scrollingMaximum ) {
    	  table.context.verticalItemShift = scrollingAbsolute;
      } else {
        table.context.verticalItemShift = (int) ( scrollingLocation * scrollingScale );
      }
    }
    else {
      // -1 signals no scroller to render, prepareViewable, renderScrollbar and revealItem, and the
      // shift returns to 0 so rows start at the top.
      scrollingExtents = -1;      
      table.context.verticalItemShift =  0;      
    }

    // layout
    for( int itemIndex = 0; itemIndex < context.itemCount; itemIndex++ ) {
      // Links each item to its neighbours in list order; the first item has no up and the last has
      // no down.
      TransTableItem item = context.table.getItem( itemIndex );
      if (itemIndex > 0) {
    	  item.up = context.items[itemIndex - 1];
      }
      else {
    	  item.up = null;
      }
      if (itemIndex + 1 < context.itemCount) {
    	  item.down = context.items[itemIndex + 1];
      }
      else {
    	  item.down = null;
      }
      // Bounds are in unscrolled coordinates: item i sits at clientArea.y + verticalIndent + i *
      // rowHeight, and painting subtracts verticalItemShift.
      item.overallBounds = new Rectangle( availableSpace.x, availableSpace.y
                                                   + row, availableSpace.width,
                                          rowHeight );
      // Hover bounds leave out the scrollbar strip on the right when a scroller is present.
      item.hoverBounds = new Rectangle( availableSpace.x, availableSpace.y
          + row, availableSpace.width - ( hasScroller ? scrollSpacing + scrollThickness : 0),
      rowHeight );
      row += rowHeight;
    }
  }

  public void setExtraRowSpacing( int extraRowSpacing ) {
    this.extraRowSpacing = extraRowSpacing;
  }

  public int getExtraRowSpacing() {
    return extraRowSpacing;
  }

  /**
   * Paints only rows whose bounds meet the viewable rectangle; with no items it returns before the
   * scrollbar or logo are drawn.
   */
  public void render( GC gc, TransTableContext context ) {

    if( context.itemCount <= 0 ) {
      return;
    }
    // The viewable area is in unscrolled coordinates, so it can be tested directly against item
    // bounds.
    Rectangle viewableRect = prepareViewable(context);

    int shiftY = context.verticalItemShift;
    boolean hasScroller = scrollingExtents >= 0;

    for( int itemIndex = 0; itemIndex < context.itemCount; itemIndex++ ) {
      TransTableItem item = context.items[itemIndex];
      Rectangle itemBounds = item.getBounds();

      if( itemBounds.intersects( viewableRect ) ) {

        // paint row markers
        gc.setClipping( (Rectangle) null );

        boolean selected = context.selectedIndex == itemIndex;
        // A hoveringIndex of -1 is treated below as no hovered row.
        boolean hover = context.hoveringIndex == itemIndex;
        boolean focused = context.table.isFocusControl();

        if( selected ) {
        	
        	// Full table height, used to extend the shading and shadow from the selected row down
        	// to the bottom.
        	int tableHeight = context.table.getBounds().height;
        	
          // selection marker
          gc.setBackground( black );          
          // Very faint dark fill above and below the selected row, leaving the row itself
          // unshaded.
          gc.setAlpha(4);
          gc.fillRectangle( itemBounds.x - 4, 0,
        		  itemBounds.width + 5, itemBounds.y - shiftY + 1);
          gc.fillRectangle( itemBounds.x - 4,
                            itemBounds.y - shiftY + itemBounds.height - 1, itemBounds.width + 5,
                            tableHeight);

          // Two pairs of white lines just inside the row's top and bottom edges, the outer pair at
          // alpha 190 and the inner pair at 120.
          gc.setForeground( white );
          gc.setAlpha(190);
          gc.drawLine( itemBounds.x - 4, itemBounds.y - shiftY + 1,
        		  					itemBounds.x+itemBounds.width+2, itemBounds.y - shiftY + 1);
          gc.drawLine( itemBounds.x - 4,
                       					itemBounds.y - shiftY + itemBounds.height - 1,
          		itemBounds.x+itemBounds.width+2, itemBounds.y - shiftY+ itemBounds.height - 1);
          gc.setAlpha(120);
          gc.drawLine( itemBounds.x - 4, itemBounds.y - shiftY + 2,
        		  itemBounds.x+itemBounds.width+2, itemBounds.y - shiftY + 2);
          gc.drawLine( itemBounds.x - 4,
        		  itemBounds.y - shiftY + itemBounds.height - 2,
        		  itemBounds.x+itemBounds.width+2, itemBounds.y - shiftY + itemBounds.height - 2);
          
          // hover marker
          if( hover 
        		  || (context.hoveringIndex==-1 && focused) ) {
            // Blue overlay when the selected row is hovered, or when no row is hovered and the
            // table has focus.
            gc.setBackground( lightBlue );
            gc.setAlpha(80);
            gc.fillRectangle( itemBounds.x - 4,
                              itemBounds.y - shiftY, itemBounds.width + 7,
                              itemBounds.height );
          }
          
          if (veryLightGray == null) {
            veryLightGray = new Color( context.table.getDisplay(), 210, 210, 210 );
          }
          { // shadow
	          // Vertical shadow at the right edge, above and below the selected row only, drawn in
	          // gray and then faintly in black.
	          gc.setForeground(veryLightGray);
	          gc.setAlpha(110);
	          gc.drawLine( itemBounds.x+itemBounds.width+3, 0, itemBounds.x+itemBounds.width+3, itemBounds.y - shiftY - 1);
	          gc.drawLine( itemBounds.x+itemBounds.width+3, itemBounds.y - shiftY + itemBounds.height, itemBounds.x+itemBounds.width+3, tableHeight);	          
	          gc.setForeground( black );
            gc.setAlpha(10);
	          gc.drawLine( itemBounds.x+itemBounds.width+3, 0, itemBounds.x+itemBounds.width+3, itemBounds.y - shiftY - 1);
	          gc.drawLine( itemBounds.x+itemBounds.width+3, itemBounds.y - shiftY + itemBounds.height, itemBounds.x+itemBounds.width+3, tableHeight);
					}
          // Dark lines along the row's top and bottom edges; the foreground is still black from
          // the shadow step.
          gc.setAlpha(90);
          gc.drawLine( itemBounds.x-4, itemBounds.y - shiftY, itemBounds.x + itemBounds.width + 2, itemBounds.y - shiftY);
          gc.drawLine( itemBounds.x-4, itemBounds.y - shiftY + itemBounds.height, itemBounds.x + itemBounds.width + 2, itemBounds.y - shiftY + itemBounds.height);
        
          gc.setForeground( black );
          // Text alpha is 255 for enabled rows and 120 for disabled ones.
          gc.setAlpha(item.enabled ? 255 : 120);
          
        }
        else if( hover ) {
          gc.setBackground( lightBlue );
          gc.setAlpha(60);
          // Rounded hover box inset 2 px from the row and narrowed by the scrollbar strip when a
          // scroller is present.
          gc.fillRoundRectangle( itemBounds.x-2, itemBounds.y - shiftY + 2, 
          											 itemBounds.width + 3 - (hasScroller ? scrollThickness + scrollSpacing : 0), 
          											 itemBounds.height-4,
          											 6, 6 );
          gc.setAlpha(60);
          gc.setForeground( black );
          gc.drawRoundRectangle( itemBounds.x-2, itemBounds.y - shiftY + 2,
          											 itemBounds.width + 3 - (hasScroller ? scrollThickness + scrollSpacing : 0),  
          											 itemBounds.height-4,
          				6, 6 );
          gc.setAlpha(item.enabled ? 255 : 120);
        }
        else {
          gc.setForeground( black );
          // Override rows skip this and keep whatever alpha the GC already has.
          if (!isTopLevelOverride(item)) {
            gc.setAlpha(item.enabled ? 190 : 255);
          }
        }
        // Clips to the row's on-screen rectangle so a long title cannot spill into neighbouring
        // rows.
        gc.setClipping(item.overallBounds.x, item.overallBounds.y - shiftY, item.overallBounds.width, item.overallBounds.height );
        // Saved so the GC font can be restored after the title is drawn.
        Font font = gc.getFont();
        // draw titles
        if (item.strings[0] != null && item.strings[0].length() > 0) {
        	Font itemFont = item.getFont(0);
        	int indent = isIndented(item, context) ? childIdent : 0;      
	        if (itemFont == null) {
	      	  itemFont = item.getFont();
	        }
	        if (itemFont == null) {
	      	  itemFont = context.table.getFont();
	        }
	        gc.setFont(itemFont);
	        // Drawn transparently at the row's shifted y plus textVerticalIndent.
	        gc.drawText( item.strings[0], 
	        		item.overallBounds.x + indent +
	        		horizontalIndent, item.overallBounds.y
	                + textVerticalIndent - shiftY, true );
        }

        gc.setFont( font );
      }
    }

    gc.setClipping( (Rectangle) null );

    // With nothing selected, the whole column gets the same faint shading and right-edge shadow
    // that otherwise surround a selected row.
    if (context.selectedIndex == -1) {
 	  Rectangle bounds = context.table.getBounds();
      // selection marker
      gc.setBackground( black );
      gc.setAlpha(4);
      gc.fillRectangle( 0, 0,
    		  bounds.width-3, bounds.height);
      
      if (veryLightGray == null) {
        veryLightGray = new Color( context.table.getDisplay(), 210, 210, 210 );
      }
      { // shadow
        gc.setForeground(veryLightGray);
        gc.setAlpha(110);
        gc.drawLine( bounds.width-1, 0, bounds.width-1, bounds.height);
        gc.setForeground( black );
        gc.setAlpha(10);  
        gc.drawLine( bounds.width-1, 0, bounds.width-1, bounds.height);
      }
}

    // render scrollbar
    renderScrollbar(gc, context);

    // Resets alpha so the logo is drawn opaque.
    gc.setAlpha(255);
    // paint logo
    if( logo != null ) {
    	// Clears clipping and paints a near-white block 10 px taller than the logo before the
    	// image; since this comes last, it covers any rows shifted up into that area.
    	gc.setClipping( (Rectangle) null );
    	if ( logoBackground == null ) {
    		logoBackground = new Color(context.table.getDisplay(), 251, 251, 251);
    	}
    	gc.setBackground(logoBackground);
    	gc.setLineWidth(0);
      	gc.setForeground(logoBackground);
    	gc.drawRectangle(logo.getBounds().x, logo.getBounds().y, logo.getBounds().width, logo.getBounds().height + 10);
    	gc.fillRectangle(logo.getBounds().x, logo.getBounds().y, logo.getBounds().width, logo.getBounds().height + 10);
      gc.setClipping( (Rectangle) null );
      gc.drawImage( logo, 0, 0 );
    }
  }
  
  /**
   * With a scroller, the rectangle starts at the content offset scrollingLocation * scrollingScale
   * and is one client area high; otherwise it covers the whole table. E.g. location 40 and scale
   * 1.485 give y = clientArea.y + 59.
   */
  protected Rectangle prepareViewable( TransTableContext context ) {
      Rectangle bounds = context.table.getBounds();
	  Rectangle clientArea = context.table.getClientArea();
	  Rectangle viewableRect;
	  if( scrollingExtents >= 0 ) {
	      viewableRect = new Rectangle(0, clientArea.y + (int) ( scrollingLocation * scrollingScale ),
	    		  bounds.width, clientArea.height );
	    }
	    else {
	        viewableRect = new Rectangle(0, 0,
	      		  bounds.width, bounds.height );
	    }
	  
	  return viewableRect;
  }

  /**
   * Draws the track and thumb at the right edge below the logo band, darker when the table has
   * focus, and records the thumb rectangle in scrollThumbLocation.
   */
  private void renderScrollbar(GC gc, TransTableContext context) {
    if ( scrollingExtents == -1 ) return;
    Rectangle clientArea = context.table.getClientArea();
    int availableHeight = clientArea.height - verticalIndent;
    // Nothing is drawn when the band leaves no height or the content height exactly equals the
    // available height.
    if ( availableHeight <= 0 || availableHeight == scrollingExtents ) return; 
    boolean focused = context.table.isFocusControl();
    gc.setAlpha(focused ? 20 : 10);
    gc.setBackground( lightGray );
    gc.fillRoundRectangle( clientArea.x + clientArea.width - scrollThickness,
                           clientArea.y + verticalIndent, 
                           scrollThickness, 
                           availableHeight,
                           scrollThickness,
                           scrollThickness );
    gc.setBackground( black );
    gc.setAlpha(focused ? 25 : 15);
    // Clamps scrollingLocation during painting so the thumb never runs past the track end; with
    // maximum 68, a location of 80 becomes 68.
    scrollingLocation = Math.min( scrollingMaximum, Math.min( availableHeight
        - scrollingThumb, scrollingLocation ) );
    // Thumb y is the track top plus scrollingLocation, so the location is measured in track px,
    // not content px.
    scrollThumbLocation = new Rectangle( clientArea.x + clientArea.width
        - scrollThickness, (int) ( clientArea.y + scrollingLocation )
        + verticalIndent, scrollThickness, scrollingThumb );
    gc.fillRoundRectangle( scrollThumbLocation.x, scrollThumbLocation.y,
    		scrollThumbLocation.width, scrollThumbLocation.height,
    		scrollThickness,
        scrollThickness );
  }

  /**
   * Scrolls just far enough to bring the item fully into view, then applies the same shift rule as
   * layout and redraws; an already visible item changes nothing.
   */
  public void revealItem( int itemId ) {
    
    // -1 means no item, and without a scrollbar nothing scrolls.
    if ( itemId == -1 || scrollingExtents == -1 ) {
      return;
    }
    // itemId indexes context.items directly, so it must be a valid index.
    TransTableItem item = table.context.items[itemId];
    Rectangle clientArea = table.context.table.getClientArea();
    // Treats the top verticalIndent px of the client area, the logo band, as not viewable.
    int yDiff = verticalIndent;
    clientArea.y += yDiff;
    clientArea.height -= yDiff;
    Rectangle viewableRect = new Rectangle( clientArea.x,
    		clientArea.y + (int) ( scrollingLocation * scrollingScale ),
            clientArea.width, clientArea.height );
    boolean modified = false;
    Rectangle itemBounds = item.getBounds();
    // Item above the view: scroll so its top lines up with the view top.
    if ( itemBounds.y < viewableRect.y ) {
      scrollingLocation = ( itemBounds.y - clientArea.y ) / scrollingScale;
      modified = true;
    }
    // Item below the view: scroll so its bottom lines up with the view bottom; this wins if both
    // tests hold. E.g. view y 90, height 200, scale 1.485 and item bottom 350 give (350 - 90 -
    // 200) / 1.485 ≈ 40.4.
    if ( itemBounds.y + itemBounds.height > viewableRect.y + viewableRect.height ) {
      scrollingLocation = ( itemBounds.y + itemBounds.height - clientArea.y - clientArea.height )
                          / scrollingScale;
      // One extra track px keeps truncation from stopping short: 41.4 gives shift 61 and a bottom
      // of 289 within 290, while 40.4 could truncate to 59 and clip the row by a pixel.
      scrollingLocation += 1;
      modified = true;
    }
    if( modified ) {
      // Clamps to the track range 0..scrollingMaximum before mapping to a shift.
      if( scrollingLocation < 0 ) {
        scrollingLocation = 0;
      }
      if( scrollingLocation > scrollingMaximum ) {
        scrollingLocation = scrollingMaximum;
      }
      if ( scrollingLocation >= scrollingMaximum ) {
      	table.context.verticalItemShift = scrollingAbsolute;
      } else {
        table.context.verticalItemShift = (int) ( scrollingLocation
                                                  * scrollingScale );
      }
      table.redraw();
    }
  }
  
  /**
   * Maps the current scrollingLocation to verticalItemShift, snapping to scrollingAbsolute at the
   * maximum as layout does, then repaints.
   */
  protected void scrolled() {
	    if ( scrollingLocation >= scrollingMaximum ) {
		      table.context.verticalItemShift = scrollingAbsolute;
		    } else {
		      table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
		    }
		    table.redraw();
  }    

  /**
   * Preferred size from the widest indented title and the tallest title; wHint and hHint do not
   * affect the result, and row padding is a fixed 4 px here.
   */
  public Point computeSize( TransTableContext context, int wHint, int hHint ) {

    GC gc = new GC( context.table );

    // gather and compute vertical sizes
    int titleLinkHeight = 1;
    // Starts at -1, so an empty table gives width -1 + 4 + 4 + 8 = 15 and height 90 + 8 = 98.
    int titleLinkWidth = -1;
    for( int itemIndex = 0; itemIndex < context.itemCount; itemIndex++ ) {
      TransTableItem item = context.items[itemIndex];
      int indent = isIndented(item, context) ? childIdent : 0;
      
      Font font = item.getFont(0);
      if (font == null) {
    	  font = item.getFont();
      }
      if (font == null) {
    	  font = context.table.getFont();
      }
      gc.setFont(font);
      Point titleLinkSize = gc.textExtent( item.strings[0] );      
      titleLinkHeight = Math.max( titleLinkSize.y, titleLinkHeight );
      titleLinkWidth = Math.max( titleLinkSize.x + indent, titleLinkWidth );
    }

    gc.dispose();

    // compute vertical metrics
    int rowHeight = titleLinkHeight + 4 + extraRowSpacing;

    // E.g. widest title 100 px plus an 8 px indent gives 108 + 4 + 4 + 8 = 124; 15 rows of 22 px
    // give 90 + 330 + 8 = 428.
    return new Point( titleLinkWidth 
    							+ columnSpacing
    							+ horizontalIndent
    							+ 8,     // inset
        							verticalIndent
        							+ context.itemCount * rowHeight
        							+ 8); // inset
  }
  
  /**
   * A row is indented only when its data is not a top-level override, the item is enabled and the
   * table holds more than one item, so a single item is never indented.
   */
  private boolean isIndented(TransTableItem item, TransTableContext context) {
    if (isTopLevelOverride(item)) {
      return false;
    } else {
      if (item.enabled) {
        if (context.itemCount > 1) {
          return true;
        }
      }
      return false;
    }
  }

  private boolean isTopLevelOverride(TransTableItem item) {
    // Matches on the item's data object through the HashSet's equals and hashCode.
    return topLevelOverrides.contains( item.getData() );
  }
  
  /**
   * Adds an item data value as top level; the set ignores duplicates, and nothing in this class
   * removes entries.
   */
  public void markAsTopLevelObject(Object data) {
    topLevelOverrides.add(data);
  }
}
