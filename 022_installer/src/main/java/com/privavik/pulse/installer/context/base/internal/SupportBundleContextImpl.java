/*
 * Keeps the support bundle file in the shared context data under a single key, and validation
 * always reports OK.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ISupportBundleContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SupportBundleContextImpl extends TypedContext implements
        ISupportBundleContext {
    private static final String SUPPORT_BUNDLE = "support.bundle";

    public IStatus validate() {
        return Status.OK_STATUS;
    }

    @Override
    public void setSupportBundle(File bundle) {
        this.data.setData(SUPPORT_BUNDLE, bundle);
    }

    @Override
    public File getSupportBundle() {
        // The cast assumes that only setSupportBundle writes this key; any other type stored under
        // it would fail here with a ClassCastException.
        return (File) this.data.getData(SUPPORT_BUNDLE);
    }
}
