/*
 * Checks that patching an installable unit rewrites the splash id in its unconfigure instruction
 * to the splash unit's id plus version. The app unit's instruction names the splash by bare id,
 * and a second unit carries that id at 2.0.0. PatchableIU wraps the app, then patchSplash and
 * generatePatchChanges run on the same unit list, and the test reads the instruction back from the
 * unit with id "patched.app".
 */
package com.privavik.pulse.common.delivery.installer.resolve.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.junit.jupiter.api.Test;

class PatchableIUTest {

    @Test
    void unconfiguredSplashIdGetsTheSplashVersion() {
        InstallableUnitDescription app = new InstallableUnitDescription();
        app.setId("app");
        app.setVersion(Version.create("1.0.0"));
        app.addTouchpointData(MetadataFactory.createTouchpointData(Map.of("unconfigure",
                "removeProgramArg(programArg:-showsplash);removeProgramArg(programArg:my.splash);")));
        InstallableUnitDescription splash = new InstallableUnitDescription();
        splash.setId("my.splash");
        splash.setVersion(Version.create("2.0.0"));
        // The list must be mutable because "patched.app" is looked up in it afterwards, so
        // generatePatchChanges is expected to add it.
        List<IInstallableUnit> all = new ArrayList<IInstallableUnit>(List.of(MetadataFactory.createInstallableUnit(app),
                MetadataFactory.createInstallableUnit(splash)));

        PatchableIU patchable = new PatchableIU(all.get(0), "p1");
        patchable.patchSplash(all);
        patchable.generatePatchChanges(new ArrayList<>(), all, new HashMap<>());

        // get() throws if no patched unit was added, which fails the test.
        IInstallableUnit patched = all.stream().filter(iu -> iu.getId().equals("patched.app")).findFirst().get();
        // Only the splash argument changes, from my.splash to my.splash_2.0.0; -showsplash stays
        // as it was.
        assertEquals("removeProgramArg(programArg:-showsplash);removeProgramArg(programArg:my.splash_2.0.0);",
                patched.getTouchpointData().iterator().next().getInstruction("unconfigure").getBody());
    }
}
