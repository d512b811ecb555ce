/*
 * A single type combining Eclipse progress monitoring with showing and hiding details text.
 */
package com.privavik.pulse.client.common.widgets;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IProgressMonitorWithDetails extends IProgressMonitor, IDetailsRenderer {

}
