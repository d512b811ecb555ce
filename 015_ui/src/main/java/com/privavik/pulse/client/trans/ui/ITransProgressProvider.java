/*
 * Supplies ITransProgressMonitor instances to code that reports progress.
 */
package com.privavik.pulse.client.trans.ui;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;

public interface ITransProgressProvider {

  ITransProgressMonitor newProgressMonitor();

}
