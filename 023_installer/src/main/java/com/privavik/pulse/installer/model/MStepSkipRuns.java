/*
 * Holds the list of skip entries whose ids name the base runs to remove.
 */
package com.privavik.pulse.installer.model;

import java.util.List;

public class MStepSkipRuns
{
    private List<MStepSkipRun> runs;

    public void setRuns(final List<MStepSkipRun> runs)
    {
        this.runs = runs;
    }

    public List<MStepSkipRun> getRuns()
    {
        return this.runs;
    }
}
