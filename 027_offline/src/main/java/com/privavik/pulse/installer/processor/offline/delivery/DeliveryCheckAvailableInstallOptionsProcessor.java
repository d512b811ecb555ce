/*
 * Decides whether an installed delivery package is up to date or can be upgraded, and jumps to the
 * matching step. It takes the p2 agent from context and looks up the package's profile by an id
 * built from the package GUID. That profile is stored in the profile context for later processors.
 * A missing profile is logged and treated as up to date. Otherwise the version of the root unit in
 * the profile is compared with the version the package metadata declares for the target matching
 * the profile's architecture and windowing system. Any difference counts as upgradeable.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionTarget;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * The required labels are exactly the two jump results this processor returns.
 */
@ContextProvider(IProfileP2Context.class)
@ContextConsumer({ IDeliveryPackageInstallationFolderContext.class, IDeliveryPackageMetaContext.class,
		IDeliveryPackageP2AgentContext.class })
@ProcessorOn(required = { "up-to-date", "upgradeable" })
public class DeliveryCheckAvailableInstallOptionsProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected boolean describeError(IStatus errorStatus, IUnexpectedErrorContext contextToDescribe) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Eight units of work in total; the steps below mark three of them before the version
		// check.
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Check Available install option", 8);
		try {
			IProvisioningAgent agent = getContextProvider()
					.getContext(IDeliveryPackageP2AgentContext.class).getAgent();
			subMonitor.worked(1);

			IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.class.getName());
			// Same id format that DeliveryInitializeProvisioningProcessor passes to P2Provider,
			// e.g. GUID abc gives com.privavik.delivery.package.profile.abc.
			IProfile profile = profileRegistry.getProfile(getPackageProfileId());
			if (profile == null) {
				InstallLog.install().log(Level.WARNING,
						"Unable to find profle for this package; inconsistent install -- assuming up to date"); //$NON-NLS-1$
				return createJumpResult("up-to-date"); //$NON-NLS-1$
			}
			subMonitor.worked(1);

			IProfileP2Context profileContext = getContextProvider()
					.getContext(IProfileP2Context.class);
			// Set before the version check, so the profile is in context whichever jump follows.
			profileContext.setProfile(profile);
			subMonitor.worked(1);

			if (isUpgradeable(profile, subMonitor)) {
				return createJumpResult("upgradeable"); //$NON-NLS-1$
			} else {
				return createJumpResult("up-to-date"); //$NON-NLS-1$
			}
		} finally {
			// Runs on every exit, including the early up-to-date return and any exception.
			subMonitor.done();
		}
	}

	private String getPackageProfileId() {
		String packageId = getContextProvider()
				.getContext(IDeliveryPackageMetaContext.class).getPackage().getGUID();
		return "com.privavik.delivery.package.profile." + packageId; //$NON-NLS-1$
	}

	private boolean isUpgradeable(IProfile profile, IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Check profile status", 5);
		BundledDeliveryPackage metadata = getContextProvider()
				.getContext(IDeliveryPackageMetaContext.class).getPackage();

		// The target is chosen by the architecture and windowing system recorded in the profile's
		// environments property.
		BundledDeliveryPackageVersionTarget target = getTargetForInstalledProfile(metadata,
				profile.getProperty("org.eclipse.equinox.p2.environments")); //$NON-NLS-1$
		// A unit tagged as the package lineup is preferred. Only when none is available does the
		// query fall back to the unit whose id is the target's id.
		IQueryResult<IInstallableUnit> results = profile.available(QueryUtil
				.createIUPropertyQuery("com.privavik.delivery.metadata.iu.type", "package.lineup"), //$NON-NLS-1$ //$NON-NLS-2$
				subMonitor.newChild(1));
		if (results.isEmpty()) {
			results = profile.available(QueryUtil.createIUQuery(target.getID()), subMonitor.newChild(1));
		}
		// With neither root found there is nothing to compare, so the processor aborts with an
		// exception.
		if (results.isEmpty()) {
			throw new IllegalStateException(
					"Misconfiguration of profile, no root id found matching " + target.getID()); //$NON-NLS-1$
		}

		// Reparses the metadata version from its string form to get a p2 Version comparable with
		// the unit's version.
		Version previousVersion = Version.parseVersion(target.getVersion().getVersion().toString());
		// When several roots are available, only the first the iterator yields is compared.
		Version latestVersion = results.iterator().next().getVersion();

		int res = previousVersion.compareTo(latestVersion);
		// Any difference, newer or older, yields upgradeable; only equal versions mean up to date.
		if (res != 0) {
			return true;
		} else {
			return false;
		}
	}

	private BundledDeliveryPackageVersionTarget getTargetForInstalledProfile(BundledDeliveryPackage metadata,
			String environmentString) {
		// Only targets for the running OS in the package's latest version are candidates.
		SortedSet<BundledDeliveryPackageVersionTarget> targets = metadata.getLatestVersion()
				.getTargetsForOS(Platform.getOS());
		String arch = null;
		String ws = null;
		// Entries look like osgi.ws=cocoa,osgi.arch=x86_64. Only arch and ws are read, each taking
		// everything after the first equals sign.
		for (String entry : environmentString.split(",")) { //$NON-NLS-1$
			if (entry.startsWith("osgi.arch=")) { //$NON-NLS-1$
				arch = entry.substring(entry.indexOf('=') + 1);
			}
			if (entry.startsWith("osgi.ws=")) { //$NON-NLS-1$
				ws = entry.substring(entry.indexOf('=') + 1);
			}
		}
		if (arch == null || ws == null) {
			throw new IllegalStateException(
					"Unable to determine operating system information from profile: " + arch + " " + ws); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// first try; for carbon only the windowing system has to match
		for (BundledDeliveryPackageVersionTarget target : targets) {
			// A carbon profile matches any target whose ws is carbon, whatever its arch; every
			// other profile needs both arch and ws equal.
			if (("carbon".equals(ws) || arch.equals(target.getArch())) && ws.equals(target.getWs())) { //$NON-NLS-1$
				return target;
			}
		}

		// second try for carbon
		if (ws.equals("carbon")) { //$NON-NLS-1$
			for (BundledDeliveryPackageVersionTarget target : targets) {
				// A carbon profile with no carbon target falls back to a cocoa target of the same
				// arch, e.g. x86 with carbon picks x86 with cocoa.
				if (arch.equals(target.getArch()) && "cocoa".equals(target.getWs())) { //$NON-NLS-1$
					return target;
				}
			}
		}

		// if all else fails
		throw new IllegalStateException(
				"Unable to find matching operating system in installer based on existing installed profile: " + arch //$NON-NLS-1$
						+ " " + ws); //$NON-NLS-1$
	}

}
