/*
 * Holds the processors that MRunInherited.applyModificationsTo adds to the end of the run's list.
 */
package com.privavik.pulse.installer.model;

import java.util.List;

public class MRunInsertEnd {
    private List<MProcessor> processors;
    
    public void setProcessors(List<MProcessor> processors) {
        this.processors = processors;
    }
    
    public List<MProcessor> getProcessors() {
        return this.processors;
    }
}
