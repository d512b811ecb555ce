/*
 * Holds one plug-in's identity and repository figures as a JAXB bean that also serves as an
 * IntelliJ plug-in descriptor. The id, name, version, category, downloads, rating and date become
 * attributes of the plugin-node element, and each dependency id becomes a repeated depends
 * element. The descriptor views, which are the plug-in id objects and the local path, are marked
 * transient and are built on demand from those fields. Dependencies stay plain id strings until
 * getDependentPluginIds turns them into PluginId objects.
 */
package com.privavik.secure.jetbrains.plugin.inspector.model;

import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A plug-in as a descriptor (META-INF/plugin.xml) or the plug-in repository describes it, with
 * the repository's figures (downloads, rating, date); kept beside a downloaded plug-in as
 * node.xml.
 */
@XmlRootElement(name = "plugin-node")
public class PluginNode implements IdeaPluginDescriptor {

	private String id;
	private String name;
	private String version;
	private String category;
	private String downloads;
	private String rating;
	private long date;
	/**
	 * Starts empty, so a fresh node, or one read from XML without depends elements, yields an
	 * empty array from getDependentPluginIds; replacing it with null through setDepends would make
	 * that method throw.
	 */
	private List<String> depends = new ArrayList<String>();
	/**
	 * Transient, so a node read back from node.xml has a null path until setPath is called.
	 */
	private File path;

	/**
	 * JAXB needs this public no-argument constructor to create instances while unmarshalling.
	 */
	public PluginNode() {
	}

	public PluginNode(PluginId id) {
		// Only the id is taken; the other fields stay null and date stays 0.
		this.id = id.getIdString();
	}

	@XmlTransient
	@Override
	public com.intellij.openapi.extensions.PluginId getPluginId() {
		return new PluginId(id);
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "name")
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "version")
	@Override
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "category")
	@Override
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@XmlAttribute(name = "downloads")
	public String getDownloads() {
		return downloads;
	}

	public void setDownloads(String downloads) {
		this.downloads = downloads;
	}

	@XmlAttribute(name = "rating")
	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	@XmlAttribute(name = "date")
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	@XmlElement(name = "depends")
	public List<String> getDepends() {
		return depends;
	}

	public void setDepends(List<String> depends) {
		this.depends = depends;
	}

	@XmlTransient
	@Override
	public com.intellij.openapi.extensions.PluginId[] getDependentPluginIds() {
		// The array is sized to the list and filled in list order, so depends ["a", "b"] gives two
		// ids, a then b.
		com.intellij.openapi.extensions.PluginId[] ids = new com.intellij.openapi.extensions.PluginId[depends.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new PluginId(depends.get(i));
		}
		return ids;
	}

	@XmlTransient
	@Override
	public File getPath() {
		return path;
	}

	public void setPath(File path) {
		this.path = path;
	}
}
