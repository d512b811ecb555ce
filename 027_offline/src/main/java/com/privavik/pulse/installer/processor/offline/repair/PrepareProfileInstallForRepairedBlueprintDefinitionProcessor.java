/*
 * Creates a fresh p2 profile for the blueprint held by the repair context and works out the
 * install and uninstall operands that turn it into the repair context's profile.
 * runWithErrorHandling builds and registers the profile and marks it for deletion on undo. It then
 * sets up a provisioning context with no remote repositories and stores the operands. The operands
 * come from a set difference over all installable units, and attachFragment resolves each
 * non-fragment unit against the best matching fragment from its own side. The blueprint must be
 * stored in IProfileP2Context before createProfile runs, because createProfile reads it back from
 * there.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.IRepairProfileContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.resolve.PrepareProfileAbstractProcessor;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.query.QueryUtil;

@ContextConsumer({
	IUndoInstallContext.class, 
	IProfileInstallDirectoriesContext.class, 
	IInstallerInstanceContext.class, 
	IBaseDirectoryContext.class, 
	ICommonDirectoriesContext.class, 
	IProfileTargetEnvironmentContext.class, 
	IUserContext.class, 
	IConfigurationContext.class,
	IRepairProfileContext.class
})
@ContextProvider({
	// Both provided contexts are filled in by runWithErrorHandling: the profile, blueprint and
	// provisioning context on IProfileP2Context, and the diff operands on
	// IProfileInstallOperandsContext.
	IProfileInstallOperandsContext.class,
	IProfileP2Context.class		
})
@ConfigurationConsumer(PrepareProfileInstallForRepairedBlueprintDefinitionKeys.class)
public class PrepareProfileInstallForRepairedBlueprintDefinitionProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		return 200;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		IUndoInstallContext undoCxt = getContextProvider().getContext(IUndoInstallContext.class);
		IRepairProfileContext repairProfileCxt = getContextProvider().getContext(IRepairProfileContext.class);
		IProfileP2Context profileCxt = getContextProvider().getContext(IProfileP2Context.class);
		// Must come before createProfile, which reads the blueprint back through
		// getBlueprintForProfile and would otherwise see a different or missing one.
		profileCxt.setBlueprintForProfile(repairProfileCxt.getBlueprint());
		IProfile profile = createProfile(getContextProvider().getContext(IUserContext.class).getUserID());
		// The profile is already in the registry once createProfile returns, so it is queued for
		// deletion here so that an undo can remove it.
		undoCxt.addProfileToDelete(profile);
		profileCxt.setProfile(profile);
		ProvisioningContext ctx = new ProvisioningContext(P2Provider.getAgent());
		// no remote repositories
		ctx.setArtifactRepositories(new URI[0]);
		// With both repository lists empty the engine cannot fetch units remotely, which is why
		// the installed units are handed over as extra installable units below.
		ctx.setMetadataRepositories(new URI[0]);
		profileCxt.setProvisioningContext(ctx);
		
		// find the diff's and figure out the operands for the P2 engine
		IProfileInstallOperandsContext operandsCxt = getContextProvider().getContext(IProfileInstallOperandsContext.class);
		List<IInstallableUnit> additionalRequiredIUs = new ArrayList<IInstallableUnit>();
		// inferOperandsFromProfile fills additionalRequiredIUs as a side effect, so the next line
		// must run after this one.
		operandsCxt.setOperands(inferOperandsFromProfile(profile, repairProfileCxt.getProfile(), ctx, additionalRequiredIUs, monitor));
		ctx.setExtraInstallableUnits(additionalRequiredIUs);		
		return SequenceResult.createNext();
	}

	// Reads the operands back from the diff plan and collects the target side of every unit
	// operand. Operands whose second side is null are uninstalls and add nothing. The returned
	// array is the plan's own operands.
	private Operand[] inferOperandsFromProfile(IProfile currentProfile, IProfile brandingProfile, ProvisioningContext ctx, List<IInstallableUnit> additionalRequiredIUs, IProgressMonitor monitor) {
		IProvisioningPlan plan = getDiffPlan(currentProfile, brandingProfile, ctx, monitor);		
		Operand[] operands = P2Accessor.ProvisioningPlan_getOperands(plan);
		for (Operand operand : operands) {
			if (operand instanceof InstallableUnitOperand) {
				InstallableUnitOperand iuOperand = (InstallableUnitOperand) operand;
				if (iuOperand.second() != null) {
					additionalRequiredIUs.add(iuOperand.second());
				}
			}
		}		
		
		return operands;
	}

	private IProvisioningPlan getDiffPlan(IProfile currentProfile, IProfile brandingProfile,
			ProvisioningContext ctx, IProgressMonitor monitor) {
		// Five units are allotted and four are handed to the queries; done() reports the
		// remainder.
		SubMonitor progress = SubMonitor.convert(monitor, 5); 
		IQuery<IInstallableUnit> frQuery = new AnyInstallableUnitFragmentQuery();
		// Fragments are collected separately on each side so that non-fragment units can later be
		// resolved against the fragments of the profile they come from.
		Set<IInstallableUnit> currentFragments = currentProfile.query(frQuery, progress.newChild(1)).toSet();
		Set<IInstallableUnit> brandingFragments = brandingProfile.query(frQuery, progress.newChild(1)).toSet();
		
		Set<IInstallableUnit> currentIUs = currentProfile.query(QueryUtil.createIUAnyQuery(), progress.newChild(1)).toSet();
		Set<IInstallableUnit> brandingIUs = brandingProfile.query(QueryUtil.createIUAnyQuery(), progress.newChild(1)).toSet();
		
		// Plain set difference on unit equality, for example branding {A, B} and current {B, C}
		// gives install {A} and uninstall {C}, while B produces no operand.
		Set<IInstallableUnit> toBeInstalled = new HashSet<IInstallableUnit>(brandingIUs);
		toBeInstalled.removeAll(currentIUs);
		Set<IInstallableUnit> toBeUninstalled = new HashSet<IInstallableUnit>(currentIUs);
		toBeUninstalled.removeAll(brandingIUs);
		
		List<Operand> opsList = new ArrayList<Operand>();
		for (IInstallableUnit iu : toBeInstalled) {
			if (iu instanceof IInstallableUnitFragment) {
				// Fragments are installed as they are, and other units are resolved with the best
				// fragment from the branding profile.
				opsList.add(new InstallableUnitOperand(null, iu));
			} else {
				opsList.add(new InstallableUnitOperand(null, attachFragment(iu, brandingFragments)));
			}
		}
		for (IInstallableUnit iu : toBeUninstalled) {
			if (iu instanceof IInstallableUnitFragment) {
				opsList.add(new InstallableUnitOperand(iu, null));
			} else {
				// A unit being removed is resolved with the current profile's fragments, so that
				// it matches the unit as resolved in the profile it leaves.
				opsList.add(new InstallableUnitOperand(attachFragment(iu, currentFragments), null));
			}
		}
		
		progress.done();
		// The plan is built against brandingProfile and is used only as a carrier for the operands
		// read back in inferOperandsFromProfile.
		return new ProvisioningPlan(brandingProfile, opsList.isEmpty() ? new Operand[0] : opsList.toArray(new Operand[opsList.size()]), ctx);		
	}

	// A fragment qualifies only if iu satisfies every one of its host requirements, and its score
	// is the number of those requirements. The highest score wins, and on a tie the first one
	// found is kept. For example, F1 with two satisfied host requirements scores 2, and F2 whose
	// third requirement fails is dropped. A fragment with no host requirements scores 0 and never
	// replaces the starting score of 0. The result is a resolved unit with either one fragment or
	// none.
	protected IInstallableUnit attachFragment(IInstallableUnit iu, Collection<IInstallableUnit> possibleFragments) {
		// identify the best matching fragment
		IInstallableUnitFragment best = null;
		int bestScore = 0;
		for (IInstallableUnit possibleIU : possibleFragments) {
			if (possibleIU instanceof IInstallableUnitFragment) {
				IInstallableUnitFragment fr = (IInstallableUnitFragment) possibleIU;				
				// does the host requirement match
				boolean valid = true;
				int score = 0;
				for (IRequirement require : fr.getHost()) {
					if (iu.satisfies(require)) {
						score++;
					} else {
						valid = false;
						break;
					}
				}
				if (valid && score > bestScore) {
					best = fr;
					bestScore = score;
				}
			}
		}
		
		if (best != null) {
			return MetadataFactory.createResolvedInstallableUnit(iu, new IInstallableUnitFragment[] { best });
		}
		
		return MetadataFactory.createResolvedInstallableUnit(iu, new IInstallableUnitFragment[0]);
	}

	private IProfile createProfile(int userId) throws ProvisionException, UnmodifiableScopeException,
			ConflictingRequirementsException {
		IClientBlueprintMeta meta = getContextProvider().getContext(IProfileP2Context.class).getBlueprintForProfile();
		ClientBlueprintBranding branding = meta.getBranding();
		// A blueprint without branding cannot supply the profile name, description or product
		// name, so creation stops with an IllegalStateException.
		if (branding == null)
			throw new IllegalStateException(MessageFormat.format("Unable to find branding for blueprint {0}", meta.getPrimaryID()));
		Map<String, String> properties = new HashMap<String, String>();
		setCommonProperties(properties);
		IProfileInstallDirectoriesContext dirsCtx = getContextProvider().getContext(IProfileInstallDirectoriesContext.class);
		// The install folder is the profile directory, adjusted for the operating system and for
		// whether the profile coexists with others.
		properties.put(IProfile.PROP_INSTALL_FOLDER, PrepareProfileAbstractProcessor.tailorInstallFolderForOSIfNeeded(dirsCtx.getProfileDirectory().getAbsolutePath(), dirsCtx.isProfileCoexistent()));
		ICommonDirectoriesContext cacheCxt = getContextProvider().getContext(ICommonDirectoriesContext.class);
		// The cache property is set only when a common cache directory is known.
		if (cacheCxt.getCommonCacheDirectory() != null)
			properties.put(IProfile.PROP_CACHE, cacheCxt.getCommonCacheDirectory().getAbsolutePath());
		// shared cache
		File sharedCache = getContextProvider().getContext(IProfileInstallDirectoriesContext.class).getSharedCache();		
		// The shared cache from the directories context takes precedence. Otherwise the
		// client-wide default is used, and if both are null the property is left out.
		if (sharedCache == null)
			sharedCache = PulseClientPaths.getInstance().getSharedCacheDirectory();			
		if (sharedCache != null)
			properties.put(IProfile.PROP_SHARED_CACHE, sharedCache.getAbsolutePath());		
		properties.put(IProfile.PROP_NAME, branding.getTitle());
		properties.put(IProfile.PROP_DESCRIPTION, branding.getDescription());
		properties.put("pulse.userid", String.valueOf(userId));
		properties.put("pulse.blueprintid", meta.getPrimaryID());
		// Both the initial and the current version start as the blueprint's version when the
		// profile is created.
		properties.put("pulse.initialversion", meta.getOmniVersion().toString());
		properties.put("pulse.version", meta.getOmniVersion().toString());
		properties.put("pulse.productname", branding.getInstallDirectoryName());	
		
		IProfileRegistry reg = P2Provider.service(IProfileRegistry.class);
		return reg.addProfile(getUniqueProfileName(userId, meta, reg), properties);
	}

	// Appends -1, -2 and so on to the default ID until the registry has no profile under that
	// name. For example, if base and base-1 exist, the result is base-2.
	private String getUniqueProfileName(int userId, IClientBlueprintMeta meta, IProfileRegistry reg) {
		String profileId = getDefaultProfileID(userId, meta);
		String candidateId = profileId;
		IProfile existing = reg.getProfile(candidateId);
		int idNum = 0;
		while (existing != null) {
			idNum++;
			candidateId = profileId + "-" + idNum;
			existing = reg.getProfile(candidateId);
		}
		return candidateId;
	}
	
	private String getDefaultProfileID(int userId, IClientBlueprintMeta meta) {
		// A user ID of -1 is mapped to 0, giving an ID such as
		// com.poweredbypulse.profile-0-<primaryID>.
		if (userId == -1)
			userId = 0;
		return "com.poweredbypulse.profile-" + userId + "-" + meta.getPrimaryID();
	}

	// Writes the environment filter and target language from the target-environment context, plus
	// fixed flags that enable feature installs, turn roaming off and tag the profile as a Pulse
	// profile.
	protected void setCommonProperties(Map<String, String> properties) {
		IProfileTargetEnvironmentContext envCxt = getContextProvider().getContext(IProfileTargetEnvironmentContext.class);
		properties.put(IProfile.PROP_ENVIRONMENTS, envCxt.getOSGiFilter());
		properties.put(IProfile.PROP_NL, envCxt.getTargetLanguage());
		properties.put("org.eclipse.update.install.features", "true");
		properties.put(IProfile.PROP_ROAMING, "false");
		// mark the profile as created by Pulse
		properties.put("pulse.profile", "true");
	}	

	@Override
	protected boolean describeError(IStatus info, IUnexpectedErrorContext errorCxt) {
		// The user sees the configured ERROR_DESCRIPTION text rather than details drawn from the
		// status.
		errorCxt.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(PrepareProfileInstallForRepairedBlueprintDefinitionKeys.ERROR_DESCRIPTION));
		return true;
	}
	
	// Matches any unit that is an IInstallableUnitFragment, and is used to gather candidate
	// fragments from both profiles in getDiffPlan.
	private final class AnyInstallableUnitFragmentQuery extends MatchQuery<IInstallableUnit> {
		@Override
		public boolean isMatch(IInstallableUnit candidate) {
			return candidate instanceof IInstallableUnitFragment;
		}
	}
	
}
