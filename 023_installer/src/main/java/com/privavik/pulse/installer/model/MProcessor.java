/*
 * Describes one processor: an id, a key scope, a filter string and a sorted set of redirect rules
 * that can be looked up by id.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

public class MProcessor implements Serializable {
    private static final long serialVersionUID = -42630113731404565L;
    private String id;
    private String keyScope;
    private SortedSet<MOnRedirect> onRedirects;
    private String filter;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public String getKeyScope() {
        return keyScope;
    }
    
    public void setKeyScope( String keyScope ) {
        this.keyScope = keyScope;
    }

    public SortedSet<MOnRedirect> getOnRedirects() {
        return onRedirects;
    }

    /**
     * Returns null when no redirects were set or none matches; otherwise the first redirect, in
     * sorted order, whose id equals redirectId. Each stored redirect needs a non-null id.
     */
    public MOnRedirect getOnRedirectById( String redirectId ) {
        if ( onRedirects == null )
            return null;
        for ( MOnRedirect or : onRedirects )
            if ( or.getId().equals( redirectId ) )
                return or;
        return null;
    }

    public void setOnRedirects( SortedSet<MOnRedirect> onRedirects ) {
        this.onRedirects = onRedirects;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
    
    public String getFilter() {
        return this.filter;
    }

    @Override
    public String toString() {
        // Prints as [processor:id] for log output.
        return new StringBuilder("[processor:").append(getId()).append("]").toString();
    }	
}
