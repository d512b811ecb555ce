/*
 * Holds the id of the processor after which MRunInherited.applyModificationsTo inserts this
 * processor list.
 */
package com.privavik.pulse.installer.model;

import java.util.List;

public class MRunInsertAfter {
    private String id;
    private List<MProcessor> processors;
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getId() {
        return this.id;
    }
    
    public void setProcessors(List<MProcessor> processors) {
        this.processors = processors;
    }
    
    public List<MProcessor> getProcessors() {
        return this.processors;
    }
}
