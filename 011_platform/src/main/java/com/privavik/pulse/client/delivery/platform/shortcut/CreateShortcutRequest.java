package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;

/**
 * One Windows shortcut to create or update: the program it starts with its arguments and working
 * directory, its name, description and icon, and where it goes (for the Start menu, in which
 * group).
 */
public class CreateShortcutRequest {

	public File command;

	public String arguments;

	public File workingDir;

	public String name;

	public String description;

	public File iconFile;

	public int iconIndex;

	public String group;

	public ShortcutLocation type;
}
