/*
 * The two recognised ways of using the installer's JRE, produced by MJreFromInstaller.
 */
package com.privavik.pulse.installer.model;

public enum MJreFromInstallerUsageMode {

	ALWAYS, IF_NEEDED;
}
