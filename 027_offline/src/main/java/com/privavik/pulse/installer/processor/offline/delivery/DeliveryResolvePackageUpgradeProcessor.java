/*
 * Builds a p2 provisioning plan that upgrades the installed delivery package in the profile to the
 * targeted version, then hands the plan's operands to the upgrade, copy and download operand
 * contexts. runWithErrorHandling calls createPlan, turns an error status into a ProvisionException
 * and records an info status and each of its children as installer warnings. createPlan finds the
 * target IU among the source-profile IUs, uses findLocallyInstalledSoftware to sort the profile's
 * roots into the old package, old component lineups and other software, and asks to remove the old
 * package and add the new one. If other root software exists and that plan fails, a relaxed
 * request makes it optional, and preparePlanForUpgrade plans again without the other software the
 * relaxed plan drops, reporting each dropped unit as info.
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
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2ProfileContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageSecurity;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionTarget;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.query.IUProfilePropertyQuery;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.Version;

@ContextConsumer({
	IDeliveryPackageMetaContext.class,
	IProfileP2Context.class,
	IDeliveryPackageP2ProfileContext.class,
	IDeliveryPackageVersionArchitectureContext.class,
	ISourceProfileInstallableUnitsContext.class,
	IDeliveryPackageP2AgentContext.class,
	IUndoInstallContext.class,
	IDeliveryPackageInstallationFolderContext.class,
	IConfigurationContext.class
})
@ContextProvider({
	IProfileUpgradeOperandsContext.class,
	IProfileCopyOperandsContext.class,
	IProfileDownloadOperandsContext.class,
	IInstallerWarningContext.class
})
@ConfigurationConsumer(ProfileTargetEnvironmentContextKeys.class)
public class DeliveryResolvePackageUpgradeProcessor extends ProcessorWithFatalErrorHandling {
	private static final String EXPLANATION = "org.eclipse.equinox.p2.director.explain";
	public static final String INCLUSION_RULES = "org.eclipse.equinox.p2.internal.inclusion.rules";

	protected boolean describeError(IStatus status, IUnexpectedErrorContext unexpectedErrorContext) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		SubMonitor submon = SubMonitor.convert(monitor, "Copying bundled artifacts", 15);
		try {
			IProvisioningPlan plan = createPlan(submon);
			// An error status propagates as an exception before any operand context is set, so
			// later steps never see operands from a failed plan.
			if (plan.getStatus().matches(IStatus.ERROR))
				throw new ProvisionException(plan.getStatus());
			// The plan from preparePlanForUpgrade carries an INFO MultiStatus, so this branch
			// records the summary line and then one warning per removed unit.
			if (plan.getStatus().matches(IStatus.INFO)) {
				IStatus status = plan.getStatus();
				IInstallerWarningContext ictx = getContextProvider().getContext(IInstallerWarningContext.class);
				ictx.addWarning(status);
				if (status.isMultiStatus() && status.getChildren() != null) {
					for (IStatus st : status.getChildren()) {
						ictx = getContextProvider().getContext(IInstallerWarningContext.class);
						ictx.addWarning(st);
					}
				}
			}
			// The same operand array goes to all three contexts, so upgrade, copy and download
			// steps work from one plan.
			Operand[] operands = P2Accessor.ProvisioningPlan_getOperands(plan);
			getContextProvider().getContext(IProfileUpgradeOperandsContext.class).setOperands(operands);
			getContextProvider().getContext(IProfileCopyOperandsContext.class).setOperands(operands);
			getContextProvider().getContext(IProfileDownloadOperandsContext.class).setOperands(operands);
		} finally {
			// In finally so the monitor is completed even when planning throws.
			submon.done();
		}
		return SequenceResult.createNext();
	}

	@SuppressWarnings("deprecation")
	protected IProvisioningPlan createPlan(SubMonitor submon) {
		IProfileP2Context profileContext = getContextProvider().getContext(IProfileP2Context.class);
		IDeliveryPackageP2AgentContext deliveryPackageP2AgentContext = getContextProvider()
				.getContext(IDeliveryPackageP2AgentContext.class);
		ISourceProfileInstallableUnitsContext ictx = getContextProvider().getContext(
				ISourceProfileInstallableUnitsContext.class);
		IProvisioningAgent agent = deliveryPackageP2AgentContext.getAgent();
		IProfile profile = profileContext.getProfile();

		BundledDeliveryPackageVersionTarget archi = getPackageVersionArchitecture();

		// The OSGi version is rebuilt as a p2 Version from the same major, minor, micro and
		// qualifier so it can be compared with IU versions with equals.
		Version v = archi.getVersion().getVersion();
		String idv = archi.getID();
		final org.eclipse.equinox.p2.metadata.Version version = org.eclipse.equinox.p2.metadata.Version.createOSGi(v.getMajor(), v.getMinor(),
				v.getMicro(), v.getQualifier());
		IInstallableUnit newPackage = null;

		List<IInstallableUnit> extraIUs = ictx.getInstallableUnits();
		// Takes the first source IU whose id and version both equal the target; any later
		// duplicate is ignored.
		for (IInstallableUnit iu : extraIUs) {
			if (idv.equals(iu.getId()) && version.equals(iu.getVersion())) {
				newPackage = iu;
				break;
			}
		}

		// True when the package has no delivery runtime version; the profile scan then also
		// accepts any root IU whose id starts with "package." as the old package.
		boolean packageTargetDoesNotHaveArchitecture = getContextProvider().getContext(IDeliveryPackageMetaContext.class)
				.getPackage().getDeliveryRuntimeVersion() == null;

		// One-element array used as an out-parameter: findLocallyInstalledSoftware stores the
		// installed package IU in slot 0.
		IInstallableUnit[] logicalBundles = new IInstallableUnit[1];
		// Filled by the scan with the installed component lineups; they are removed here and
		// re-added by id from the source IUs.
		HashSet<IInstallableUnit> oldComponents = new HashSet<IInstallableUnit>();
		IPlanner planner;
		IProvisioningPlan plan = null;

		// Returns the root IUs that are neither the package nor component lineups, or null when
		// there are none.
		Set<IInstallableUnit> otherIus = findLocallyInstalledSoftware(idv, profile, logicalBundles, oldComponents, packageTargetDoesNotHaveArchitecture);

		planner = (IPlanner) agent.getService(IPlanner.class.getName());

		IProfileChangeRequest pcr = planner.createChangeRequest(profile);

		pcr.remove(logicalBundles[0]);
		pcr.removeAll(oldComponents);

		BundledDeliveryPackageSecurity security = getContextProvider().getContext(IDeliveryPackageMetaContext.class)
				.getPackage().getSecurity();
		// When the package has security settings that do not allow end-user dropins, every profile
		// IU marked "true" for the dropins reconciler property is removed as well.
		if (security != null && !security.isEndUserDropins()) {
			IQueryResult<IInstallableUnit> matches = profile.query(new IUProfilePropertyQuery("org.eclipse.equinox.p2.reconciler.dropins", Boolean.TRUE.toString()), null);
			if (matches != null && !matches.isEmpty()) {
				pcr.removeAll(matches.toSet());
			}
		}

		// The new package becomes a profile root with lock value 3, while re-added components get
		// lock value 2 in addComponentIUs.
		pcr.add(newPackage);
		addComponentIUs(pcr, oldComponents, extraIUs);
		pcr.setInstallableUnitProfileProperty(newPackage, IProfile.PROP_PROFILE_ROOT_IU, "true");
		pcr.setInstallableUnitProfileProperty(newPackage, "org.eclipse.equinox.p2.type.lock", String.valueOf(3));
		setProfileEnvironmentProperties(newPackage, logicalBundles, pcr);

		ProvisioningContext context = new ProvisioningContext(agent);

		// Artifacts come from the version target's repositories, and the source-profile IUs are
		// made visible to the planner as extra units.
		context.setArtifactRepositories(archi.getVersion().getArtifactRepositories());

		context.setExtraInstallableUnits(extraIUs);

		// With other root software present, a failed first plan is retried with that software made
		// optional instead of being returned at once.
		if (otherIus != null && !otherIus.isEmpty()) {
			// The explanation property is off for the first attempt and switched on only for the
			// relaxed attempt.
			context.setProperty(EXPLANATION, Boolean.FALSE.toString());
			plan = planner.getProvisioningPlan(pcr, context, submon);
			if (!plan.getStatus().isOK()) {
				// The relaxed request only swaps the package; it does not touch component lineups
				// or dropins, and each other root IU becomes optional and loses its root flag, so
				// the planner may drop it rather than fail.
				IProfileChangeRequest relaxedRequest = planner.createChangeRequest(profile);
				relaxedRequest.remove(logicalBundles[0]);
				relaxedRequest.add(newPackage);
				relaxedRequest.setInstallableUnitProfileProperty(newPackage, IProfile.PROP_PROFILE_ROOT_IU, "true");
				relaxedRequest.setInstallableUnitProfileProperty(newPackage, "org.eclipse.equinox.p2.type.lock", String.valueOf(3));
				for (IInstallableUnit otheriu : otherIus) {
					relaxedRequest.setInstallableUnitProfileProperty(otheriu, INCLUSION_RULES, "OPTIONAL");
					relaxedRequest.removeInstallableUnitProfileProperty(otheriu, IProfile.PROP_PROFILE_ROOT_IU);
				}

				// The context keeps this TRUE value when preparePlanForUpgrade plans again with
				// it.
				context.setProperty(EXPLANATION, Boolean.TRUE.toString());
				IProvisioningPlan relaxedPlan = planner.getProvisioningPlan(relaxedRequest, context, submon);
				// A successful relaxed plan only tells which other IUs would go; if it fails, the
				// relaxed plan and its error status are returned and end up as a
				// ProvisionException in runWithErrorHandling.
				if (relaxedPlan.getStatus().isOK()) {
					plan = preparePlanForUpgrade(submon, planner, pcr, context, otherIus, relaxedPlan);
				} else {
					plan = relaxedPlan;
				}
			}
		} else {
			// With no other root software the first plan is returned whatever its status.
			plan = planner.getProvisioningPlan(pcr, context, submon);
		}

		return plan;
	}

	protected BundledDeliveryPackageVersionTarget getPackageVersionArchitecture() {
		return getContextProvider().getContext(IDeliveryPackageVersionArchitectureContext.class)
				.getArchitecture();
	}

	// Changes the environment only when the installed package id differs from the new one and
	// contains "carbon": for example an old id "package.x.carbon" with a new "package.x.cocoa"
	// sets osgi.os=macosx, osgi.ws=cocoa, osgi.arch=x86. logicalBundles[0] must already be set.
	protected void setProfileEnvironmentProperties(IInstallableUnit newPackage, IInstallableUnit[] logicalBundles, IProfileChangeRequest pcr) {
		if (!logicalBundles[0].getId().equals(newPackage.getId())) {
			if (logicalBundles[0].getId().indexOf("carbon") >= 0) {
				pcr.setProfileProperty("org.eclipse.equinox.p2.environments", "osgi.os=macosx,osgi.ws=cocoa,osgi.arch=x86");
			}
		}
	}

	// Matches by id only, so a removed lineup at version 1.0 is replaced by a source IU with the
	// same id at any version, and every source IU with that id is added as a root with lock 2.
	private void addComponentIUs(IProfileChangeRequest request, Set<IInstallableUnit> oldComponents, List<IInstallableUnit> extraIUs) {
		Set<String> oldComponentIds = new HashSet<String>();
		for (IInstallableUnit oldComponent : oldComponents) {
			oldComponentIds.add(oldComponent.getId());
		}
		for (IInstallableUnit iu : extraIUs) {
			if (oldComponentIds.contains(iu.getId())) {
				request.add(iu);
				request.setInstallableUnitProfileProperty(iu, IProfile.PROP_PROFILE_ROOT_IU, "true");
				request.setInstallableUnitProfileProperty(iu, "org.eclipse.equinox.p2.type.lock", String.valueOf(2));
			}
		}
	}

	// The otherIus from createPlan arrive here as oldComponents, and plan is the successful
	// relaxed plan.
	private IProvisioningPlan preparePlanForUpgrade(SubMonitor submon, IPlanner planner, IProfileChangeRequest pcr, ProvisioningContext context,
			Set<IInstallableUnit> oldComponents, IProvisioningPlan plan) {
		List<IQuery<IInstallableUnit>> expressions = new ArrayList<IQuery<IInstallableUnit>>();
		for (IInstallableUnit component : oldComponents) {
			expressions.add(QueryUtil.createIUQuery(component));
		}
		// Matching by exact IU (id and version), joined with OR because the conjunction flag is
		// false, finds which other root units the relaxed plan removes.
		IQueryResult<IInstallableUnit> componentsMarkedForUninstallation = plan.getRemovals().query(QueryUtil.createCompoundQuery(expressions, false),
				new NullProgressMonitor());
		// The TreeSet keeps the removed units in IU sort order, so the removals and the info lines
		// come out in a stable order.
		Set<IInstallableUnit> removed = new TreeSet<IInstallableUnit>(componentsMarkedForUninstallation.toSet());

		for (IInstallableUnit componentIU : removed) {
			// These removals are added to the original request, which still swaps the package and
			// components and removes dropins, and that request is planned again.
			pcr.remove(componentIU.unresolved());
		}

		IProvisioningPlan filteredPlan = planner.getProvisioningPlan(pcr, context, submon);
		// On success the plan's status is replaced by an INFO MultiStatus with one child per
		// removed unit, which runWithErrorHandling turns into warnings.
		if (filteredPlan.getStatus().isOK()) {
			MultiStatus status = new MultiStatus("com.privavik.pulse.installer.processor.offline", 0,
					"Some software installed locally has been removed due to conflicts.", null);
			for (IInstallableUnit iu : removed) {
				status.add(new Status(IStatus.INFO, "com.privavik.pulse.installer.processor.offline", "Removed " + describe(iu)));
			}
			filteredPlan.setStatus(status);
			// This second query matches by id only against the relaxed plan's additions, so an
			// other unit that the relaxed plan puts back at any version is marked optional and not
			// a root in the new plan.
			expressions = new ArrayList<IQuery<IInstallableUnit>>();
			for (IInstallableUnit component : oldComponents) {
				expressions.add(QueryUtil.createIUQuery(component.getId()));
			}
			IQueryResult<IInstallableUnit> componentsAdded = plan.getAdditions().query(QueryUtil.createCompoundQuery(expressions, false),
					new NullProgressMonitor());
			Set<IInstallableUnit> readded = new TreeSet<IInstallableUnit>(componentsAdded.toSet());

			for (IInstallableUnit componentIU : readded) {
				filteredPlan.setInstallableUnitProfileProperty(componentIU.unresolved(), INCLUSION_RULES, "OPTIONAL");
				filteredPlan.setInstallableUnitProfileProperty(componentIU.unresolved(), IProfile.PROP_PROFILE_ROOT_IU, "false");
			}
			return filteredPlan;
		}
		// A failed replanning is returned with its own status and no info entries.
		return filteredPlan;
	}

	// Uses the localized name for the default locale, falling back to the id, with the version cut
	// to three parts: name "Foo" at version 1.2.3.qualifier gives "Foo 1.2.3".
	private String describe(IInstallableUnit iu) {
		String product = IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_NAME, Locale.getDefault());
		if (product == null)
			product = iu.getId();
		org.osgi.framework.Version version = new org.osgi.framework.Version(iu.getVersion().toString());
		return product + " " + version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
	}

	// Only root IUs count, meaning root property "true" or inclusion rule "STRICT"; non-root units
	// are skipped. Returns null for an empty profile or when no other software is found.
	private Set<IInstallableUnit> findLocallyInstalledSoftware(String idv, IProfile profile, IInstallableUnit[] logicalBundles,
			Set<IInstallableUnit> existingCompoonents, boolean packageTargetDoesNotHaveArchitecture) {
		IQueryResult<IInstallableUnit> ius = profile.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor());
		if (ius.isEmpty()) {
			return null;
		}
		Set<IInstallableUnit> matches = null;
		for (Iterator<IInstallableUnit> iter = ius.iterator(); iter.hasNext();) {
			IInstallableUnit iu = iter.next();
			// An IU with exactly the target id always takes slot 0, even over a "package." IU
			// found earlier, whereas the other package matches fill it only while it is still
			// empty.
			if (iu.getId().equals(idv)) {
				logicalBundles[0] = iu;
			} else {
				String root = profile.getInstallableUnitProperty(iu, IProfile.PROP_PROFILE_ROOT_IU);
				String lock = profile.getInstallableUnitProperty(iu, INCLUSION_RULES);
				if ("true".equals(root) || "STRICT".equals(lock)) {
					String type = iu.getProperty("com.privavik.delivery.metadata.iu.type");
					// By operator precedence this reads as (no architecture and id starts with
					// "package.") or type "package.lineup".
					if (packageTargetDoesNotHaveArchitecture && iu.getId().startsWith("package.") || "package.lineup".equals(type)) {
						if (logicalBundles[0] == null) {
							logicalBundles[0] = iu;
						}
					} else if ("component.lineup".equals(type)) {
						existingCompoonents.add(iu);
					} else {
						if (matches == null) {
							matches = new HashSet<>();
						}
						matches.add(iu);
					}
				}
			}
		}

		return matches;
	}
}
