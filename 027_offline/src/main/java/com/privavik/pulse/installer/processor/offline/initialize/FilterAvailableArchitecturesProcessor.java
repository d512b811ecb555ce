/*
 * Narrows the available platforms in the architectures context to those the newest bundled
 * delivery package version can install; on Linux it does nothing. A platform whose target bundles
 * a JVM is kept. A platform without a bundled JVM is dropped when no system JRE of matching
 * bitness exists, and is also dropped when any target bundles a JVM. A platform with no matching
 * target is left in place. If nothing remains, the step branches until the branch answers
 * "continue" and then tells the success module augmentor to skip processors; on macOS it may fall
 * back to the non-x86 platforms.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IAvailableArchitecturesContext;
import com.privavik.pulse.installer.context.base.IAvailableSystemJREsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IInstallSuccessModuleAugmentorContext;
import com.privavik.pulse.installer.model.AbstractSupportedPlatform;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionTarget;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

@ContextConsumer({ IAvailableArchitecturesContext.class,
		IAvailableSystemJREsContext.class, IInstallerDataSourceContext.class,
		IConfigurationContext.class, IDeliveryPackageMetaContext.class })
@ContextProvider(IInstallSuccessModuleAugmentorContext.class)
@ConfigurationConsumer({ CheckAvailableArchitecturesKeys.class, FilterAvailableArchitecturesKeys.class })
@Branches(required = FilterAvailableArchitecturesProcessor.NoArchitecturesRemainingBranch.class)
public class FilterAvailableArchitecturesProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		// On Linux the platform list is returned unchanged.
		if ("linux".equals(Platform.getOS())) {
			return SequenceResult.createNext();
		}
		SortedSet<BundledDeliveryPackageVersion> versions = getContextProvider()
				.getContext(IDeliveryPackageMetaContext.class).getPackage()
				.getVersions();
		// Missing versions or targets raise IllegalStateException.
		if (versions == null || versions.isEmpty()) {
			throw new IllegalStateException(
					"No bundled delivery package versions found");
		}
		// Only the architectures of the last version in sort order are considered.
		SortedSet<BundledDeliveryPackageVersionTarget> targets = versions.last()
				.getArchitectures();
		if (targets == null || targets.isEmpty()) {
			throw new IllegalStateException(
					"No bundled delivery package version targets found");
		}
		IAvailableArchitecturesContext architecturesContext = getContextProvider()
				.getContext(IAvailableArchitecturesContext.class);
		SortedSet<AbstractSupportedPlatform> excludedPlatforms = new TreeSet<AbstractSupportedPlatform>();
		SortedSet<AbstractSupportedPlatform> uncheckedPlatforms = new TreeSet<AbstractSupportedPlatform>();
		boolean hasBundledVM = false;
		IAvailableSystemJREsContext availableSystemJREsContext = getContextProvider()
				.getContext(IAvailableSystemJREsContext.class);
		for (AbstractSupportedPlatform platform : architecturesContext
				.getAvailablePlatforms()) {
			BundledDeliveryPackageVersionTarget target = getMatchingArchitecture(
					platform, targets);
			// Without a matching target, the platform goes into neither set and so stays
			// available.
			if (target == null)
				continue;
			if (target.hasBundledJVM()) {
				hasBundledVM = true;
				continue;
			}
			// Only an arch that parses to X86_64 selects the 64-bit JRE list; every other value
			// selects X86.
			JREDescription.JREArchitecture arch = IProfileTargetEnvironmentContext.Architecture
					.fromOSGiString(platform.getArch()) == IProfileTargetEnvironmentContext.Architecture.X86_64 ? JREDescription.JREArchitecture.X86_64
					: JREDescription.JREArchitecture.X86;
			SortedSet<?> availableSystemJREs = availableSystemJREsContext
					.getAvailableSystemJREs(arch);
			// Platforms that do have a system JRE are only marked unchecked; they are removed
			// later only if some target bundles a JVM.
			if (availableSystemJREs == null || availableSystemJREs.isEmpty()) {
				excludedPlatforms.add(platform);
			} else {
				uncheckedPlatforms.add(platform);
				continue;
			}
		}
		// For example, if platform A has a bundled JVM and platform B relies on a system JRE, B is
		// excluded and only A remains.
		if (hasBundledVM) {
			excludedPlatforms.addAll(uncheckedPlatforms);
		}
		if (excludedPlatforms.isEmpty())
			return SequenceResult.createNext();
		// The filtering runs on a copy, so the context's own set changes only through
		// setAvailablePlatforms.
		SortedSet<AbstractSupportedPlatform> availablePlatforms = new TreeSet<AbstractSupportedPlatform>(
				architecturesContext.getAvailablePlatforms());
		availablePlatforms.removeAll(excludedPlatforms);
		// availablePlatforms is not changed inside the loop, so any extra data other than
		// "continue" shows the branch again.
		while (availablePlatforms.isEmpty()) {
			Object data = branch(new NoArchitecturesRemainingBranch())
					.getExtraData();
			if ("continue".equals(data))
				break;
		}
		// Reached with an empty set only after the branch answered "continue".
		if (availablePlatforms.isEmpty()) {
			getContextProvider().getContext(
					IInstallSuccessModuleAugmentorContext.class)
					.setSkipProcessors(true);
		}

		// For example, if the available platforms are x86 and x86_64, x86 is dropped and x86_64
		// becomes the list; if all of them are x86, the list stays empty.
		if (availablePlatforms.isEmpty() && "macosx".equals(Platform.getOS())) {
			// fall back to the non-x86 platforms unless every platform is x86
			SortedSet<AbstractSupportedPlatform> nonUniversalPlatforms = new TreeSet<AbstractSupportedPlatform>(
					architecturesContext.getAvailablePlatforms());
			SortedSet<AbstractSupportedPlatform> x86Platforms = new TreeSet<AbstractSupportedPlatform>();
			boolean allX86 = true;
			for (AbstractSupportedPlatform platform : architecturesContext
					.getAvailablePlatforms()) {
				if ("x86".equals(getMatchingArchitecture(platform, targets)
						.getArch())) {
					x86Platforms.add(platform);
				} else {
					allX86 = false;
				}
			}
			if (x86Platforms != null && !allX86) {
				nonUniversalPlatforms.removeAll(x86Platforms);
				availablePlatforms = nonUniversalPlatforms;
			}
		}

		// An empty result is never written, so in that case the context keeps its original
		// platform list.
		if (!availablePlatforms.isEmpty()) {
			architecturesContext.setAvailablePlatforms(availablePlatforms);
		}
		return SequenceResult.createNext();
	}

	// Returns the first target in sort order whose os, ws and arch all equal the platform's, or
	// null if there is none.
	private BundledDeliveryPackageVersionTarget getMatchingArchitecture(
			AbstractSupportedPlatform platform,
			SortedSet<BundledDeliveryPackageVersionTarget> targets) {
		for (BundledDeliveryPackageVersionTarget target : targets) {
			if (platform.getOs().equals(target.getOs())
					&& platform.getWs().equals(target.getWs())
					&& platform.getArch().equals(target.getArch())) {
				return target;
			}
		}
		return null;
	}

	@Override
	protected boolean describeError(IStatus error,
			IUnexpectedErrorContext unexpectedErrorContext) {
		unexpectedErrorContext
				.setSimpleErrorDescription(getContextProvider()
						.getContext(IConfigurationContext.class)
						.get(FilterAvailableArchitecturesKeys.ERROR_DESCRIPTION));
		return true;
	}

	// The branch shares the processor's context provider, so it sees the same contexts.
	@BranchID("no-architectures-remaining")
	class NoArchitecturesRemainingBranch implements IBranch {

		@Override
		public IScopedContextProvider getContextProvider() {
			return FilterAvailableArchitecturesProcessor.this
					.getContextProvider();
		}

	}

}
