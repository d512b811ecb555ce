package com.privavik.pulse.installer.tools;

import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.client.common.shortcut.JREDescription.JREArchitecture;
import com.privavik.pulse.client.common.shortcut.JREDescription.JREType;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse2.common.util.StringUtil;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;

/**
 * Helper to determine whether or not an Eclipse required Java version matches against our JRE to use.
 */
public class JREVersionMatchHelper
{
	//used to compare versions
	private static final Version OXYGEN_VERSION_3A = new Version("4.7.3.a");
	private static final Version OXYGEN_VERSION_1A = new Version("4.7.1.a");

	private static final int JRE_9 = 9;
	private static final int JRE_10 = 10;

	public static boolean isEclipseJavaMatch(Version eclipseVersion)
	{
		JREDescription jre_delivery_center = getCurrentJRE();

		// a package whose requirements name no feature is based on no Eclipse version: any JRE suits it
		if (jre_delivery_center != null && eclipseVersion != null)
		{
			// Java 8 reports "1.8.0_...", so its major is 1 and none of these rules reject it.
			if (parseVersionMajor(jre_delivery_center.getVersion()) == JRE_9
					&& eclipseVersion.compareTo(OXYGEN_VERSION_1A) < 0)
			{
				return false;
			}
			if (parseVersionMajor(jre_delivery_center.getVersion()) == JRE_10
					&& eclipseVersion.compareTo(OXYGEN_VERSION_3A) < 0)
			{
				return false;
			}
			if (parseVersionMajor(jre_delivery_center.getVersion()) > JRE_10
					&& eclipseVersion.compareTo(OXYGEN_VERSION_1A) > 0)
			{
				return false;
			}
		}

		// The JRE cannot be described on architectures other than x86 and x86_64, so those always
		// count as a match.
		return true;
	}

	private static int parseVersionMajor(String versionString)
	{
		// For example, "9" gives 9, "10.0.1" gives 10 and "1.8.0_151" gives 1. Empty or
		// non-numeric text gives 0, which no rule above matches.
		if (versionString.indexOf(".") < 0)
		{
			return versionString.length() > 0 && StringUtil.isNumeric(versionString) ? Integer.parseInt(versionString) : 0; //$NON-NLS-1$
		}
		String[] parts = versionString.split("\\."); //$NON-NLS-1$
		return (parts.length > 0) && StringUtil.isNumeric(parts[0]) ? Integer.parseInt(parts[0])
				: 0;
	}

	/**
	 * Returns information about the current JRE based on properties.
	 */
	private static JREDescription getCurrentJRE()
	{
		String home = System.getProperty("java.home");//$NON-NLS-1$
		String version = System.getProperty("java.version");//$NON-NLS-1$
		JREArchitecture arch = getJREArchitecture();
		if (home == null || version == null || arch == null)
		{
			String problem = MessageFormat.format(
					"Could not read properties to determine where this JRE is located [java.home,{0}] [java.version,{1}] [Platform.getOSArch(),{2}]",
					home, version, Platform.getOSArch());//$NON-NLS-1$
			InstallLog.install().warning(problem);
			return null;
		}
		File dir = new File(home);
		File jreDir = new File(dir, "jre");//$NON-NLS-1$
		// A jre subdirectory under java.home marks a JDK layout.
		JREType type = jreDir.isDirectory() ? JREType.JDK : JREType.JRE;
		return new JREDescription(dir, version, arch, type);
	}

	/**
	 * Translates the OS architecture to an architecture for this JRE.
	 */
	private static JREArchitecture getJREArchitecture()
	{
		String arch = Platform.getOSArch();
		if ("x86".equals(arch))
		{
			return JREArchitecture.X86;
		}
		else if ("x86_64".equals(arch))
		{
			return JREArchitecture.X86_64;
		}
		else
		{
			return null;
		}
	}
}
