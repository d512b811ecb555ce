/*
 * Holds the current page in a StackLayout whose margins equal the branding's common indent,
 * showing one page control at a time.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class InstallerContents extends TransComposite {

    private StackLayout stackLayout;

    public InstallerContents(IShellBrandingContext branding, Composite parent) {
        super("installercontents", branding, parent, branding.isFlatTheme());
        createContents();
    }

    private void createContents() {
        stackLayout = new StackLayout();
        stackLayout.marginWidth = stackLayout.marginHeight = branding
                .getCommonIndent();
        setLayout(stackLayout);
    }

    /**
     * The new page's control is built and put on top before the old one is disposed, so the stack
     * always has a visible page and only the latest page's control is kept; the container then
     * refreshes its buttons.
     */
    public void showPage(IContentPage page, IGUIContainer container) {
        Control oldPage = stackLayout.topControl;
        Control contents = page.createContents(this);
        stackLayout.topControl = contents;
        layout(true);
        if (oldPage != null) {
            oldPage.dispose();
        }
        container.updateButtons();
    }
}
