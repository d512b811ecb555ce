/*
 * Holds a sorted parameter set that can be merged with another one.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MParameters {

    private SortedSet<MParam> params;

    public SortedSet<MParam> getParams() {
        return this.params;
    }

    public void setParams( SortedSet<MParam> params ) {
        this.params = params;
    }

    /**
     * Incoming entries win: equal ones are removed first, because addAll keeps an element the set
     * already holds. With no set yet, the other object's set itself is adopted, not copied.
     */
    public void mergeWith( MParameters parameters ) {
        if (this.params == null)
            this.params = parameters.params;
        else if (parameters.params != null) { 
            this.params.removeAll(parameters.params);
            this.params.addAll(parameters.params);
        }
    }
}
