/*
 * Holds a software entry's update sites, requirements and an inclusion string, and gives entries a
 * natural order so they can live in sorted sets. Ordering compares the requirement sets first and
 * then the update-site sets, one element at a time. Only when both match does it fall back to the
 * identity hash, so two distinct entries with equal contents still compare as different.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedSet;

public class MSoftware implements Comparable<MSoftware>, Serializable
{
    private static final long             serialVersionUID = -8685995083389466117L;
    private SortedSet<MUpdateSite>        updateSites;
    private SortedSet<MRequirement>       requirements;
    private String                        inclusion;

    public SortedSet<MUpdateSite> getUpdateSites()
    {
        return updateSites;
    }

    public void setUpdateSites(SortedSet<MUpdateSite> updateSites)
    {
        this.updateSites = updateSites;
    }

    public SortedSet<MRequirement> getRequirements()
    {
        return requirements;
    }

    public void setRequirements(SortedSet<MRequirement> requirements)
    {
        this.requirements = requirements;
    }

    public void setInclusion(String inclusion)
    {
        this.inclusion = inclusion;
    }

    public String getInclusion()
    {
        return inclusion;
    }

    /**
     * Equal references short-circuit to 0. Otherwise requirements decide first and update sites
     * break ties, so a difference in requirements always wins over any difference in sites.
     */
    public int compareTo(MSoftware that)
    {
        if (this == that)
        {
            return 0;
        }
        int result = compareCollection(this.requirements, that.requirements);
        if (result != 0)
            return result;
        result = compareCollection(this.updateSites, that.updateSites);
        if (result != 0)
            return result;
        // fall back to identity hash so distinct instances are kept apart in sorted sets
        return getObjectHashCode() - that.getObjectHashCode();
    }

    private final int getObjectHashCode()
    {
        return super.hashCode();
    }

    /**
     * A null set and an empty set count as the same. Either one sorts before a set with elements:
     * for example, null against a one-element set gives -1.
     */
    private <M extends Comparable<M>> int compareCollection(final SortedSet<M> c1, final SortedSet<M> c2)
    {
        if (isNullOrEmpty(c1))
        {
            if (isNullOrEmpty(c2))
                return 0;
            else
                return -1;
        }
        else if (isNullOrEmpty(c2))
        {
            return 1;
        }
        // Sets of different size are ordered by size alone, so a 2-element set sorts before a
        // 3-element set whatever their contents.
        int result = c1.size() - c2.size();
        if (result != 0)
            return result;
        Iterator<M> i1 = c1.iterator();
        Iterator<M> i2 = c2.iterator();
        while (i1.hasNext())
        {
            // i2.next() cannot run out here, because both sets have already been found to have the
            // same size.
            result = compareWithNulls(i1.next(), i2.next());
            if (result != 0)
                return result;
        }
        return 0;
    }

    private <M extends Comparable<M>> boolean isNullOrEmpty(final SortedSet<M> c)
    {
        return c == null || c.isEmpty();
    }

    /**
     * A null element sorts before a non-null one, and two nulls are equal. Non-null elements use
     * their own compareTo.
     */
    private <M extends Comparable<M>> int compareWithNulls(final M o1, final M o2)
    {
        if (o1 == null)
        {
            if (o2 == null)
                return 0;
            else
                return -1;
        }
        else if (o2 == null)
        {
            return 1;
        }
        return o1.compareTo(o2);
    }
}
