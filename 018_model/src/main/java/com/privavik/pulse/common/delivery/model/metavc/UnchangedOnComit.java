/*
 * Holds the sorted set of files a commit left unchanged, creating the set on the first add.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "unchanged")
public class UnchangedOnComit {
	private SortedSet<UnchangedFile> unchangedFiles;

	@XmlElement(name = "file")
	public SortedSet<UnchangedFile> getUnchangedFiles() {
		// Null until something is added or set.
		return unchangedFiles;
	}
	
	public void addUnchangedFiles(UnchangedFile file) {
		if (unchangedFiles == null)
			unchangedFiles = new TreeSet<UnchangedFile>();
		this.unchangedFiles.add(file);
	}

	public void setUnchangedFiles(SortedSet<UnchangedFile> unchangedFiles) {
		this.unchangedFiles = unchangedFiles;
	}
	
	@Override
	public String toString() {
		// Prints "null" when the set was never created, otherwise the set's text, such as
		// [a.txt:1.2].
		return String.valueOf(unchangedFiles);
	}

}
