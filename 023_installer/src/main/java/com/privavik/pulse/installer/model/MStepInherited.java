/*
 * Describes a step that reuses a base step's runs and changes them with skip, insert-after,
 * insert-at-beginning and insert-at-end directives. applyModificationsTo applies the directives in
 * a fixed order to a copy of the base step's runs and returns a new plain MStep. For example, base
 * [a,b,c] with skip b, insert x after a, beginning s and end e gives [s,a,x,c,e].
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MStepInherited extends MStep
{
    private static final long       serialVersionUID = -8685995083389466117L;
    /**
     * The directive fields are transient, so Java serialization does not write them.
     */
    private transient MStepInsertBeginning    insertBeginning;
    private transient List<MStepInsertAfter>  insertAfters;
    private transient MStepInsertEnd          insertEnd;
    private transient MStepSkipRuns           skipRuns;

    public MStepInsertBeginning getInsertBeginning()
    {
        return this.insertBeginning;
    }

    public void setInsertBeginning(final MStepInsertBeginning insertBeginning)
    {
        this.insertBeginning = insertBeginning;
    }

    public List<MStepInsertAfter> getInsertAfters()
    {
        return this.insertAfters;
    }

    public void setInsertAfters(final List<MStepInsertAfter> insertAfters)
    {
        this.insertAfters = insertAfters;
    }

    public MStepInsertEnd getInsertEnd()
    {
        return this.insertEnd;
    }

    public void setInsertEnd(final MStepInsertEnd insertEnd)
    {
        this.insertEnd = insertEnd;
    }

    public MStepSkipRuns getSkipRuns()
    {
        return this.skipRuns;
    }

    public void setSkipRuns(final MStepSkipRuns skipRuns)
    {
        this.skipRuns = skipRuns;
    }

    @Override
    public boolean hasDeltas()
    {
        // A non-null but empty insert-after list does not count as a modification.
        return this.insertBeginning != null || this.insertEnd != null || (this.insertAfters != null && !this.insertAfters.isEmpty()) || this.skipRuns != null;
    }

    /**
     * Skips run first, so an insert-after that names a skipped id fails. Insert-afters then run in
     * list order against the current list, so one can target a run added by an earlier one. The
     * base step's own list is not modified.
     */
    public MStep applyModificationsTo(final MStep baseStep)
    {
        List<MRun> base = new ArrayList<MRun>(baseStep.getRuns());
        if (this.skipRuns != null)
        {
            Set<String> ids = new HashSet<String>();
            for (MStepSkipRun skip : this.skipRuns.getRuns())
            {
                ids.add(skip.getId());
            }
            Iterator<MRun> it = base.iterator();
            while (it.hasNext())
            {
                String id = it.next().getId();
                if (ids.contains(id))
                {
                    it.remove();
                    // Taking the id out of the set means that if two base runs share an id, only
                    // the first one is removed.
                    ids.remove(id);
                }
            }
            // Any id left over matched no run in the base list.
            if (!ids.isEmpty())
            {
                throw new IllegalArgumentException((new StringBuilder()).append("<skip-proccessors/> references unknown IDs ").append(ids).append(" in <inherited-step/>").toString());
            }
        }
        if (this.insertAfters != null)
        {
            for (MStepInsertAfter iaf : this.insertAfters)
            {
                int pos = indexOf(base, iaf.getId());
                if (pos == -1)
                {
                    throw new IllegalArgumentException((new StringBuilder()).append("<insert-after/> references unknown ID [").append(iaf.getId()).append("] in <inherited-step/>").toString());
                }
                // Inserting at pos + 1 places the runs right after the target. For example, target
                // at index 0 of [a,c] gives [a,x,c].
                base.addAll(pos + 1, iaf.getRuns());
            }
        }
        if (this.insertBeginning != null)
        {
            // Runs at the beginning are added after the insert-afters, so they cannot be anchors
            // for an insert-after.
            base.addAll(0, this.insertBeginning.getRuns());
        }
        if (this.insertEnd != null)
        {
            base.addAll(this.insertEnd.getRuns());
        }
        // The result keeps the base step's id and name.
        MStep step = new MStep();
        step.setId(baseStep.getId());
        step.setName(baseStep.getName());
        step.setRuns(base);
        return step;
    }

    private int indexOf(List<MRun> runs, String id)
    {
        for (int i = 0; i < runs.size(); i++)
        {
            if (runs.get(i).getId().equals(id))
                return i;
        }
        return -1;
    }
}
