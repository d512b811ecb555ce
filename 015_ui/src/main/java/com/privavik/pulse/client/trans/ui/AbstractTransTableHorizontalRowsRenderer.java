/*
 * Lays out TransTable items left to right in a grid of equal cells separated by padding, and
 * scrolls that grid horizontally with the inherited thumb. layout picks the column count, links
 * each item to its neighbours, assigns cell bounds and derives the scrolling fields. render draws
 * the items inside the current view and then the scrollbar, whose thumb rectangle the base class
 * hit-tests for drags. scrolled and revealItem turn the thumb position into
 * context.horizontalItemShift and redraw; the constructor passes MouseHorizontalWheel, so wheel
 * and drag input work on the x axis.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public abstract class AbstractTransTableHorizontalRowsRenderer extends AbstractTransTableRenderer {

    /**
     * Gap in pixels between neighbouring cells, both across and down.
     */
    public int padding = 10;

    public AbstractTransTableHorizontalRowsRenderer() {
        super( SWT.MouseHorizontalWheel );
    }

    public abstract Point computeSize( TransTableContext context );

    public abstract void renderItem( GC gc, TransTableContext context, TransTableItem item );

    /**
     * Does nothing without items or before the table has a width. Example: a 500x300 area, 100x80
     * cells and 12 items give 5 columns (540 wide), which are dropped to 4 (430 wide). That makes
     * 3 rows 260 high, which fit, so there is no scrollbar and the grid is centred 35 pixels in.
     */
    public void layout( TransTableContext context ) {
        if( context.items == null || context.itemCount == 0 ) {
            return;
        }

        Point itemSize = computeSize( context );
        Rectangle bounds = context.table.getClientArea();
        if( bounds.width == 0 ) {
            return;
        }
        
        
        // first, determine the number of columns
        int columns = Math.min( bounds.width / itemSize.x, context.itemCount );
        // Keeps at least one column when a cell is wider than the area.
        if( columns < 1 ) {
            columns = 1;
        }
        
        int width = columns * itemSize.x + ( columns - 1 ) * padding;
        
        // drop columns while the row is wider than the client area
        while( width > bounds.width && columns != 1 ) {
            --columns;
            width = columns * itemSize.x + ( columns - 1 ) * padding;
        }
        
        // compute initial rows
        int rows = (int)Math.ceil( context.itemCount / (double)(columns) );
        int height = rows * itemSize.y + ( rows - 1 ) * padding;

        // now increase columns until height fits entirely
        while( height > bounds.height - ( width > bounds.width ? ( scrollThickness + scrollSpacing ) : 0 ) && rows != 1 ) {
            columns++;
            width = columns * itemSize.x + ( columns - 1 ) * padding;
            rows = (int)Math.ceil( context.itemCount / (double)(columns) );
            height = rows * itemSize.y + ( rows - 1 ) * padding;
        }

        // adjust client area
        if( width >= bounds.width ) {
            scrollingExtents = width + 1;
            bounds.height -= ( scrollThickness + scrollSpacing );
        } else {
            scrollingExtents = -1;
        }
        
        // A grid that overflows starts at the area's edge; a smaller one is centred.
        int offsetX = ( width > bounds.width ? bounds.x : bounds.x + ( bounds.width - width ) / 2 );
        int offsetY = ( height > bounds.height ? bounds.y : bounds.y + ( bounds.height - height ) / 2 );
        
        int x = offsetX;
        int y = offsetY;
        
        // build neighbourhood
        int i = 0; 
        rowLoop:
        for( int row = 0; row < rows; row++ ) {
            x = offsetX;
            // Items are placed row-major at index i; up and down are one row (columns items)
            // apart, while left and right are one index apart and so wrap to the ends of the
            // neighbouring rows.
            for( int column = 0; column < columns; column++, i += 1 ) {
                TransTableItem item = context.items[i];
    
                if ( i >= columns ) item.up = context.items[i-columns];
                else item.up = null;
                
                if ( i+columns < context.itemCount ) item.down = context.items[i+columns];
                else item.down = null;
                
                if ( i > 0 ) item.left = context.items[i-1];
                else item.left = null;
                
                if ( i+1 < context.itemCount ) item.right = context.items[i+1];
                else item.right = null;
                
                item.bounds = new Rectangle[] {
                    new Rectangle( x, y, itemSize.x, itemSize.y )
                };
                // Stops after the last item, so the final row may be partly filled.
                if( i >= context.itemCount - 1 ) {
                    break rowLoop;
                }
                x += padding + itemSize.x;
            }
            y += padding + itemSize.y;
        }
        // Example: extents 1311 and width 500 give a thumb of 190, a maximum of 310, a scale of
        // about 2.62 and an absolute shift of 811.
        if( scrollingExtents != -1 ) {
            scrollingThumb = Math.max( 20, bounds.width * bounds.width / scrollingExtents );
            scrollingMaximum = bounds.width - scrollingThumb;
            scrollingScale = ( scrollingExtents - bounds.width ) / (double)scrollingMaximum;
            scrollingAbsolute = scrollingExtents - bounds.width;
        }
    }

    public void render( GC gc, TransTableContext context ) {
        if( context.items == null || context.itemCount == 0 ) {
            return;
        }
        // The view is offset by the scroll shift, and only cells intersecting it are drawn.
        Rectangle viewRect = prepareViewable( context );

        for( int i = 0; i < context.itemCount; i++ ) {
            TransTableItem item = context.table.getItem( i );
            if( item.getBounds().intersects( viewRect ) ) {
                renderItem( gc, context, item );
            }
        }
        // The scrollbar is drawn last, over the items.
        renderScrollbar( gc, context );
    }

    /**
     * Returns the table's bounds shifted right by the content offset while a scrollbar exists, or
     * unshifted otherwise.
     */
    protected Rectangle prepareViewable( TransTableContext context ) {
        Rectangle viewRect;
        final Rectangle bounds = context.table.getBounds();
        
        if( scrollingExtents >= 0 ) {
            viewRect = new Rectangle( (int)( scrollingLocation * scrollingScale ), 0, bounds.width, bounds.height );
        } else {
            viewRect = new Rectangle( 0, 0, bounds.width, bounds.height );
        }
        return viewRect;
    }

    /**
     * Moves the thumb just far enough that the item at index is fully visible; -1 means no
     * selection and is ignored.
     */
    public void revealItem( int index ) {
        if( index == -1 ) {
            return;
        }
        TransTableItem item = table.context.items[index];
        Rectangle client = table.context.table.getClientArea();
        Rectangle sub = new Rectangle( client.x + (int)( scrollingLocation * scrollingScale ), 
                                       client.y, client.width, client.height );
        boolean update = false;
        final Rectangle rect = item.getBounds();
        if( rect.x < sub.x ) {
            // An item left of the view is aligned with the left edge.
            scrollingLocation = (int)( ( rect.x - client.x ) / scrollingScale );            
            update = true;
        }
        if( rect.x + rect.width > sub.x + sub.width ) {
            // An item right of the view is aligned with the right edge, plus two more track
            // pixels.
            scrollingLocation = (int)( ( rect.x + rect.width - client.x - client.width ) / scrollingScale );
            scrollingLocation += 2;
            update = true;
        }
        if( update ) {
            if( scrollingLocation < 0 ) {
                scrollingLocation = 0;
            }
            if( scrollingLocation > scrollingMaximum ) {
                scrollingLocation = scrollingMaximum;
            }
            
            // At the maximum the exact scrollingAbsolute is used, because scaling a truncated
            // position could stop short of the last column.
            if (scrollingLocation == scrollingMaximum) {
                table.context.horizontalItemShift = scrollingAbsolute;
            } else
                table.context.horizontalItemShift = (int)( scrollingLocation * scrollingScale );
            table.redraw();
        }
    }

    /**
     * Draws a light grey track along the bottom of the client area and a black thumb, which is
     * stronger while the table has focus. It also records scrollThumbLocation for drag
     * hit-testing.
     */
    private void renderScrollbar( GC gc, TransTableContext context ) {
        if( scrollingExtents == -1 ) {
            return;
        }
        Rectangle rect = context.table.getClientArea();
        if( rect.width <= 0 || rect.width == scrollingExtents ) {
            return;
        }
        gc.setAlpha( 30 );
        gc.setBackground( lightGray );
        gc.fillRoundRectangle( rect.x, rect.y + rect.height - scrollThickness, rect.width, scrollThickness, scrollThickness, scrollThickness );
        gc.setBackground( black );
        if( context.table.isFocusControl() ) {
            gc.setAlpha( 70 );
        } else {
            gc.setAlpha( 30 );
        }
        // Clamps the position to the current track length in case the area shrank since layout.
        scrollingLocation = Math.min( scrollingMaximum, Math.min( rect.width - scrollingThumb, scrollingLocation ) );
        scrollThumbLocation = new Rectangle( (int)( rect.x + scrollingLocation ), rect.y + rect.height - scrollThickness, scrollingThumb, scrollThickness );
        gc.fillRoundRectangle( scrollThumbLocation.x, scrollThumbLocation.y, scrollThumbLocation.width, scrollThumbLocation.height, scrollThickness, scrollThickness );
    }

    /**
     * Converts a changed thumb position into the content shift, using the exact maximum at the end
     * of the track, and repaints.
     */
    @Override
    protected void scrolled() {
        if (scrollingLocation == scrollingMaximum) {
            table.context.horizontalItemShift = scrollingAbsolute;
        } else
            table.context.horizontalItemShift = (int)( scrollingLocation * scrollingScale );
        table.redraw();
    }
}
