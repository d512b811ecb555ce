/*
 * Detects Windows releases from the os.name and os.version system properties, and tests for
 * elevated rights by trying to create a file in the ProgramFiles directory. Names are lowercased
 * and matched exactly against fixed strings. Windows 8 is also recognised when the name starts
 * with "windows nt" and os.version, compared with OSGi Version ordering, is 6.2 or higher.
 */
package com.privavik.pulse2.common.util;

import java.io.File;

import org.osgi.framework.Version;

public class OSServices {

    private static final String VISTA = "windows vista";
    private static final String WINDOWS7 = "windows 7";
    private static final String WINSVR2008 = "windows server 2008";
    private static final String WINDOWS8 = "windows 8";
    private static final String WINDOWSNT = "windows nt";
    private static final Version WINDOWS8OSVERSION = Version.parseVersion("6.2");

    /**
     * Only the listed names and matches from isWindows8 count; any other os.name returns false.
     */
    public static final boolean isWindowsVistaOrLater() {
        String name = System.getProperty( "os.name").toLowerCase();
        return VISTA.equals( name) || WINDOWS7.equals( name) || WINSVR2008.equals( name) || isWindows8( name);
    }
    
    /**
     * For example, name "windows nt (unknown)" with os.version "6.3" compares at or above 6.2 and
     * returns true. An os.version that Version cannot parse makes parseVersion throw
     * IllegalArgumentException.
     */
    private static boolean isWindows8(String name) {
		if (WINDOWS8.equals(name))
			return true;
		if (name != null && name.startsWith(WINDOWSNT)) {
			if (System.getProperty("os.version") != null) {
				Version v = Version.parseVersion(System.getProperty("os.version"));
				if (v.compareTo(WINDOWS8OSVERSION) >= 0)
					return true;
			}
		}
		return false;
	}

	public static final boolean isWindows8OrLater() {
		String name = System.getProperty("os.name").toLowerCase();
		return isWindows8(name);
	}
    
    /**
     * Return true if the OS is Vista or higher and the user is not running as administrator
     */
    public static boolean isVistaOrHigherAndNotRunningAsAdministrator() {
        if( !isWindowsVistaOrLater()) return false;

        // Creating a new file, named with the current time, in ProgramFiles is the elevation test.
        // Success means the process has write access, and the file is deleted at once. A missing
        // ProgramFiles variable, a failed create or any exception is treated as not running as
        // administrator.
        String programFiles = System.getenv("ProgramFiles");
        if( programFiles != null) {
            File f = new File( new File(programFiles), ".adminCheck." + System.currentTimeMillis());
            try {
                if( f.createNewFile()) {
                    // if we can create the file then we are running in elevated privileges
                    f.delete();
                    return false;
                } else {
                    return true;
                }
            } catch( Exception e) {
                return true;
            }
        } else {
            return true;
        }

    }

}
