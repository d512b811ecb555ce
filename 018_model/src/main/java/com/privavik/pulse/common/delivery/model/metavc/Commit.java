/*
 * Represents one numbered commit in a version history, written to XML as a version element. It has
 * comment, unchanged-file and metadata children and number, user and committedon attributes.
 * Commits order by their number read as an OSGi version, so a sorted set of them ends with the
 * highest number. A fallback ordering keeps sorting possible when numbers don't parse.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.osgi.framework.Version;

@XmlRootElement(name = "version")
public class Commit implements Comparable<Commit> {
    private String comment;
    /**
     * Starts as an empty holder, so getUnchangedData is non-null for a new commit until it is
     * replaced.
     */
    private UnchangedOnComit unchangedData = new UnchangedOnComit();
    private CommitMetadata metadata;
    private String version;
    private String userId;
    private long committedOn;

    public Commit() {
    }

    @XmlElement
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @XmlElement(name = "unchanged")
    public UnchangedOnComit getUnchangedData() {
        return unchangedData;
    }

    public void setUnchangedData(UnchangedOnComit unchangedData) {
        this.unchangedData = unchangedData;
    }

    @XmlElement
    public CommitMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(CommitMetadata metadata) {
        this.metadata = metadata;
    }

    @XmlAttribute(name = "number")
    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Numbers are compared as OSGi versions. If either one can't be parsed, the failure is logged;
     * unparseable numbers order before parseable ones, and among themselves by text, missing first.
     */
    @Override
    public int compareTo(Commit o) {
        if (this == o)
            return 0;
        try {
            Version thisVersion = new Version(getVersion());
            Version thatVersion = new Version(o.getVersion());
            // Segments compare numerically: "1.10" sorts after "1.9", and "1.0" equals "1.0.0", so
            // a sorted set keeps only one of those two.
            return thisVersion.compareTo(thatVersion);
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING,
                    "Version " + getVersion() + " or " + o.getVersion() + " not a float", e);
            boolean thisValid = isValidVersion(getVersion());
            boolean thatValid = isValidVersion(o.getVersion());
            // Example: "1.2" against "beta" gives 1, which puts the parseable number later.
            if (thisValid != thatValid)
                return thisValid ? 1 : -1;
            if (getVersion() == null || o.getVersion() == null)
                return getVersion() == null ? (o.getVersion() == null ? 0 : -1) : 1;
            return getVersion().compareTo(o.getVersion());
        }
    }

    private static boolean isValidVersion(String v) {
        try {
            new Version(v);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @XmlAttribute(name = "user")
    public String getUserId() {
        if (userId == null) {
            // A missing user reads as "admin", so the marshalled user attribute is never empty for
            // lack of a value.
            return "admin";
        }

        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isPromotedVersion() {
        // Only the text is checked: "2.0" and "2.1.0" count as promoted, while "2.1" and "2.10"
        // don't.
        if (getVersion() != null && getVersion().endsWith(".0")) {
            return true;
        }
        return false;
    }

    @XmlAttribute(name = "committedon")
    public long getCommittedOn() {
        return committedOn;
    }

    public void setCommittedOn(long committedOn) {
        this.committedOn = committedOn;
    }
}
