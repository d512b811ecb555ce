/*
 * Carries the overrides for an unattended install: the primary, undo and incomplete-download
 * sequence ids, a container id, and optional console and graphical-interface flags. hasConsole and
 * hasGraphicalInterface report whether a flag object is present, not its contents.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MInstallerUnattended implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String primarySequence;
	private String undoSequence;
	private String incompleteDownloadSequence;
	private String container;
	private MFlag console;
	private MFlag graphicalInterface;

	public MFlag getConsole() {
		return console;
	}

	public boolean hasConsole() {
		if(console != null) return true;

		return false;
	}
	
	public void setConsole(MFlag console) {
		this.console = console;
	}

	public MFlag getGraphicalInterface() {
		return graphicalInterface;
	}

	public boolean hasGraphicalInterface() {
		if(graphicalInterface != null) return true;

		return false;
	}

	public void setGraphicalInterface(MFlag graphicalInterface) {
		this.graphicalInterface = graphicalInterface;
	}
	
	public String getPrimarySequence() {
		return primarySequence;
	}
	
	public void setPrimarySequence(String primarySequence){
		this.primarySequence = primarySequence;
	}
	
	public String getUndoSequence() {
		return undoSequence;
	}


	public void setUndoSequence(String undoSequence){
		this.undoSequence = undoSequence;
	}
	
	public String getIncompleteDownloadSequence() {
		return incompleteDownloadSequence;
	}


	public void setIncompleteDownloadSequence(String assemblySequenceID){
		this.incompleteDownloadSequence = assemblySequenceID;
	}
	
	public void setContainer(String container) {
		this.container = container;
	}

	public String getContainer() {
		return container;
	}
}
