/*
 * A do-nothing version of the monitor contract, built on the platform's null monitor, that ignores
 * details and titles.
 */
package com.privavik.pulse.client.common.widgets;

import org.eclipse.core.runtime.NullProgressMonitor;

public class NullTransProgressMonitor extends NullProgressMonitor implements ITransProgressMonitor {

    @Override
    public void showDetails(String mainMessage) {
    }

    @Override
    public void hideDetails() {
    }

    @Override
    public void setOverallTitle(String title) {
    }

    /**
     * Ignores totalWork and hands back this same monitor, so any child shares its cancel state.
     */
    public IProgressMonitorWithDetails newChild(int totalWork) {
        return this;
    }

    @Override
    public double getWorked() {
        // Reports zero no matter how much work was reported.
        return 0;
    }

}
