/*
 * Lists the two bundled JRE architectures that MJreForInstaller can recognise.
 */
package com.privavik.pulse.installer.model;

public enum MJreArch {

	X86, X86_64;

}
