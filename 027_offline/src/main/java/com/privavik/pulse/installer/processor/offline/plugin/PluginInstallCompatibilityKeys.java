/*
 * Declares the text keys for messages about plugin-install compatibility checks. Each constant is
 * a TextKey, and its KeyMeta name gives the configuration key the text is stored under. Together
 * they cover an unmanaged install, a missing configuration area, config.ini reading, the Eclipse
 * version and architecture, the base setup, p2 profile data, the blueprint, the temp area, and
 * software mismatch, missing or resolution failures.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Fields in an interface are implicitly public static final, so each TextKey is created once and
 * shared by every user of the key set.
 */
public interface PluginInstallCompatibilityKeys extends ConsumedKeySet {
	/**
	 * The string in name, not the constant's name, is the configuration key. Renaming the constant
	 * keeps the lookup, but changing this string changes which text is found.
	 */
	@KeyMeta(name = "plugin.install.compatilibity.not.p2.or.pulse.managed")
	TextKey NOT_P2_OR_PULSE_MANAGED = new TextKey(); 
	@KeyMeta(name = "plugin.install.compatibility.configuration.area.not.found")
	TextKey CONFIGURATION_AREA_NOT_FOUND = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.config.ini.read.error")
	TextKey CONFIG_INI_READ_ERROR = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.wrong.eclipse.version")
	TextKey WRONG_ECLIPSE_VERSION = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.wrong.eclipse.architecture")
	TextKey WRONG_ECLIPSE_ARCHITECTURE = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.pulse.base.not.configured")
	TextKey PULSE_BASE_NOT_CONFIGURED = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.pulse.base.not.found")
	TextKey PULSE_BASE_NOT_FOUND = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.missing.p2.profile.id")
	TextKey MISSING_P2_PROFILE_ID = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.missing.p2.data.area")
	TextKey MISSING_P2_DATA_AREA = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.missing.p2.profile")
	TextKey MISSING_P2_PROFILE = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.missing.blueprint")
	TextKey MISSING_BLUEPRINT = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.failed.temp.area.create")
	TextKey FAILED_TEMP_AREA_CREATE = new TextKey();
	/**
	 * The mismatch, missing and resolution-failure keys are three distinct messages, so the
	 * calling code must choose the one that matches the failure it detected.
	 */
	@KeyMeta(name = "plugin.install.compatibility.software.mismatch")
	TextKey SOFTWARE_MISMATCH = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.software.missing")
	TextKey SOFTWARE_MISSING = new TextKey();
	@KeyMeta(name = "plugin.install.compatibility.software.resolution.failure")
	TextKey SOFTWARE_RESOLUTION_FAILURE = new TextKey();
}
