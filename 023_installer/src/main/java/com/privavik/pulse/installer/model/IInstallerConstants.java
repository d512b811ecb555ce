/*
 * Property key strings shared by installer code. Interface fields are implicitly public, static
 * and final, so implementers see these names unqualified and no value can be reassigned.
 */
package com.privavik.pulse.installer.model;

public interface IInstallerConstants {

    final String PROP_VERSION_INTERNAL = "com.privavik.pulse.installer.version.internal";
    final String PROP_VERSION_PUBLIC = "com.privavik.pulse.installer.version.public";
    final String PROP_UPDATES_APPLICABILITY_RANGE = "com.privavik.pulse.install.updates.applicability.range";
    final String PROP_ADD_REMOVE_DISPLAY_NAME = "com.privavik.pulse.installer.add.remove.display.name";
    /**
     * Keys from here on use a short pulse. prefix rather than the reverse-domain form above, so
     * lookups must use these exact strings.
     */
    final String PROP_ARTIFACT_BIN_PATH = "pulse.artifact.bin.path";
    final String PROP_ARTIFACT_BIN_OFFSET = "pulse.artifact.bin.offset";
    final String PROP_ARTIFACT_BIN_LENGTH = "pulse.artifact.bin.length";
    final String PROP_BUNDLED_BIN_PATH = "pulse.bundled.bin.path";
    final String PROP_BUNDLED_JRE_OFFSET = "pulse.bundled.jre.offset";
    final String PROP_BUNDLED_JRE_LENGTH = "pulse.bundled.jre.length";
    final String PROP_BUNDLED_JRE_EXTRACTED_SIZE = "pulse.bundled.jre.extracted.size";
    final String PROP_BUILD_TIME = "pulse.build.time";
    /**
     * These two are a namespace and a name prefix rather than property keys.
     */
    final String IU_NAMESPACE_ONEINSTALL = "pulse.oneinstall";
    final String IU_NAME_PREFIX_ONEINSTALL = "pulse.onemeta.";

    final String PROP_ACCEPT_INVITE = "com.privavik.pulse.client.accept.invite.id";
}
