// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

/**
 * The updater's own patch type; the callers here only name it (their patches are SDCJetBrainsPatch).
 */
public class Patch {
}
