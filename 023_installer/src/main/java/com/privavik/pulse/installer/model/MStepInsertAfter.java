/*
 * Holds one insert-after directive: the id of the run to insert after and the runs to place
 * directly behind it.
 */
package com.privavik.pulse.installer.model;

import java.util.List;

public class MStepInsertAfter
{
    private String    id;
    private List<MRun> runs;

    public void setRuns(final List<MRun> runs)
    {
        this.runs = runs;
    }

    public List<MRun> getRuns()
    {
        return this.runs;
    }

    public void setId(final String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return this.id;
    }
}
