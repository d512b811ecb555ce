/*
 * Declares the optional configuration keys for the installer's own JRE: one boolean key and five
 * text keys, whose property names point to JRE download URLs for each platform and bitness.
 * KeyMeta binds each key to its property name.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface IInstallerJREOptionsKey extends ConsumedKeySet
{
	/**
	 * Marked not required, like every key here, so a configuration may leave any of them unset.
	 */
	@KeyMeta(name = "installer.downloaded.jre", required = false)
	BooleanKey INSTALLER_DOWNLOADED_JRE = new BooleanKey();

	@KeyMeta(name = "pulse.build.installer.jre.download.url.32bit", required = false)
	TextKey INSTALLER_URI_JRE32 = new TextKey();

	@KeyMeta(name = "pulse.build.installer.jre.download.url.64bit", required = false)
	TextKey INSTALLER_URI_JRE64 = new TextKey();

	@KeyMeta(name = "pulse.build.installer.jre.download.url.linux.32bit", required = false)
	TextKey INSTALLER_LINUX_URI_JRE32 = new TextKey();

	@KeyMeta(name = "pulse.build.installer.jre.download.url.linux.64bit", required = false)
	TextKey INSTALLER_LINUX_URI_JRE64 = new TextKey();

	@KeyMeta(name = "pulse.build.installer.jre.download.url.macosx", required = false)
	TextKey INSTALLER_MACOSX_URI_JRE = new TextKey();
}
