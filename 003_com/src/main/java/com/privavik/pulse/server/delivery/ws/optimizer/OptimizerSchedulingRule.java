/*
 * Scheduling rule under which any two OptimizerSchedulingRule instances contain and conflict with
 * each other, so jobs holding them never run concurrently.
 */
package com.privavik.pulse.server.delivery.ws.optimizer;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class OptimizerSchedulingRule implements ISchedulingRule {

    public OptimizerSchedulingRule() {
    }

    public boolean contains(ISchedulingRule rule) {
        return (rule instanceof OptimizerSchedulingRule);
    }

    public boolean isConflicting(ISchedulingRule rule) {
        return (rule instanceof OptimizerSchedulingRule);
    }

}
