package com.privavik.pulse.installer.model;

public interface IInstallerLaunchArgs {

    /**
     * global launch args for the installer
     */
    final String OVERRIDE_PRIMARY_SEQUENCE = "com.privavik.pulse.install.override.primary.sequence";

}
