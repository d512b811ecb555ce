/*
 * Describes a named installer step as an id plus an ordered list of runs. Its helpers report
 * whether any run is inherited, look a run up by id, and give a short text form for logs.
 * hasDeltas answers false here, and a subclass overrides it to report pending modifications.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class MStep implements Serializable
{
    private static final long    serialVersionUID = -8685995083389466117L;
    private String               id;
    private String               name;
    private List<MRun>           runs;

    public String getName()
    {
        return this.name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public List<MRun> getRuns()
    {
        return this.runs;
    }

    public void setRuns(final List<MRun> runs)
    {
        this.runs = runs;
    }

    public void setId(final String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return this.id;
    }

    /**
     * Returns false when runs is null. Otherwise it is true as soon as one run is an
     * MRunInherited.
     */
    public boolean hasInherits()
    {
        if (this.runs == null)
            return false;
        for (MRun run : this.runs)
        {
            if (run instanceof MRunInherited)
                return true;
        }
        return false;
    }

    /**
     * Returns the first run whose id equals the argument, or null when there is no match or the
     * list is null.
     */
    public MRun getRunByID(String id)
    {
        if (this.runs == null)
            return null;
        for (MRun run : this.runs)
        {
            if (run.getId().equals(id))
                return run;
        }
        return null;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[step:");
        sb.append(getId());
        sb.append("]");
        return sb.toString();
    }

    /**
     * A plain step never carries modifications.
     */
    public boolean hasDeltas()
    {
        return false;
    }
}
