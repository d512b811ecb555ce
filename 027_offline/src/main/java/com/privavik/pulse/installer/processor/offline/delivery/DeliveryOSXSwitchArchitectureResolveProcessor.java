/*
 * Resolver for moving an installed delivery package to macOS cocoa x86_64. It reuses the upgrade
 * resolution of DeliveryResolvePackageUpgradeProcessor, but forces the profile's environment and
 * selects the x86_64 cocoa target of the newest bundled version. A package with no versions, no
 * targets on its newest version, or no matching target stops with an IllegalStateException, each
 * with its own message.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;
import com.privavik.pulse.installer.context.base.ISourceProfileInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2ProfileContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionTarget;

import java.util.SortedSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;

@ContextConsumer( { IDeliveryPackageMetaContext.class,
		IProfileP2Context.class, IDeliveryPackageP2ProfileContext.class,
		IDeliveryPackageVersionArchitectureContext.class,
		ISourceProfileInstallableUnitsContext.class,
		IDeliveryPackageP2AgentContext.class, IUndoInstallContext.class,
		IDeliveryPackageInstallationFolderContext.class, IConfigurationContext.class})
@ConfigurationConsumer({ProfileTargetEnvironmentContextKeys.class})
@ContextProvider( { IProfileUpgradeOperandsContext.class,
        IProfileCopyOperandsContext.class,  IProfileDownloadOperandsContext.class,
        IInstallerWarningContext.class
		})
public class DeliveryOSXSwitchArchitectureResolveProcessor extends
		DeliveryResolvePackageUpgradeProcessor {

	public DeliveryOSXSwitchArchitectureResolveProcessor() {
	}

	@Override
	protected void setProfileEnvironmentProperties(IInstallableUnit newPackage, IInstallableUnit[] logicalBundles,
            IProfileChangeRequest profileChangeRequest) {
            // Ignores both unit arguments and replaces the environments property with a fixed
            // value. Read the way DeliveryOSXCheckArchitecture.getArch reads it, this value yields
            // osgi.arch x86_64 rather than x86.
            profileChangeRequest.setProfileProperty(
                            IProfile.PROP_ENVIRONMENTS,
                            "osgi.os=macosx,osgi.ws=cocoa,osgi.arch=x86_64");

	}

	@Override
	protected BundledDeliveryPackageVersionTarget getPackageVersionArchitecture() {
		BundledDeliveryPackage p = getContextProvider().getContext(
				IDeliveryPackageMetaContext.class).getPackage();

	    // Versions come from the package in IDeliveryPackageMetaContext. Only the last one, the
	    // greatest in the set's order, is considered.
	    SortedSet<BundledDeliveryPackageVersion> versions = p.getVersions();
	    if(versions == null || versions.isEmpty() ) {
	        throw new IllegalStateException("No bundled delivery package versions found");
	    }

	    SortedSet<BundledDeliveryPackageVersionTarget> targets = versions.last().getArchitectures();
	    if(targets == null || targets.isEmpty() ) {
	        throw new IllegalStateException("No bundled delivery package version targets found");
	    }

	    // Older versions are never searched, even if only they carry an x86_64 cocoa target.
	    BundledDeliveryPackageVersionTarget m = getMatchingArchitecture(targets);
	    if(m == null) {
	        throw new IllegalStateException("No bundled matching x86_64 architecture");
	    }

	    return m;
	}

    // Returns the first target, in set order, whose OS is neither linux nor win32 and whose arch
    // is x86_64 with cocoa. Any other OS value passes. Returns null when every target is excluded.
    private BundledDeliveryPackageVersionTarget getMatchingArchitecture(SortedSet<BundledDeliveryPackageVersionTarget> targets) {
        for(BundledDeliveryPackageVersionTarget t : targets ) {
            // The OS checks come first, so a target with os linux or win32 is skipped whatever its
            // arch and windowing system.
            if(Platform.OS_LINUX.equals(t.getOs())) {
                continue;
            }
            if(Platform.OS_WIN32.equals(t.getOs())) {
                continue;
            }

            // Example: for targets linux/gtk/x86_64, macosx/cocoa/x86 and macosx/cocoa/x86_64 in
            // that order, the first is skipped by OS, the second by arch, and the third is
            // returned.
            if(!Platform.ARCH_X86_64.equals(t.getArch()) || !Platform.WS_COCOA.equals(t.getWs())) {
                continue;
            }

            return t;
        }

        return null;
    }

}
