/*
 * Describes one run: an id, a module, a filter, a key scope, an ordered list of processors and a
 * sorted set of redirect rules. MRunInherited builds new MRun objects from a base run by editing
 * that processor list.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.List;
import java.util.SortedSet;

public class MRun implements Serializable {

    private static final long serialVersionUID = -8685995083389466117L;

    private String id;
    private String module;
    private String filter;
    /**
     * Order matters here: MRunInherited removes and inserts processors by position in this list.
     */
    private List<MProcessor> processors;
    private SortedSet<MOnRedirect> onRedirects;
    private String keyScope;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public String getModule() {
        return module;
    }

    public void setModule( String module ) {
        this.module = module;
    }

    public List<MProcessor> getProcessors() {
        return processors;
    }

    public void setProcessors( List<MProcessor> processors ) {
        this.processors = processors;
    }

    public SortedSet<MOnRedirect> getOnRedirects() {
        return onRedirects;
    }

    /**
     * Searches the redirects in sorted order and returns the first whose id equals redirectId, or
     * null if none does. Unlike the MProcessor version, it needs onRedirects to be set.
     */
    public MOnRedirect getOnRedirectById( String redirectId ) {
        for ( MOnRedirect or : onRedirects )
            if ( or.getId().equals( redirectId ) )
                return or;
        return null;
    }

    public void setOnRedirects( SortedSet<MOnRedirect> onRedirects ) {
        this.onRedirects = onRedirects;
    }

    public String getKeyScope() {
        return keyScope;
    }
    
    public void setKeyScope( String keyScope ) {
        this.keyScope = keyScope;
    }
    
    public void setFilter(String filter) {
        this.filter = filter;
    }
    
    public String getFilter() {
        return this.filter;
    }

    @Override
    public String toString() {
        // Prints as [run:id].
        return new StringBuilder("[run:").append(getId()).append("]").toString();
    }

}
