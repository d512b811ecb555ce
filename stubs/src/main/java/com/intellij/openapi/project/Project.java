// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.project;

/**
 * A project open in the IDE; the stand-in opens none.
 */
public interface Project {
}
