/*
 * Models a sequence: an id, a key scope and an ordered list of steps, each with its own runs.
 * Several methods treat the runs of all steps as one flat list, counting across the steps in order
 * and skipping steps with no run list, so getTotalOverallRuns, getIndexedRun and
 * getStepForIndexedRun use the same numbering. Sequences sort by id.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.List;

public class MSequence implements Comparable<MSequence>, Serializable {

    private static final long serialVersionUID = -8685995083389466117L;

    private String id;
    private List<MStep> steps;
    private String keyScope;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public List<MStep> getSteps() {
        return steps;
    }

    public void setSteps( List<MStep> steps ) {
        this.steps = steps;
    }

    public int compareTo( MSequence s ) {
        if ( this == s )
            return 0;
        return this.id.compareTo( s.id );
    }

    /**
     * Walks the steps and subtracts each step's run count until the index falls inside one.
     * Example: with run counts 2 and 3, index 3 skips the first step (3-2=1) and lands in the
     * second; index 5 or more gives null.
     */
    public MStep getStepForIndexedRun( int runIndex ) {
        for ( MStep step : steps ) {
            if (step.getRuns() == null)
                continue;
            if ( runIndex < step.getRuns().size() )
                return step;
            runIndex -= step.getRuns().size();
        }
        return null;
    }
    
    /**
     * Same walk as getStepForIndexedRun, but returns the run itself. With counts 2 and 3, index 3
     * gives the second step's run at position 1.
     */
    public MRun getIndexedRun(int runIndex) {
        for (MStep step : this.steps) {
            if (step.getRuns() == null)
                continue;
            if (runIndex < step.getRuns().size())
                return step.getRuns().get(runIndex);
            runIndex -= step.getRuns().size();
        }
        return null;
    }

    /**
     * True if the run's id equals the id of the last run of any step, so a run with that id
     * elsewhere also counts as last.
     */
    public boolean isLastRun( MRun run ) {
        boolean gotLast = false;
        for ( MStep step : this.steps )
            if ( !step.getRuns().isEmpty() && step.getRuns().get( step.getRuns().size() - 1 ).getId().equals( run.getId() ) ) {
                gotLast = true;
                break;
            }
        return gotLast;
    }

    public int getTotalOverallRuns() {
        int numRuns = 0;
        for ( MStep step : this.steps ) {
            if (step.getRuns() == null)
                continue;
            numRuns += step.getRuns().size();
        }
        return numRuns;
    }
    
    @Override
    public String toString() {
        return this.id;
    }
    
    public String getKeyScope() {
        return this.keyScope;
    }
    
    public void setKeyScope(String keyScope) {
        this.keyScope = keyScope;
    }
    
    public MStep getStepByID(String stepId) {
        if (this.steps == null)
            return null;
        
        for (MStep step : this.steps)
            if (step.getId().equals(stepId))
                return step;
        
        return null;
    }
    
    /**
     * Returns null when the step id is unknown; otherwise the step's own lookup decides.
     */
    public MRun getRunByID(String stepId, String runId) {
        MStep step = getStepByID(stepId);
        if (step == null)
            return null;
        
        return step.getRunByID(runId);
    }
    
    /**
     * True as soon as one step is an MStepInherited or reports inherits of its own through
     * hasInherits.
     */
    public boolean hasInherits() {
        if (this.steps == null)
            return false;
        
        for (MStep step : this.steps)
            if (step instanceof MStepInherited)
                return true;
            else if (step.hasInherits())
                return true;
        
        return false;
    }
}
