/*
 * Holds two progress texts as fixed English strings, where EGit's UIText fills its fields from a
 * message bundle.
 */
package org.eclipse.egit.ui.internal;

/**
 * Stand-in for EGit's UI texts.
 */
public class UIText {

	public static String WizardProjectsImportPage_SearchingMessage = "Searching for projects";

	public static String WizardProjectsImportPage_ProcessingMessage = "Processing results";
}
