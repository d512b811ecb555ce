/*
 * Holds the processors that MRunInherited.applyModificationsTo puts at the front of the run's
 * list.
 */
package com.privavik.pulse.installer.model;

import java.util.List;

public class MRunInsertBeginning {
    private List<MProcessor> processors;
    
    public void setProcessors(List<MProcessor> processors) {
        this.processors = processors;
    }
    
    public List<MProcessor> getProcessors() {
        return this.processors;
    }
}
