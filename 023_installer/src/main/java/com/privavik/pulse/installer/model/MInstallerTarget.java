/*
 * Describes one build target: its name, the ids of its primary, undo and incomplete-download
 * sequences, and its container. It also holds optional native and web installer, build, output,
 * disconnected-flag and unattended settings. Targets sort by name, then sequence id, then
 * container id, and the has/is methods report only whether an optional part is present.
 */
package com.privavik.pulse.installer.model;

public class MInstallerTarget implements Comparable<MInstallerTarget> {

	private String name;

	private String sequenceID;
	private String undoSequenceID;
	private String incompleteDownloadSequenceID;

	private String containerID;
	private MNativeInstaller nativeInstaller;
	private MWebInstaller webInstaller;
	
	private MInstallerBuild installerBuild;
	
	private MPathValued output;
	
	/**
	 * Only the flag's presence matters to isDisconnected; its contents are not read there.
	 */
	private MFlag disconnected;
	
	private MInstallerUnattended unattended;

	public String getSequenceID() {
		return sequenceID;
	}
	
	public void setSequenceID(String sequence) {
		this.sequenceID = sequence;
	}

	public String getUndoSequenceID() {
		return undoSequenceID;
	}

	public void setUndoSequenceID(String undoSequenceID) {
		this.undoSequenceID = undoSequenceID;
	}

	public void setIncompleteDownloadSequenceID( String value) {
		incompleteDownloadSequenceID = value;
	}

	public String getIncompleteDownloadSequenceID() {
		return incompleteDownloadSequenceID;
	}

	public String getContainerID() {
		return containerID;
	}

	public void setContainerID(String container) {
		this.containerID = container;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean hasNativeInstaller() {
		if(nativeInstaller != null) return true;
		
		return false;
	}
	
	public MNativeInstaller getNativeInstaller() {
		return nativeInstaller;
	}

	public void setNativeInstaller(MNativeInstaller nativeInstaller) {
		this.nativeInstaller = nativeInstaller;
	}

	public boolean hasWebInstaller() {
		if(webInstaller != null) return true;
		
		return false;
	}
	
	public MWebInstaller getWebInstaller() {
		return webInstaller;
	}

	public void setWebInstaller(MWebInstaller webInstaller) {
		this.webInstaller = webInstaller;
	}

	public MInstallerBuild getInstallerBuild() {
		return installerBuild;
	}

	public void setInstallerBuild(MInstallerBuild installerBuild) {
		this.installerBuild = installerBuild;
	}
	
	/**
	 * Name, sequenceID and containerID must all be non-null here. The final toString comparison
	 * always returns 0 once the names are equal, because toString is built from the name alone.
	 * Two targets that match on all three keys therefore count as equal, and a sorted set keeps
	 * just one of them.
	 */
	public int compareTo(MInstallerTarget t) {
		if(this == t) return 0;
		
		int nameCompare = name.compareTo(t.name);
		if(nameCompare != 0) return nameCompare;
		
		if(sequenceID.compareTo(t.sequenceID) != 0) return sequenceID.compareTo(t.sequenceID);
		if(containerID.compareTo(t.containerID) != 0) return containerID.compareTo(t.containerID);
		
		return toString().compareTo(t.toString());
	}
	
	@Override
	public String toString() {
		return new StringBuilder("MTarget: ").append(getName()).toString();
	}

	public void setOutput(MPathValued output) {
		this.output = output;
	}

	public MPathValued getOutput() {
		return output;
	}

	public void setDisconnected(MFlag disconnected) {
		this.disconnected = disconnected;
	}

	public MFlag getDisconnected() {
		return disconnected;
	}

	/**
	 * True when a disconnected flag is present at all, whatever it holds.
	 */
	public boolean isDisconnected() {
		if(disconnected != null) return true;
		
		return false;
	}

	public void setUnattended(MInstallerUnattended unattended) {
		this.unattended = unattended;
	}

	public MInstallerUnattended getUnattended() {
		return unattended;
	}
}
