/*
 * Describes one file under version control: its virtual path, an optional differing server path,
 * name, size, timestamp, checksum, and deleted and force flags, all as XML attributes. Paths are
 * stored with forward slashes. The server path is kept only when it differs from the virtual path,
 * so getServerPath can fall back to the virtual path. Files order and hash by virtual path alone,
 * while equals also compares size, checksum and timestamp, the last with a tolerance.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "file")
public class VCFile implements Comparable<VCFile> {
	private String path;
	private String serverPath;
	private String fileName;
	private long lastModified;
	private String checkSum;
	private long length;
	private boolean deleted;
	private boolean forceOverwrite;

	@XmlAttribute(name = "path")
	public String getVirtualPath() {
		return path;
	}

	public void setVirtualPath(String path) {
		if (path != null) {
			// Example: a\b\c.txt becomes a/b/c.txt before it is stored and compared.
			path = path.replace("\\", "/");
		}
		this.path = path;
		// Setter order doesn't matter: whichever of the two paths is set second, an equal server
		// path is cleared.
		if (path != null && serverPath != null && path.equals(serverPath)) {
			serverPath = null;
		}
	}

	/**
	 * Set the serverPath if differs from path
	 */
	public void setActualServerPath(String serverPath) {
		if (serverPath != null) {
			serverPath = serverPath.replace("\\", "/");
		}
		this.serverPath = serverPath;
		if (path != null && serverPath != null && path.equals(serverPath)) {
			this.serverPath = null;
		}
	}

	@XmlAttribute
	public String getActualServerPath() {
		return serverPath;
	}

	public String getServerPath() {
		if (serverPath != null) {
			return serverPath;
		}
		return path;
	}

	@XmlAttribute(name = "fileName")
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String lastSegment) {
		this.fileName = lastSegment;
	}

	public int compareTo(VCFile another) {
		if (this == another)
			return 0;

		// The virtual path must be non-null for ordering, and sorted sets keep one file per path
		// whatever its other attributes.
		return this.getVirtualPath().compareTo(another.getVirtualPath());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("path = ");
		builder.append(path);
		builder.append("]");
		return builder.toString();
	}

	@XmlAttribute(name = "lastModified")
	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	@XmlAttribute(name = "checksum")
	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String md5) {
		this.checkSum = md5;
	}

	@XmlAttribute(name = "length")
	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	@XmlAttribute(name = "deleted")
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VCFile))
			return false;
		// Example: lastModified values of 1000 and 3400 differ by 2400 and can match, while 1000
		// and 3500 differ by 2500 and can't.
		VCFile other = (VCFile) obj;
		// timestamps less than 2.5 seconds apart count as equal
		if (Math.abs(getLastModified() - other.getLastModified()) < 2500 && getLength() == other.getLength()
				&& getVirtualPath().equals(other.getVirtualPath()) && (getCheckSum() == null ? other.getCheckSum() == null : getCheckSum().equals(other.getCheckSum()))) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes by path only, which equal files always share.
		return getVirtualPath().hashCode();
	}

	@XmlAttribute(name = "force")
	public boolean isForceOverwrite() {
		return forceOverwrite;
	}

	public void setForceOverwrite(boolean forceOverwrite) {
		this.forceOverwrite = forceOverwrite;
	}
}
