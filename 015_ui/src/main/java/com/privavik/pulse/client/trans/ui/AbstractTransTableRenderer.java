/*
 * Base class for TransTable renderers: it supplies text wrapping and cropping helpers and a
 * scrollbar driven by the mouse, with the scroll position kept in the scrollingLocation field.
 * hookTo registers the instance for the wheel event type given to the constructor, for mouse down,
 * up and move, and for selection. handleEvent turns thumb drags and wheel steps into a clamped
 * position and calls scrolled when it changes, while each selection change calls revealItem with
 * the selected index. Subclasses compute the scrolling fields and scrollThumbLocation.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class AbstractTransTableRenderer implements ITransTableRenderer,SelectionListener,Listener {

    public int scrollSpacing = 4;
    public int scrollThickness = 8;
    
    protected Color white;
    protected Color black;
    protected Color lightBlue;
    protected TransTable table;
    protected Color lightGray;
    /**
     * Thumb position in track pixels, kept between 0 and scrollingMaximum by every input path.
     */
    protected double scrollingLocation = 0;
    /**
     * -1 while everything fits; presses are ignored for dragging until it is set.
     */
    protected int scrollingExtents = -1;
    protected int scrollingMaximum;
    /**
     * Content pixels per track pixel; multiplying the position by it gives the content shift.
     */
    protected double scrollingScale;
    /**
     * Full overflow in pixels, used at the end of the track in place of the rounded scaled
     * position.
     */
    protected int scrollingAbsolute;
    protected int scrollingThumb;
    /**
     * Presses are hit-tested against this whenever scrollingExtents is not -1, so it must be
     * assigned by then.
     */
    protected Rectangle scrollThumbLocation;
    protected int wheelMultiplier = 3;
    protected int mouseWheelEventType;
    private boolean draggingScrollBar;
    /**
     * Last pointer position seen during a drag; moves scroll by the distance from it.
     */
    private Point draggingScrollStart;

    /**
     * Must be built on the UI thread, because Display.getCurrent() is null on other threads. The
     * event argument chooses both the wheel event and the drag axis.
     */
    protected AbstractTransTableRenderer( int event ) {
        white = new Color( Display.getCurrent(), 255, 255, 255 );
        black = new Color( Display.getCurrent(), 0, 0, 0 );
        lightBlue = new Color( Display.getCurrent(), 180, 180, 255 );
        lightGray = new Color( Display.getCurrent(), 160, 160, 160 );
        mouseWheelEventType = event;
    }

    /**
     * Cuts message to fit wrap pixels, first at the last fitting space and otherwise character by
     * character, stopping at two characters. It records the line and its right-aligned x and top
     * y, grows dim, and returns the trimmed remainder or null. "hello world foo" that overflows
     * only after "hello world" yields "hello world" and returns "foo".
     */
    protected String calculateLine( GC gc, int wrap, Point dim, String message, List<String> lines, List<Point> addAt ) {
        int len = message.length();
        Point extent = null;
        boolean space = true;
        while( len > 2 && wrap < ( extent = gc.textExtent( message.substring( 0, len ), SWT.DRAW_TRANSPARENT ) ).x ) {
            if( space ) {
                len = message.lastIndexOf( ' ', len - 1 );
                if( len == -1 ) {
                    len = message.length();
                    space = false;
                }
            } else {
                --len;
            }
        }
        // Only a message of two or fewer characters skips measurement in the loop.
        if( extent == null ) {
            extent = gc.textExtent( message );
        }
        addAt.add( new Point( wrap - extent.x, dim.y ) );
        // Blank lines advance two thirds of a line height.
        if( message.trim().length() == 0 ) {
            dim.y += extent.y*2/3;
        } else {
            dim.y += extent.y;
        }
        dim.x = Math.max( dim.x, extent.x );
        lines.add( message.substring( 0, len ) );
        if( message.length() != len ) {
            String remaining = message.substring( len ).trim();
            if( remaining.length() > 0 ) {
                return remaining;
            }
        }
        return null;
    }

    /**
     * Removes any mix of trailing spaces and tabs; "x\t " becomes "x".
     */
    protected String cleanTrailing( String tok ) {
        while( ( tok.length() > 0 && tok.endsWith( "\t" ) ) || tok.endsWith( " " ) ) { //$NON-NLS-1$ //$NON-NLS-2$
            tok = tok.substring( 0, tok.length() - 1 );
        }
        return tok;
    }

    /**
     * The same table must be passed to unhookFrom to remove these listeners.
     */
    public void hookTo( TransTable table ) {
        this.table = table;
        table.addListener( mouseWheelEventType, this );
        table.addListener( SWT.MouseDown, this );
        table.addListener( SWT.MouseUp, this );
        table.addListener( SWT.MouseMove, this );
        table.addSelectionListener( this );
    }

    public void unhookFrom( TransTable table ) {
        this.table = null;
        table.removeListener( mouseWheelEventType, this );
        table.removeListener( SWT.MouseDown, this );
        table.removeListener( SWT.MouseUp, this );
        table.removeListener( SWT.MouseMove, this );
        table.removeSelectionListener( this );
    }

    /**
     * Keeps the newly selected item in view.
     */
    public void widgetSelected( SelectionEvent e ) {
        revealItem( table.context.selectedIndex );
    }

    public void widgetDefaultSelected( SelectionEvent e ) {
    }

    /**
     * Each notch moves 3 steps toward the start for positive counts, clamped to the track;
     * scrolled runs only on a real change.
     */
    public void mouseScrolled( MouseEvent e ) {
        double currentLoc = scrollingLocation;
        scrollingLocation = Math.max( 0, Math.min( scrollingMaximum, scrollingLocation - e.count * wheelMultiplier ) );
        if( scrollingLocation != currentLoc ) {
            scrolled();
        }
    }

    public void handleEvent( Event event ) {
        switch( event.type ) {
            case SWT.MouseDown: {
                // A drag begins only when a scrollbar exists and the press lands on the thumb.
                if( scrollingExtents != -1 && scrollThumbLocation.contains( event.x, event.y ) ) {
                    draggingScrollBar = true;
                    draggingScrollStart = new Point( event.x, event.y );
                }
            }
            break;
            case SWT.MouseUp: {
                if( draggingScrollBar ) {
                    draggingScrollBar = false;
                    draggingScrollStart = null;
                }
            }
            break;
            case SWT.MouseMove: {
                if( draggingScrollBar ) {
                    // The drag start is moved to the pointer after each event, so each move adds
                    // only its own delta; y 40 to 35 scrolls back 5.
                    double currentLoc = scrollingLocation;
                    if( mouseWheelEventType == SWT.MouseHorizontalWheel ) {
                        int diff = event.x - draggingScrollStart.x;
                        scrollingLocation = scrollingLocation + diff;
                        scrollingLocation = Math.max( 0, Math.min( scrollingMaximum, scrollingLocation ) );
                        draggingScrollStart.x = event.x;
                    } else {
                        int diff = event.y - draggingScrollStart.y;
                        scrollingLocation = scrollingLocation + diff;
                        scrollingLocation = Math.max( 0, Math.min( scrollingMaximum, scrollingLocation ) );
                        draggingScrollStart.y = event.y;
                    }
                    if( scrollingLocation != currentLoc ) {
                        scrolled();
                    }
                }
            }
            break;
            case SWT.MouseVerticalWheel:
            case SWT.MouseHorizontalWheel: {
                // Both wheel kinds share mouseScrolled; only the registered kind is delivered.
                mouseScrolled( new MouseEvent(event) );
            }
            break;
        }
    }

    protected abstract void scrolled();
    
    /**
     * No preferred size unless a subclass overrides this.
     */
    public Point computeSize( TransTableContext context, int hHint, int wHint ) {
        return null;
    }

    protected boolean renderCropped( GC gc, String text, int x, int y, int width ) {
        return renderCropped( gc, text, x, y, width, false );
    }

    /**
     * Draws text, cropping it with "..." when it is at least width wide. The longest fitting
     * prefix is found by halving a step ((delta+1)/2); for 10 characters the lengths tried go 5,
     * 8, 6 or 10, then 7. It returns false only when it cropped, and returns true without drawing
     * for null or empty text.
     */
    protected boolean renderCropped( GC gc, String text, int x, int y, int width, boolean draw_under ) {
        if( text == null || text.length() == 0 ) {
            return true;
        }
        boolean fit = true;
        String alt = "..."; //$NON-NLS-1$
        int altLen = gc.textExtent( alt ).x;
        // fit is true at this point, so this is the plain text width.
        int extents = gc.textExtent( text, SWT.TRANSPARENT ).x + ( fit ? 0 : altLen );
        if( extents >= width ) {
            fit = false;
            int length = text.length();
            int delta = ( text.length() + 1 ) / 2;
            boolean subtract = true;
            do {
                if( subtract ) {
                    length = Math.max( 0, length - delta );
                } else {
                    length += delta;
                }
                // check if we're out of bounds
                if( length >= text.length() ) {
                    subtract = true;
                } else {
                    extents = gc.textExtent( text.substring( 0, length ), SWT.TRANSPARENT ).x + altLen;
                    subtract = extents > width;
                }
                if( delta <= 1 ) {
                    // The decrement comes before measuring, so extents matches the prefix that is
                    // drawn and the extra line spans it exactly.
                    if( subtract && length > 0 ) {
                        length--;
                        extents = gc.textExtent( text.substring( 0, length ), SWT.TRANSPARENT ).x + altLen;
                    }
                    break;
                }
                delta = ( delta + 1 ) / 2;
            } while( true );
            text = text.substring( 0, length ) + alt;
        }
        gc.drawString( text, x, y, true );
        if( draw_under ) {
            FontMetrics fm = gc.getFontMetrics();
            // The line lies at 60% of the ascent plus the leading below y.
            int under_y = y + (int)( fm.getAscent() * 0.6 ) + fm.getLeading();
            gc.drawLine( x, under_y, x + extents - 1, under_y );
        }
        return fit;
    }
}
