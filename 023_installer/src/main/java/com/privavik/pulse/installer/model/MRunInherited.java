/*
 * Describes edits that an inherited run applies to a base run: processors to skip, and processors
 * to insert after a named processor, at the beginning and at the end. It also records the step and
 * run ids it refers to. applyModificationsTo builds a new MRun and leaves the base run's processor
 * list untouched. The edit fields are transient, so after serialization only the ids and the MRun
 * fields remain.
 */
package com.privavik.pulse.installer.model;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MRunInherited extends MRun {
    
    private static final long serialVersionUID = -8685995083389466117L;

    private String stepId;
    private String runId;
    private transient MRunInsertBeginning insertBeginning;
    private transient List<MRunInsertAfter> insertAfters;
    private transient MRunInsertEnd insertEnd;
    private transient MRunSkipProcessors skipProcessors;
    
    public void setStepId(String id) {
        this.stepId = id;
    }
    
    public String getStepId() {
        return this.stepId;
    }

    public void setRunId(String id) {
        this.runId = id;
    }
    
    public String getRunId() {
        return this.runId;
    }
    
    public void setInsertBeginning(MRunInsertBeginning insertBeginning) {
        this.insertBeginning = insertBeginning;
    }
    
    public MRunInsertBeginning getInsertBeginning() {
        return this.insertBeginning;
    }
    
    public void setInsertAfters(List<MRunInsertAfter> insertAfters) {
        this.insertAfters = insertAfters;
    }
    
    public List<MRunInsertAfter> getInsertAfters() {
        return this.insertAfters;
    }
    
    public void setInsertEnd(MRunInsertEnd insertEnd) {
        this.insertEnd = insertEnd;
    }
    
    public MRunInsertEnd getInsertEnd() {
        return this.insertEnd;
    }
    
    public void setSkipProcessors(MRunSkipProcessors skipProcessors) {
        this.skipProcessors = skipProcessors;
    }
    
    public MRunSkipProcessors getSkipProcessors() {
        return this.skipProcessors;
    }
    
    /**
     * True if any edit is present. An empty insert-after list counts as no edit, but beginning,
     * end or skip holders count once set, even if their own lists are empty.
     */
    public boolean hasModifications() {
        if ( this.insertBeginning != null )
            return true;
        if ( this.insertAfters != null && !this.insertAfters.isEmpty() )
            return true;
        if ( this.insertEnd != null )
            return true;
        if ( this.skipProcessors != null )
            return true;
        return false;
    }
    
    public MRun applyModificationsTo(MRun run) {
        // Works on a copy, so the edits never change the base run's own processor list.
        List<MProcessor> resultProcessors = new ArrayList<MProcessor>(run.getProcessors());
        if (this.skipProcessors != null) {
            Set<String> skipIds = new HashSet<String>();
            for (MRunSkipProcessor p : this.skipProcessors.getProcessors())
                skipIds.add(p.getId());
            // Each skip id removes only the first processor that carries it, because the id leaves
            // skipIds once matched. Ids still left afterwards were never found and cause an
            // IllegalArgumentException.
            Iterator<MProcessor> processors = resultProcessors.iterator();
            while (processors.hasNext()) {
                String pid = processors.next().getId();
                if (skipIds.contains(pid)) {
                    processors.remove();
                    skipIds.remove(pid);
                }
            }
            if (!skipIds.isEmpty())
                throw new IllegalArgumentException(MessageFormat.format(
                        "<skip-proccessors/> references unknown IDs {0} in <inherited-run/>", skipIds));
        }
        
        if (this.insertAfters != null) {
            // Insert-afters apply in order to the current list, so a later one can target
            // processors added by an earlier one. Each inserts after the first processor with that
            // id.
            for(MRunInsertAfter insertAfter : this.insertAfters) {
                int index = indexOf(resultProcessors, insertAfter.getId());
                if (index == -1)
                    throw new IllegalArgumentException(MessageFormat.format(
                            "<insert-after/> references unknown ID [{0}] in <inherited-run/>", insertAfter.getId()));
                resultProcessors.addAll(index + 1, insertAfter.getProcessors());
            }
        }
        
        // Beginning and end inserts come after skips and insert-afters, so those cannot remove or
        // target processors added here. Example: with base [a,b,c], skipping b gives [a,c];
        // inserting [x] after a gives [a,x,c]; beginning [s] and end [e] then give [s,a,x,c,e].
        if (this.insertBeginning != null) {
            resultProcessors.addAll(0, this.insertBeginning.getProcessors());
        }
        
        if (this.insertEnd != null) {
            resultProcessors.addAll(this.insertEnd.getProcessors());
        }
        
        MRun result = new MRun();
        result.setFilter(run.getFilter());
        result.setId(run.getId());
        result.setKeyScope(run.getKeyScope());
        result.setModule(run.getModule());
        // Every field but the processor list comes from the base run, and the redirect set is
        // shared, not copied.
        result.setOnRedirects(run.getOnRedirects());
        result.setProcessors(resultProcessors);
        
        return result;
    }

    /**
     * Returns the position of the first processor with the given id, or -1 if there is none.
     */
    private int indexOf(List<MProcessor> processors, String processorId) {
        for (int i = 0; i < processors.size(); i++)
            if (processors.get(i).getId().equals(processorId))
                return i;
        return -1;
    }
}
