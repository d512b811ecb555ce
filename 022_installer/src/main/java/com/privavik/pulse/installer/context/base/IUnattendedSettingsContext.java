package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.common.util.SortedProperties;

/**
 * Holds the key/value settings for an unattended install. The SETTING_ constants name commonly
 * used keys only. getSetting takes any key string, so a new setting can be read without adding a
 * constant here.
 */
public interface IUnattendedSettingsContext extends ITypedContext {

    // keys for commonly used settings (for convenience only - settings may be anything!)
    String SETTING_DIRECTORY_BASE = "directory.base";
    String SETTING_DIRECTORY_PROFILE = "directory.profile";
    String SETTING_OSGI_OS = "osgi.os";
    String SETTING_OSGI_WS = "osgi.ws";
    String SETTING_OSGI_ARCH = "osgi.arch";
    String SETTING_SOFWARE_ADDITIONAL = "software.additional";
    String SETTING_SOFWARE_PRESET = "software.preset";
    String SETTING_SOFWARE_PRESET_ADDITIONAL = "software.preset.additional";
    String SETTING_RESULT_FILE = "result.file";
    String SETTING_PROXY_URL = "proxy.url";
    String SETTING_PROXY_USER = "proxy.user";
    String SETTING_PROXY_PASSWORD = "proxy.password";
    /**
     * The string values, not the constant names, are what settings files contain. Changing a value
     * breaks existing files that use the old key.
     */
    String SETTING_PLUGIN_DIRECTORY = "eclipse.target.for.plugin.install";
    /**
     * Expected values are VALUE_PLUGIN_INSTALLATION_MODE_IDE and
     * VALUE_PLUGIN_INSTALLATION_MODE_PLUGIN below.
     */
    String SETTING_PLUGIN_INSTALLATION_MODE = "plugin.installation.mode";

    /** Value that can be set in Pulse 2 blueprint-based unattended settings to
     *  force a user to choose which IDE to install, but will skip all other 
     *  user interactions. Accepts the same values as used for {@link #SETTING_SOFWARE_PRESET}.
     */
    String VALUE_PLUGIN_INSTALLATION_MODE_IDE = "ide";

    /** Value that can be set in Pulse 2 blueprint-based unattended settings to
     *  force the installation to attach to an existing Eclipse installation,
     *  and can still be combined with use of {@link #SETTING_PLUGIN_DIRECTORY}.
     */
    String VALUE_PLUGIN_INSTALLATION_MODE_PLUGIN = "plugin";

    /** Prefix for settings used to specify HTTP credentials for sites */
    String SETTING_HTTP_AUTH_PREFIX = "http.auth.";
    
    /** Allows specifying an external URL for the lineup.xml url */
    String SETTING_EXTERNAL_LINEUP_LOCATION = "external.lineup.uri";

    /**
     * Sets settings for unattended install
     *
     * @param settings
     */
    void setSettings(SortedProperties settings);

    /**
     * Retrieves settings for unattended install
     *
     * @return
     */
    SortedProperties getSettings();

    /**
     * Retrieves a single setting
     *
     * @param settingName
     * @return
     */
    String getSetting(String settingName);

}
