/*
 * A base JFace dialog that draws a branded look, taking colors, images, indents and the minimum
 * button width from an ITransDialogBrandingProvider. createContents keeps the root composite and
 * hooks disposal and Return-key handling on it. createButtonBar nests a gray wrapper around a
 * right-aligned bar and calls createButtonsForButtonBar, where subclasses add buttons through
 * createTButton. createTButton widens the bar by one column per button and remembers the default
 * button. getBackgroundImage builds and caches a root-sized image, and widgetDisposed releases the
 * colors and that cached image, so createContents must run before either.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public abstract class TransDialog extends Dialog implements
		ITransBrandingProvider, DisposeListener, ITransBackgroundContributor {

	private ITransDialogBrandingProvider branding;

	private Composite rootComposite;

	private Point cachedSize = null;

	private Image cachedBackground = null;

	private Color contentsBackground;

	private Color buttonBackground;

	private TransButton defaultDialogButton;

	private Color gray;

	/**
	 * Colors are created on Display.getCurrent(), so the dialog has to be constructed on the UI
	 * thread; all three are disposed in widgetDisposed.
	 */
	protected TransDialog(ITransDialogBrandingProvider branding, Shell parentShell) {
		super (parentShell);
		this.branding = branding;
		contentsBackground = new Color(Display.getCurrent(), this.branding.getContentsBackground());

		buttonBackground = new Color(Display.getCurrent(), this.branding.getButtonBarBackground());
		
		gray = new Color(Display.getCurrent(), 235, 235, 235);
	}

	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// getBackgroundImage and widgetDisposed both work on this field.
		rootComposite = (Composite) contents;
		rootComposite.addDisposeListener(this);
		DefaultButtonExecutionListener listener = new DefaultButtonExecutionListener();
		// Lets the Return key press the remembered default button through
		// DefaultButtonExecutionListener.
		rootComposite.addListener(SWT.Traverse, listener);
		return contents;
	}

	protected Control createButtonBar(Composite parent) {
		Control buttonBar = null;
		// wrapper composite with zero spacing around the buttonbar composite
		TransComposite composite = new TransComposite("buttonbar-wrapper", this,
				parent, SWT.DOUBLE_BUFFERED);
		// The wrapper uses a single column with no top or right margin, so the gray fill spans the
		// dialog's full width.
		Layout compositeLayout = createGridLayout();
		((GridLayout)compositeLayout).marginRight = 0;
		((GridLayout)compositeLayout).marginTop = 0;
		((GridLayout)compositeLayout).horizontalSpacing = 0;
		((GridLayout)compositeLayout).makeColumnsEqualWidth = true;
		((GridLayout)compositeLayout).numColumns = 1;
		composite.setLayout(compositeLayout);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, true);
		composite.setBackground(gray);
		composite.setLayoutData(data);
		composite.setFont(parent.getFont());
			
		TransComposite buttonBarComposite = new TransComposite("buttonbar", this, composite);
		Layout buttonBarLayout = createGridLayout();
		((GridLayout)buttonBarLayout).makeColumnsEqualWidth = true;
		((GridLayout)buttonBarLayout).numColumns = 0;
		((GridLayout)buttonBarLayout).marginHeight = 3;
		((GridLayout)buttonBarLayout).marginRight = 10;
		buttonBarComposite.setLayout(buttonBarLayout);
		buttonBarComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true));
		buttonBarComposite.setFont(parent.getFont());
			
		createButtonsForButtonBar(buttonBarComposite);			
		buttonBar = buttonBarComposite;
		
		if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			adjustButtonsOSOrder(buttonBarComposite);
		}
		
		return buttonBar;
	}
	
	/**
	 * Reverses the order of the children by moving each earlier button below every later one. For
	 * [A,B,C], k=0 gives B,A,C and then B,C,A, and k=1 moves B below C, giving C,B,A. The array is
	 * read once, so the indices keep pointing at the original controls while they move.
	 */
	private void adjustButtonsOSOrder(TransComposite buttonBarComposite) {
		Control[] buttons = buttonBarComposite.getChildren();
		if (buttons.length <= 1) return;
		// reverse buttons order on MacOSX
		for (int k = 0; k < buttons.length - 1; k++) {
			for (int l = k + 1; l <= buttons.length - 1; l++) {
				buttons[k].moveBelow(buttons[l]);
			}	
		}
	}

	private GridLayout createGridLayout() {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 0;
		
		// The right margin of every grid built here comes from the parent branding's common
		// indent, and callers may override it afterwards.
		layout.marginRight = branding.getParentBranding().getCommonIndent();
		
		layout.horizontalSpacing = Platform.OS_MACOSX.equals(Platform.getOS()) ? 4 : 10;
		layout.verticalSpacing = 0;
		return layout;
	}

	protected ITransBrandingProvider getBranding() {
		return this;
	}

	protected ITransDialogBrandingProvider getDialogBranding() {
		return branding;
	}

	/**
	 * Expects parent to have a GridLayout, normally the button bar built in createButtonBar, and
	 * increments its column count before adding the button.
	 */
	protected TransButton createTButton(Composite parent, int id, String label,
			boolean defaultButton) {
		// increment the number of columns in the button bar
		((GridLayout) parent.getLayout()).numColumns++;
		// The name is built from the lower-cased label with its whitespace removed, so "Save As"
		// becomes "transbutton.saveas".
		TransButton button = new TransButton(
				"transbutton." + label.toLowerCase().replaceAll("\\s+", ""), //$NON-NLS-1$ 
				this, parent);
		button.setText(label);
		button.setDefaultButton(defaultButton);
		button.setAlignment(SWT.CENTER);
		button.setVerticalAlignment(SWT.CENTER);
		button.setType(SWT.PUSH);
		button.setId(id);
		ButtonSelectionListener listener = new ButtonSelectionListener(id);
		button.addSelectionListener(listener);
		if (button.isDefaultButton()) {
			// Only the most recent button created with defaultButton true is kept for the Return
			// key.
			defaultDialogButton = button;

		}
		
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		int minimumButtonWidth = branding.getMinimumButtonWidth();
		
        // Buttons narrower than the branding minimum are widened to it, and wider ones keep their
        // natural width.
        if (button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x < minimumButtonWidth) {
        	data.widthHint = minimumButtonWidth;
        }
        
        data.heightHint = button.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        
        button.setLayoutData(data);
        
		return button;
	}

	/**
	 * Returns null once the root is disposed or has no area. Otherwise the image is rebuilt only
	 * when the root's size differs from cachedSize, so repeated calls at the same size return the
	 * same image.
	 */
	public Image getBackgroundImage() {
		if (rootComposite.isDisposed()) {
			return null;
		}
		Rectangle clientArea = rootComposite.getBounds();
		if (clientArea.width <= 0 || clientArea.height <= 0) {
			return null;
		}
		if (cachedBackground == null || cachedSize.x != clientArea.width
				|| cachedSize.y != clientArea.height) {
			// dispose the old image
			if (cachedBackground != null) {
				// The old image is disposed later on the UI thread through asyncExec, not right
				// away.
				Display.getCurrent().asyncExec(
						new DisposeCachedImageRunnable(cachedBackground));
			}
			cachedBackground = new Image(rootComposite.getDisplay(),
					clientArea.width, clientArea.height);
			cachedSize = new Point(clientArea.width, clientArea.height);
			GC gc = new GC(cachedBackground);
			gc.setBackground(contentsBackground);
			// fill with the contents background color
			gc.fillRectangle(0, 0, clientArea.width, clientArea.height);
			
			Image buttonBarBgImage = branding.getButtonBarBackgroundImage();
			Rectangle bgImageSize = buttonBarBgImage.getBounds();
			// The button-bar image is anchored to the bottom-left corner. With a client height of
			// 400 and an image 50 high, it is drawn at y=350.
			gc.drawImage(buttonBarBgImage, 0, clientArea.height - bgImageSize.height);
			gc.dispose();
			rootComposite.setBackgroundImage(cachedBackground);
		}
		return cachedBackground;
	}

	public int getCommonIndent() {
		return branding.getParentBranding().getCommonIndent();
	}

	public Image getRadioButtonImage(boolean selected, boolean focus) {
		return branding.getParentBranding().getRadioButtonImage(selected, focus);
	}
	
	public Image getCheckboxImage(boolean selected, boolean focus) {
		return branding.getParentBranding().getCheckboxImage(selected, focus);
	}

	/**
	 * Runs when the root composite is disposed. The cached image goes through asyncExec, like in
	 * getBackgroundImage.
	 */
	public void widgetDisposed(DisposeEvent e) {
		contentsBackground.dispose();
		buttonBackground.dispose();
		gray.dispose();
        if (cachedBackground != null) {
        	Display.getCurrent().asyncExec(new DisposeCachedImageRunnable(cachedBackground));
        }
	}

	private final class DisposeCachedImageRunnable implements Runnable {
		private Image image;

		public DisposeCachedImageRunnable(Image image) {
			this.image = image;
		}

		public void run() {
			image.dispose();
		}
	}

	/**
	 * Fills only with the contents color, unlike the cached image, which also carries the
	 * button-bar image.
	 */
	public void drawBackground(GC gc, Rectangle clientArea) {
		gc.setBackground(contentsBackground);
		gc.fillRectangle(0, 0, clientArea.width, clientArea.height);
	}

	private final class ButtonSelectionListener extends SelectionAdapter {
		private int buttonId;

		public ButtonSelectionListener(int buttonId) {
			this.buttonId = buttonId;
		}
		public void widgetSelected(SelectionEvent event) {
			buttonPressed(buttonId);
		}
	}

	private final class DefaultButtonExecutionListener implements Listener {
		public void handleEvent(Event e) {
			// Other traversal kinds are ignored, and so is Return when no default button exists or
			// it is disabled.
			if (e.detail == SWT.TRAVERSE_RETURN) {
				if (defaultDialogButton != null && defaultDialogButton.isEnabled()) {
					buttonPressed(defaultDialogButton.getId());
				}
			}
		}
	}
	
	/**
	 * A true flag sends the call through the one-argument configureShell, including any subclass
	 * override, and so adds the font and colors below. A false flag applies only the JFace base
	 * setup.
	 */
	protected void configureShell(Shell shell, boolean callOverriden) {
		
		if (callOverriden) {
			configureShell(shell);
		} else {
			super.configureShell(shell);
		}
	} 
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (shell.getParent() != null) {
			shell.setFont(shell.getParent().getShell().getFont());
		}
		shell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// INHERIT_FORCE pushes the white shell background down to all child controls.
		shell.setBackgroundMode(SWT.INHERIT_FORCE);
	}
}
