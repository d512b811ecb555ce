/*
 * Holds the whole versioned tree as a version label plus a set of directories sorted by path,
 * marshalled with its properties in alphabetical order. Directories can be added, removed, looked
 * up by exact path or listed by path. Files are located across directories by path prefix.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "directory-structure")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class DirectoryStructure extends ModelObject {
	/**
	 * Uniqueness follows Directory.compareTo, so a second directory with an existing path is not
	 * added. removeDirectory drops whichever stored directory has the same path.
	 */
	private SortedSet<Directory> directories = new TreeSet<Directory>();
	private String version;

	@XmlElement(name = "dir")
	public SortedSet<Directory> getDirectories() {
		return directories;
	}

	public void setDirectories(SortedSet<Directory> directories) {
		this.directories = directories;
	}


	public void addDirectory(Directory directory) {
		if (directories == null)
			directories = new TreeSet<Directory>();
		this.directories.add(directory);
	}

	public Directory getDirectory(String virtualPath) {
		Directory found = null;
		for (Iterator<Directory> iterator = directories.iterator(); iterator.hasNext();) {
			Directory directory = iterator.next();
			// virtualPath must be non-null. The scan stops at the first exact, case-sensitive
			// match.
			if (virtualPath.equals(directory.getPath())) {
				found = directory;
				break;
			}
		}
		
		return found;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	@XmlAttribute
	public String getVersion() {
		return version;
	}

	public void removeDirectory(Directory directory2Remove) {
		this.directories.remove(directory2Remove);
	}

	public Set<String> getDirectoryPaths() {
		// A new unordered copy, so changing it doesn't touch the directories.
		Set<String> paths = new HashSet<String>();
		for (Iterator iterator = directories.iterator(); iterator.hasNext();) {
			Directory  directory = (Directory) iterator.next();
			paths.add(directory.getPath());
		}
		
		return paths;
	}	
	
	/**
	 * The lookup tries each directory, in ascending path order, whose path is a plain string
	 * prefix of virtualPath, and returns the first file found. With "src" and "src/main",
	 * "src/main/A.java" is looked up in "src" and then in "src/main".
	 */
	public VCFile getVCFile(String virtualPath) {
		for (Iterator iterator = this.directories.iterator(); iterator.hasNext();) {
			Directory directory = (Directory) iterator.next();
			// A directory that prefixes the path but lacks the file doesn't stop the search, so
			// deeper directories are still tried.
			if (virtualPath.startsWith(directory.getPath())) {
				VCFile found = directory.getVCFile(virtualPath);
				if (found != null)
					return found;
			}			
		}
		return null;
	}
	
	

}
