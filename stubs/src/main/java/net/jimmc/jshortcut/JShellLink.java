// Stand-in for jshortcut's JShellLink (net.jimmc.jshortcut), which reads and writes Windows shell
// links (.lnk files) through its native library; no registry serves it. Written from its callers
// in this code base (011_platform). The link's fields are held here; the calls that need the
// Windows shell fail with an IllegalStateException.
package net.jimmc.jshortcut;

/**
 * A Windows shell link: the file folder\name.lnk and what it starts.
 */
public class JShellLink {

	private String folder;
	private String name;
	private String path;
	private String arguments;
	private String description;
	private String iconLocation;
	private int iconIndex;
	private String workingDirectory;

	public JShellLink(String folder, String name) {
		this.folder = folder;
		this.name = name;
	}

	/**
	 * @param type "desktop", "programs" and the other special folders of the shell
	 * @return the folder's path
	 */
	public static String getDirectory(String type) {
		throw unavailable();
	}

	/**
	 * Reads folder\name.lnk into this link.
	 */
	public void load() {
		throw unavailable();
	}

	/**
	 * Writes this link to folder\name.lnk.
	 */
	public void save() {
		throw unavailable();
	}

	private static IllegalStateException unavailable() {
		return new IllegalStateException("Windows shell links need jshortcut's native library, which is not available here");
	}

	public String getFolder() {
		return folder;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconLocation() {
		return iconLocation;
	}

	public void setIconLocation(String iconLocation) {
		this.iconLocation = iconLocation;
	}

	public void setIconIndex(int iconIndex) {
		this.iconIndex = iconIndex;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}
}
