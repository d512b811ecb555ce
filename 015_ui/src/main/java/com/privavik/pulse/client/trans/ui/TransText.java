/*
 * Draws a text field as a white rounded body with a translucent gray border on a painted canvas,
 * with a real SWT Text filling the canvas as its only child. Border and scroll-bar bits are
 * stripped from the canvas style, while the Text keeps every bit except SWT.BORDER, so any
 * scrolling happens on the Text. An access control found from the parent can make the Text
 * read-only and set the canvas visibility. Listener, text and focus methods delegate to the inner
 * Text, and focus changes trigger a repaint so the border alpha follows focus. Mac OS X gets its
 * own gray, line-ending and disabled-colour handling.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Specialized text component that has a transparent background.
 *
 */
public class TransText extends TransPaintedCanvas {
    /**
     * Shared by all instances: once setAdvanced throws, advanced graphics are no longer tried for
     * any TransText.
     */
    private static boolean useAdvanced = true; 

    private Text text;
    private Color white;
    /**
     * Border colour; on Mac OS X it is also the disabled text colour.
     */
    private Color gray;
    /**
     * Captured only on Mac OS X, so setEnabled swaps text colours only there.
     */
    private Color textForeground;
    
    /**
     * Creates a trans text component.
     * 
     * @param automationID the automation ID or null
     * @param parent parent composite
     * @param style same style as SWT Text for the text component
     */
    public TransText(String automationID, ITransBrandingProvider brandingProvider, Composite parent, int style) {
        this(automationID, brandingProvider, parent, style, true);
    }
    
    public TransText(String automationID, ITransBrandingProvider brandingProvider, Composite parent, int style, boolean useDoubleBuffering) {
        super(automationID, brandingProvider, parent, style & ~(SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL), useDoubleBuffering);
        
        GridLayout textLayout = new GridLayout(1, false);
        // The margins inset the inner Text from the canvas edges, where doOnPaint draws the
        // border.
        textLayout.marginWidth = 3;
        textLayout.marginHeight = 2;
        textLayout.marginBottom = 1;
        setLayout(textLayout);
        int bits = style & ~SWT.BORDER;
        
        ITransAccessControl accessControl = findAccessControl(parent);
        // When the access control reports this field as disabled, the Text is created read-only:
        // it still shows its text but cannot be edited.
        if (accessControl != null && !accessControl.isEnabled(this)) {
            bits |= SWT.READ_ONLY;
        }
        
        text = new Text(this, bits);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // white and gray are created here and released in dispose.
        white = new Color(getDisplay(), 255, 255, 255);
        if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
            textForeground = text.getForeground(); 
            gray = new Color(getDisplay(), 100, 100, 100);
        } else {
            gray = new Color(getDisplay(), 90, 90, 90);
        }
        text.setBackground(white);
        
        TransCompatibility.setupControl(text, false, true);
        
        // Repaints on every focus change so that doOnPaint chooses the focused or unfocused border
        // alpha.
        text.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                redraw();
            }
            
            @Override
            public void focusGained(FocusEvent e) {
                redraw();
            }
        });
        
        if (accessControl != null) {
        	setVisible(accessControl.isVisible(this));
        }
    }
    
    @Override
    public void dispose() {
        // Releases the two colours this instance created.
        super.dispose();
        white.dispose();
        gray.dispose();
    }
    
    @Override
    protected void doOnPaint(PaintEvent e, Rectangle rect) {
        // paint the border
        if (useAdvanced) {
            // Any Throwable from enabling advanced graphics turns the static flag off, and
            // painting continues without it.
            try {
                e.gc.setAdvanced(true);
            } catch (Throwable t) {
                useAdvanced = false;
            }
        }
        
        e.gc.setAlpha(255);
        e.gc.setBackground(white);
        // The body is filled one pixel inside the rect and the border is drawn on the outer edge.
        // For a 100x20 rect at 0,0, the fill covers 1,1,98,18 and the outline 0,0,99,19.
        e.gc.fillRoundRectangle(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2, 5, 5);
        // Border alpha is 180 while the inner Text has focus and 90 otherwise.
        e.gc.setAlpha(text.isFocusControl() ? 180 : 90);
        e.gc.setForeground(gray);
        e.gc.drawRoundRectangle(rect.x, rect.y, rect.width - 1, rect.height - 1, 6, 6);
    }

    /**
     * These listeners are registered on the inner Text, so event sources are the Text widget
     * rather than this canvas.
     */
    public void addFocusListener(FocusListener listener) {
        text.addFocusListener(listener);
    }
    
    public void removeFocusListener(FocusListener listener) {
        text.removeFocusListener(listener);
    }
    
    public void addModifyListener(ModifyListener listener) {
        text.addModifyListener(listener);
    }
    
    public void removeModifyListener(ModifyListener listener) {
        text.removeModifyListener(listener);
    }
    
    public void addVerifyListener(VerifyListener listener) {
        text.addVerifyListener(listener);
    }
    
    public void removeVerifyListener(VerifyListener listener) {
        text.removeVerifyListener(listener);
    }
    
    public void addSelectionListener(SelectionListener listener) {
        text.addSelectionListener(listener);
    }
    
    public void removeSelectionListener(SelectionListener listener) {
        text.removeSelectionListener(listener);
    }
    
    public String getText() {
        String txt = text.getText();
        // On Mac OS X, carriage returns become newlines, so callers get \n line breaks.
        if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
        	txt = txt.replace('\r', '\n');
        }
        return txt;
    }
    
    public void setText(String txt) {
    	this.text.setText(txt);
    }
    
    public String getMessage() {
    	return text.getMessage();
    }
    
    public void setMessage(String message) {
    	text.setMessage(message);
    }

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
        text.setEnabled(enabled);
        // On Mac OS X, a disabled field shows gray text and an enabled one gets back the
        // foreground captured at construction.
        if (textForeground != null && "macosx".equals(Platform.getOS())) {
        	if (enabled)
        		text.setForeground(textForeground);
        	else
        		text.setForeground(gray);
        }
	}

    public void setEditable(boolean editable) {
    	text.setEditable(editable);
    }
    
	@Override
	public void setForeground(Color color) {
        // Applies only to the inner Text; the canvas foreground itself is not changed.
        text.setForeground(color);
	}
	
    public void selectAll() {
        this.text.selectAll();
    }
    
    /**
     * Focus goes to the inner Text, whose focus state also drives the border highlight.
     */
    public boolean setFocus() {
        return text.setFocus();
    }
    
    public boolean forceFocus() {
        return text.forceFocus();
    }
    
    public static int getStyleConstantsForAutoWrapWithScrolling() {
    	// On Mac OS X, no V_SCROLL bit is added to the multi-line wrapping style.
    	if (Platform.getOS().equals("macosx"))
    		return SWT.MULTI | SWT.WRAP;
    	else
    		return SWT.MULTI | SWT.WRAP | SWT.V_SCROLL;
    }
    
    public static int getStyleConstantsForHorizontalAndVerticalScrolling() {
    	// On Mac OS X, the style is plain multi-line without scroll-bar bits.
    	if (Platform.getOS().equals("macosx"))
    		return SWT.MULTI;
    	else
    		return SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL;
    }
}
