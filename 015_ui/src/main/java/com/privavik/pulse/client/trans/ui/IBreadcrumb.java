/*
 * Supplies a label and attached data for one breadcrumb entry.
 */
package com.privavik.pulse.client.trans.ui;

public interface IBreadcrumb {
    public String getBreadcrumbLabel();
    public Object getBreadcrumbData();
}
