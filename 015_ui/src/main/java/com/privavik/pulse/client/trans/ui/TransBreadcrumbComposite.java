/*
 * Holds breadcrumbs in an inner composite laid out in up to ten columns per grid row, placed
 * inside a single-column, margin-free grid and filled horizontally.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class TransBreadcrumbComposite extends TransComposite {

    private TransBreadcrumbGroup group;
    private Composite crumbsComposite;

    public TransBreadcrumbComposite(TransBreadcrumbGroup group, Composite parent) {
        super("breadcrumb", group.getBranding(), parent);
        this.group = group;
        GridLayout layout = new GridLayout(1, true);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 8;
        setLayout(layout);
        createCrumbsComposite();
    }

    public Composite getCrumbsComposite() {
        return crumbsComposite;
    }

    /**
     * Disposing the inner composite removes every crumb in it; callers must call
     * getCrumbsComposite again, because the old reference is disposed.
     */
    public void clearBreadcrumbs() {
        crumbsComposite.dispose();
        createCrumbsComposite();
    }

    private void createCrumbsComposite() {
        crumbsComposite = new TransComposite("crumbsgroup", group.getBranding(), this);
        GridLayout layout = new GridLayout(10, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        crumbsComposite.setLayout(layout);
        crumbsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

}
