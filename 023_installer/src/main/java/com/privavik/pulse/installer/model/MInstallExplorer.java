/*
 * Adds no members to AbstractTargetInstallType; MInstallDefinition holds it as its explorer entry.
 */
package com.privavik.pulse.installer.model;

public class MInstallExplorer extends AbstractTargetInstallType {

}
