package com.privavik.pulse.common.delivery.model.available.installers;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One commit in a promoted package's history: when it was made. Ordered by that time, oldest
 * first.
 */
public class CommitDescriptor implements Comparable<CommitDescriptor> {

    private long committedOn;

    @XmlAttribute(name = "committed-on")
    public long getCommittedOn() {
        return committedOn;
    }

    public void setCommittedOn(long committedOn) {
        this.committedOn = committedOn;
    }

    @Override
    public int compareTo(CommitDescriptor other) {
        return Long.compare(committedOn, other.committedOn);
    }
}
