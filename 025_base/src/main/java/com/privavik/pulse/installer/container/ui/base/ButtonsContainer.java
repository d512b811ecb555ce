/*
 * Builds the wizard's bottom bar with back, forward and cancel buttons styled from branding, and
 * routes their clicks to the IGUIContainer's goBack, goForward and cancel. update copies a page's
 * enabled states and labels onto the buttons and lays them out again. The inner ButtonsLayout
 * gives all three buttons the size of the largest one and right-aligns them, with a wider gap
 * before cancel.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransButton;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

public class ButtonsContainer extends TransComposite {

    private TransButton backButton;
    private TransButton forwardButton;
    private TransButton cancelButton;

    public ButtonsContainer(final IShellBrandingContext branding,
            Composite parent, PageToolkit toolkit, final IGUIContainer container) {
        super("buttonsbar", branding, parent, SWT.DOUBLE_BUFFERED, branding.isFlatTheme());

        ButtonsLayout layout = new ButtonsLayout();
        // The right margin comes from branding and spacing is the gap between back and forward;
        // ButtonsLayout adds 14 more pixels before cancel.
        layout.right = branding.getCommonIndent();
        layout.spacing = 6;
        setLayout(layout);

        Label zeroXZeroLabel = new Label(this, SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, true);
        data.widthHint = 0;
        data.heightHint = 0;
        zeroXZeroLabel.setLayoutData(data);

        // Non-installer shells get a light grey bar; a content background color, when branding has
        // one, replaces it because it is set afterwards.
        if (!branding.isInstaller()) {
            setBackground(new Color(getDisplay(), 235, 235, 235));
        }
        if (branding.getContentBackgroundColor() != null) {
            setBackground(branding.getContentBackgroundColor());
        }
        final Color backgroundColor = branding.getButtonsBackgroundColor();
        final Color foregroundColor = branding.getButtonsForegroundColor();
        // Button colors apply only in installer mode and only for colors that branding provides.
        final boolean stileBTNBackground = backgroundColor != null
                && branding.isInstaller();
        final boolean stileBTNForegroundColor = foregroundColor != null
                && branding.isInstaller();

        backButton = new TransButton("wizardbackbutton", branding, this);
        backButton.setText("Go Back");
        backButton.setAlignment(SWT.CENTER);
        backButton.setVerticalAlignment(SWT.CENTER);
        backButton.setType(SWT.PUSH);
        backButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
                false));
        // The drop effect is off when branding asks for a flat title.
        backButton.setDropEffect(!branding.isFlatTitle());
        if (stileBTNBackground)
            backButton.setBackground(backgroundColor);
        if (stileBTNForegroundColor)
            backButton.setOverrideForeground(foregroundColor);
        toolkit.adaptFont(backButton);

        forwardButton = new TransButton("wizardforwardbutton", branding, this);
        forwardButton.setText("Continue");
        forwardButton.setAlignment(SWT.CENTER);
        forwardButton.setVerticalAlignment(SWT.CENTER);
        forwardButton.setType(SWT.PUSH);
        forwardButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
                false));
        forwardButton.setDropEffect(!branding.isFlatTitle());
        if (stileBTNBackground)
            forwardButton.setBackground(backgroundColor);
        if (stileBTNForegroundColor)
            forwardButton.setOverrideForeground(foregroundColor);
        toolkit.adaptFont(forwardButton);

        cancelButton = new TransButton("wizardcancelbutton", branding, this);
        cancelButton.setText("Cancel");
        cancelButton.setAlignment(SWT.CENTER);
        cancelButton.setVerticalAlignment(SWT.CENTER);
        cancelButton.setType(SWT.PUSH);
        cancelButton.setDropEffect(!branding.isFlatTitle());
        data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        data.horizontalIndent = 10;
        cancelButton.setLayoutData(data);
        if (stileBTNBackground)
            cancelButton.setBackground(backgroundColor);
        if (stileBTNForegroundColor)
            cancelButton.setOverrideForeground(foregroundColor);
        toolkit.adaptFont(cancelButton);

        // One listener serves all three buttons and tells them apart by widget identity.
        SelectionAdapter listener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (e.widget == backButton) {
                    container.goBack();
                } else if (e.widget == forwardButton) {
                    container.goForward();
                } else if (e.widget == cancelButton) {
                    container.cancel();
                }
            }
        };

        backButton.addSelectionListener(listener);
        forwardButton.addSelectionListener(listener);
        cancelButton.addSelectionListener(listener);
    }

    public void update(IContentPage page) {
        // With no page every button is disabled and the labels keep their last text.
        if (page == null) {
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
            cancelButton.setEnabled(false);
        } else {
            backButton.setEnabled(page.canGoBack());
            backButton.setText(page.getBackText());
            // Forward is enabled only while the page reports itself complete.
            forwardButton.setEnabled(page.isComplete());
            forwardButton.setText(page.getForwardText());
            cancelButton.setEnabled(page.canCancel());
            cancelButton.setText(page.getCancelText());
        }
        // Laid out again because new labels can change the widest button and so the size of every
        // button.
        layout(true);
    }

    private final class ButtonsLayout extends Layout {

        public int right;
        public int spacing;
        public int textpadding = 6;

        /**
         * Hints are ignored. Width is three buttons, two spacings and the 14-pixel cancel gap;
         * with 80-pixel buttons and spacing 6 that is 240 + 12 + 14 = 266.
         */
        protected Point computeSize(Composite composite, int wHint, int hHint,
                boolean flushCache) {
            Point buttonsSize = calculateButtonSize();
            return new Point(buttonsSize.x * 3 + spacing * 2 + 14,
                    buttonsSize.y);
        }

        protected void layout(Composite composite, boolean flushCache) {
            Point buttonsSize = calculateButtonSize();

            Rectangle crect = composite.getBounds();
            // Right-aligned start. For example, width 500, button 80, spacing 6 and right 10 give
            // back at 224, forward at 310 and cancel at 410, ending at 490.
            int offset = crect.width
                    - (buttonsSize.x * 3 + spacing * 2 + 14 + right);
            // Centers vertically and shifts down one pixel; a 40-pixel bar with 26-pixel buttons
            // gives (40 - 26) / 2 + 1 = 8.
            int yOffset = (crect.height - buttonsSize.y) / 2 + 1;

            layout(backButton, offset, yOffset, buttonsSize);
            offset += (buttonsSize.x + spacing);
            layout(forwardButton, offset, yOffset, buttonsSize);
            // Forward's width, the spacing and 14 extra pixels set cancel apart from the
            // navigation pair.
            offset += (buttonsSize.x + spacing + 14);

            layout(cancelButton, offset, yOffset, buttonsSize);
        }

        private void layout(TransButton button, int offset, int yOffset,
                Point buttonsSize) {
            button.setBounds(offset, yOffset, buttonsSize.x, buttonsSize.y);
        }

        /**
         * Width and height are separate maxima, so the result can pair the widest button's width
         * with the tallest button's height.
         */
        private Point calculateButtonSize() {
            Point result = new Point(0, 0);
            update(result, backButton);
            update(result, forwardButton);
            update(result, cancelButton);

            return result;
        }

        private void update(Point result, TransButton button) {
            // (-1, -1) is SWT.DEFAULT for both hints, giving the preferred size; textpadding is
            // added on each side, so a preferred width of 68 becomes 80.
            Point size = button.computeSize(-1, -1);
            size.x += textpadding * 2;
            result.x = Math.max(size.x, result.x);
            result.y = Math.max(size.y, result.y);
        }
    }
}
