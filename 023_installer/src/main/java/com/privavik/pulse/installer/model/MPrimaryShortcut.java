package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.List;
import java.util.SortedSet;

/**
 * The shortcut that starts the installed product: description, arguments in document order and
 * one icon per os.
 */
public class MPrimaryShortcut implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String description;
	private List<String> arguments;
	private SortedSet<MIcon> icons;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getArguments() {
		return arguments;
	}

	public void setArguments(List<String> arguments) {
		this.arguments = arguments;
	}

	public SortedSet<MIcon> getIcons() {
		return icons;
	}

	public void setIcons(SortedSet<MIcon> icons) {
		this.icons = icons;
	}
}
