/*
 * Lists the processors, by id, that MRunInherited.applyModificationsTo removes from a base run.
 */
package com.privavik.pulse.installer.model;

import java.util.List;

public class MRunSkipProcessors {
    private List<MRunSkipProcessor> processors;
    
    public void setProcessors(List<MRunSkipProcessor> processors) {
        this.processors = processors;
    }
    
    public List<MRunSkipProcessor> getProcessors() {
        return this.processors;
    }
}
