/*
 * Holds the runs that an inherited step appends after all other runs.
 */
package com.privavik.pulse.installer.model;

import java.util.List;

public class MStepInsertEnd
{
    private List<MRun> runs;

    public void setRuns(final List<MRun> runs)
    {
        this.runs = runs;
    }

    public List<MRun> getRuns()
    {
        return this.runs;
    }
}
