/*
 * Base class for renderers of a TransComboList: it supplies text wrapping and cropping helpers and
 * a scrollbar driven by the mouse. hookTo registers the instance for the wheel event type given to
 * the constructor, for mouse down, up and move, and for selection. handleEvent then turns thumb
 * drags and wheel steps into a new scroll position stored in the shared TransComboContext, clamped
 * to the range zero to scrollingMaximum. Subclasses fill in the scrolling fields and
 * scrollThumbLocation, and react through scrolled whenever the position actually changes.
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

public abstract class AbstractTransComboRenderer implements ITransComboRenderer,SelectionListener,Listener {

    public int scrollSpacing = 4;
    public int scrollThickness = 8;
    
    protected Color white;
    protected Color black;
    protected Color lightBlue;
    protected TransComboList comboList;
    protected Color lightGray;
    /**
     * -1 means the content fits and no scrollbar is shown; handleEvent ignores presses while it is
     * -1.
     */
    protected int scrollingExtents = -1;
    /**
     * Largest scroll position, in track pixels; wheel and drag input are clamped to the range 0 to
     * this value.
     */
    protected int scrollingMaximum;
    /**
     * Content pixels moved per track pixel of scroll position.
     */
    protected double scrollingScale;
    protected int scrollingAbsolute;
    protected int scrollingThumb;
    /**
     * Presses are hit-tested against this rectangle whenever scrollingExtents is not -1, so a
     * subclass must assign it by then.
     */
    protected Rectangle scrollThumbLocation;
    /**
     * Scroll steps per wheel notch, so a wheel count of 1 moves the position by 3.
     */
    protected int wheelMultiplier = 3;
    protected int mouseWheelEventType;
    private boolean draggingScrollBar;
    /**
     * Pointer position of the last handled drag event; each move scrolls by its distance from this
     * point.
     */
    private Point draggingScrollStart;
    private TransComboContext context;

    /**
     * Must run on the UI thread, because Display.getCurrent() returns null on any other thread.
     * The event argument sets both the wheel event that is listened for and, in handleEvent,
     * whether drags follow x (MouseHorizontalWheel) or y.
     */
    protected AbstractTransComboRenderer(int event, TransComboContext context) {
        this.context = context;
        white = new Color( Display.getCurrent(), 255, 255, 255 );
        black = new Color( Display.getCurrent(), 0, 0, 0 );
        lightBlue = new Color( Display.getCurrent(), 180, 180, 255 );
        lightGray = new Color( Display.getCurrent(), 160, 160, 160 );
        mouseWheelEventType = event;
    }

    /**
     * Fits the start of message into wrap pixels, adds that piece to lines and its position to
     * addAt, grows dim, and returns the trimmed rest, or null when nothing is left. For example,
     * with "hello world foo" too wide but "hello world" fitting, the cut falls at the space at
     * index 11, "hello world" is added and "foo" is returned for the next call.
     */
    protected String calculateLine( GC gc, int wrap, Point dim, String message, List<String> lines, List<Point> addAt ) {
        int len = message.length();
        Point extent = null;
        boolean space = true;
        // The first pass cuts back word by word at spaces. If no space remains, it restarts from
        // the full length and drops one character at a time. It stops at two characters even if
        // those still overflow.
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
        // extent stays null only when the message has two or fewer characters, because the loop
        // condition then never reaches the measurement.
        if( extent == null ) {
            extent = gc.textExtent( message );
        }
        // Stores the offset that right-aligns the line within wrap, together with the line's top
        // y.
        addAt.add( new Point( wrap - extent.x, dim.y ) );
        // Blank lines advance only two thirds of a text height.
        if( message.trim().length() == 0 ) {
            dim.y += extent.y*2/3;
        } else {
            dim.y += extent.y;
        }
        dim.x = Math.max( dim.x, extent.x );
        lines.add( message.substring( 0, len ) );
        // When the whole message fit, len equals its length and null is returned. A remainder made
        // only of spaces also yields null.
        if( message.length() != len ) {
            String remaining = message.substring( len ).trim();
            if( remaining.length() > 0 ) {
                return remaining;
            }
        }
        return null;
    }

    /**
     * Strips a trailing run of spaces and tabs in any mix, so "a \t " becomes "a"; an empty string
     * comes back unchanged.
     */
    protected String cleanTrailing( String tok ) {
        while( ( tok.length() > 0 && tok.endsWith( "\t" ) ) || tok.endsWith( " " ) ) { //$NON-NLS-1$ //$NON-NLS-2$
            tok = tok.substring( 0, tok.length() - 1 );
        }
        return tok;
    }

    /**
     * Keeps the list for later use and registers for the same events that unhookFrom removes;
     * unhookFrom must be passed this same list.
     */
    public void hookTo( TransComboList comboList ) {
        this.comboList = comboList;
        comboList.addListener( mouseWheelEventType, this );
        comboList.addListener( SWT.MouseDown, this );
        comboList.addListener( SWT.MouseUp, this );
        comboList.addListener( SWT.MouseMove, this );
        comboList.addSelectionListener( this );
    }

    public void unhookFrom( TransComboList list ) {
        this.comboList = null;
        list.removeListener( mouseWheelEventType, this );
        list.removeListener( SWT.MouseDown, this );
        list.removeListener( SWT.MouseUp, this );
        list.removeListener( SWT.MouseMove, this );
        list.removeSelectionListener( this );
    }

    public void widgetDefaultSelected( SelectionEvent e ) {
    }

    /**
     * A positive count moves toward zero: a count of 1 at position 10 gives 7. scrolled runs only
     * when the clamped value changed, so wheel input at either limit causes no redraw.
     */
    public void mouseScrolled( MouseEvent e ) {
        double currentLoc = context.scrollingLocation;
        context.scrollingLocation = Math.max( 0, Math.min( scrollingMaximum, context.scrollingLocation - e.count * wheelMultiplier ) );
        if( context.scrollingLocation != currentLoc ) {
            scrolled(context);
        }
    }

    public void handleEvent( Event event ) {
        switch( event.type ) {
            case SWT.MouseDown: {
                // A drag starts only on a press inside the thumb while a scrollbar exists.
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
                    // The start point is reset after each move so the next event adds only its own
                    // delta; start x 100 and a move to 106 add 6 track pixels.
                    double currentLoc = context.scrollingLocation;
                    if( mouseWheelEventType == SWT.MouseHorizontalWheel ) {
                        int diff = event.x - draggingScrollStart.x;
                        context.scrollingLocation = context.scrollingLocation + diff;
                        context.scrollingLocation = Math.max( 0, Math.min( scrollingMaximum, context.scrollingLocation ) );
                        draggingScrollStart.x = event.x;
                    } else {
                        int diff = event.y - draggingScrollStart.y;
                        context.scrollingLocation = context.scrollingLocation + diff;
                        context.scrollingLocation = Math.max( 0, Math.min( scrollingMaximum, context.scrollingLocation ) );
                        draggingScrollStart.y = event.y;
                    }
                    if (context.scrollingLocation != currentLoc ) {
                        scrolled(context);
                    }
                }
            }
            break;
            case SWT.MouseVerticalWheel:
            case SWT.MouseHorizontalWheel: {
                // Wheel events are rewrapped so they share mouseScrolled's clamping.
                mouseScrolled( new MouseEvent(event) );
            }
            break;
        }
    }

    protected abstract void scrolled(TransComboContext context);
    
    /**
     * The default gives no size; callers receive null unless a subclass overrides this.
     */
    public Point computeSize( TransComboContext context, int hHint, int wHint ) {
        return null;
    }

    /**
     * Draws without the extra line.
     */
    protected boolean renderCropped( GC gc, String text, int x, int y, int width ) {
        return renderCropped( gc, text, x, y, width, false );
    }

    /**
     * Draws text at x,y. If it is at least width pixels wide, it binary-searches the longest
     * prefix that still fits with "..." appended. It returns true when the text was drawn
     * uncropped, and also returns true without drawing for null or empty text.
     */
    protected boolean renderCropped( GC gc, String text, int x, int y, int width, boolean draw_under ) {
        if( text == null || text.length() == 0 ) {
            return true;
        }
        boolean fit = true;
        String alt = "..."; //$NON-NLS-1$
        int altLen = gc.textExtent( alt ).x;
        // fit is still true here, so this is just the full text width.
        int extents = gc.textExtent( text, SWT.TRANSPARENT ).x + ( fit ? 0 : altLen );
        if( extents >= width ) {
            fit = false;
            int length = text.length();
            // For 10 characters the prefix tried goes 5, then 8, then 6 or 10, then 7, halving the
            // step ((delta+1)/2) each time and moving up or down according to the last
            // measurement.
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
                // On the final one-character step, a prefix still too wide loses one more
                // character before the ellipsis is added.
                if( delta <= 1 ) {
                    if( subtract && length > 0 ) {
                        extents = gc.textExtent( text.substring( 0, length ), SWT.TRANSPARENT ).x + altLen;
                        length--;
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
            // The line sits at 60% of the ascent plus the leading below y and spans extents, the
            // last measured width.
            int under_y = y + (int)( fm.getAscent() * 0.6 ) + fm.getLeading();
            gc.drawLine( x, under_y, x + extents - 1, under_y );
        }
        return fit;
    }
}
