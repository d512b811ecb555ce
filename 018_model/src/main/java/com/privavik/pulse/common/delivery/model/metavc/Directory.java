/*
 * Models one directory of a versioned file tree: a path, a sync policy and its files, kept in a
 * set sorted by virtual path. Directories order by path, which lets DirectoryStructure keep them
 * sorted. Files can be found one at a time or all at once as a path-keyed map.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dir")
public class Directory extends ModelObject implements Comparable<Directory> {
	
	private String path;
	/**
	 * Ordered and deduplicated by VCFile.compareTo, so adding a file whose virtual path is already
	 * present leaves the existing file in place.
	 */
	private SortedSet<VCFile> files = new TreeSet<VCFile>();
	private SyncPolicyType policy;
	
	@XmlAttribute(required = true)
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlElement(name = "file")
	public SortedSet<VCFile> getFiles() {
		return files;
	}

	public void addFile(VCFile file) {
		if (files == null)
			files = new TreeSet<VCFile>();
		this.files.add(file);
	}

	public void setFiles(SortedSet<VCFile> files) {
		this.files = files;
	}

	public int compareTo(Directory another) {
		if (this == another)
			return 0;
		return CompareUtil.nullSafeCompare(this.getPath(), another.getPath());
	}
	
	public VCFile getVCFile(String virtualPath) {
		VCFile found = null;
		for (VCFile vcFile : this.getFiles()) {
			// A null virtualPath never matches, so the method returns null for it instead of
			// failing.
			if (virtualPath != null && vcFile.getVirtualPath().equals(virtualPath)) {
				found = vcFile;
				break;
			}
		}
		return found;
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

	@XmlAttribute
	public SyncPolicyType getPolicy() {
		return policy;
	}

	public void setPolicy(SyncPolicyType policy) {
		this.policy = policy;
	}

	/**
	 * @return the files mapped by {@link VCFile#getVirtualPath()}
	 */
	public Map<String, VCFile> toFilesMap() {
		Map<String, VCFile> ret = new HashMap<String, VCFile>();
		for (VCFile each : getFiles()) {
			// Keys are unique because the set already holds one file per path.
			ret.put(each.getVirtualPath(), each);
		}
		return ret;
	}
}
