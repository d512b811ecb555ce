/*
 * Describes one redirect rule: an id, the sequence it belongs to, an action string, a target and
 * an optional list of processors. Instances order and identify themselves by id alone, and the
 * action text is turned into an MOnActionType only when asked for.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;

public class MOnRedirect implements Comparable<MOnRedirect>, ISequenceIdentifier, IOnIdentifier, Serializable {

    private static final long serialVersionUID = -2598310469506842807L;

    private String id;
    private String sequence;
    private String action;
    private String to;
    private ArrayList<MProcessor> processors;

    public String getId() {
        return this.id;
    }

    public void setId( String id ) {
        this.id = id;
    }
    
    public String getSequence() {
        return this.sequence;
    }

    public void setSequence( String sequence ) {
        this.sequence = sequence;
    }
    
    public void setProcessors( ArrayList<MProcessor> processors ) {
        this.processors = processors;
    }
    
    public ArrayList<MProcessor> getProcessors() {
        return this.processors;
    }

    /**
     * Orders by id alone, so a SortedSet treats two redirects with the same id as one entry; both
     * ids must be non-null.
     */
    public int compareTo( MOnRedirect r ) {
        if ( this == r )
            return 0;
        return this.id.compareTo( r.id );
    }
    
    public void setAction( String action ) {
        this.action = action;
    }
    
    /**
     * Falls back to "goto" when no action was set, which matches the GOTO default that
     * getActionType gives for a null action.
     */
    public String getAction() {
        if (this.action == null)
            return "goto";
        return this.action;
    }
    
    public MOnActionType getActionType() {
        return MOnActionType.getActionType(this.action);
    }
    
    public String getOnIdentifier() {
        return this.id;
    }
    
    @Override
    public String toString() {
        // Prints the raw action field, so an unset action shows as null here even though getAction
        // reports goto.
        return MessageFormat.format(
            "[id: {0}, action: {1}, sequence: {2}]", 
            this.id, this.action, this.sequence);
        
    }

    public void setTo( String to ) {
        this.to = to;
    }
    
    public String getTo() {
        return this.to;
    }
}
