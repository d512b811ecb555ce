// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.components;

import java.io.File;

/**
 * A component whose settings files go into the IDE's exported settings.
 */
public interface ExportableComponent {

	File[] getExportFiles();

	String getPresentableName();
}
