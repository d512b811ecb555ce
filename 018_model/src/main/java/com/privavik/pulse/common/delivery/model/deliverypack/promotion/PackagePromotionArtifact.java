package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Information about artifacts generated during promotion
 */
public class PackagePromotionArtifact extends ModelObject implements Comparable<PackagePromotionArtifact> {

    /**
     * Artifact type
     */
    public enum ArtifactType {
        /**
         * Written by constant name as the type attribute, so renaming a constant changes the
         * stored XML.
         */
        ONLINE_INSTALLER, OFFLINE_INSTALLER, META_SITE, PORTAL_INSTALLER
    }

    private long fileSize;
    private String fileName;
    private ArtifactType type;
    private String os;
    private String checksum;

    /** Signing level (set for signed artifacts only). */
    private Version signingLevel;

    /** Signing time stamp (valid if signingLevel set). */
    private long signedAt;

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @XmlAttribute
    public long getFileSize() {
        return fileSize;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @XmlAttribute
    public String getFileName() {
        return fileName;
    }

    public void setType(ArtifactType type) {
        this.type = type;
    }

    @XmlAttribute
    public ArtifactType getType() {
        return type;
    }

    /**
     * @return the os
     */
    @XmlAttribute(name = "os")
    public String getOS() {
        return os;
    }

    /**
     * @param os
     *            the os to set
     */
    public void setOS(String os) {
        this.os = os;
    }

    @XmlAttribute
    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * fileName must be non-null and at least 11 characters long, or this throws
     * NullPointerException or StringIndexOutOfBoundsException. A 16-character name yields its last
     * 5 characters.
     */
    public String getInstallerName() {
        // strips the fixed 11-character file name prefix
        return fileName.substring(11);
    }

    /**
     * Returns signing level.
     *
     * @return signing level or <code>null</code> if not signed
     */
    @XmlJavaTypeAdapter(VersionXmlAdapter.class)
    @XmlAttribute(name = "signing-level")
    public Version getSigningLevel() {
        return signingLevel;
    }

    /**
     * Sets signing level.
     *
     * @param signingLevel signing level or <code>null</code> if not signed
     */
    public void setSigningLevel(Version signingLevel) {
        this.signingLevel = signingLevel;
    }

    /**
     * Returns signing time stamp.
     * @return signing time stamp or <code>0</code> if no time stamp
     */
    @XmlAttribute(name = "signed-at")
    public long getSignedAt() {
        return signedAt;
    }

    /**
     * Sets signing time stamp.
     * @param signedAt signing time stamp
     */
    public void setSignedAt(long signedAt) {
        this.signedAt = signedAt;
    }

    /**
     * Null file names sort last, and two null names compare as 0 whatever their types. Otherwise
     * names compare ignoring case, then types through CompareUtil. Names that differ only in case
     * and share a type compare as 0, so a TreeSet keeps just one of them.
     */
    @Override
    public int compareTo(PackagePromotionArtifact that) {
        if (this == that) {
            return 0;
        }
        // file name
        if (getFileName() == null) {
            if (that.getFileName() == null) {
                return 0;
            }
            return 1;
        }

        if (that.getFileName() == null) {
            return -1;
        }
        int c = this.getFileName().compareToIgnoreCase(that.getFileName());
        if (c != 0) {
            return c;
        }

        return CompareUtil.nullSafeCompare(getType(), that.getType());
    }

}
