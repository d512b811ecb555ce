// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.util;

public class SystemInfo {

	public static final String OS_NAME = System.getProperty("os.name");

	public static final boolean isWindows = OS_NAME.startsWith("Windows");

	public static final boolean isMac = OS_NAME.startsWith("Mac");
}
