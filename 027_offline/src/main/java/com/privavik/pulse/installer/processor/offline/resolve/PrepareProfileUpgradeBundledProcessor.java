package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse2.client.common.p2.IUCollector;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Creates the profile operands used to upgrade the existing profile from the bundled blueprint.
 */
@ContextConsumer({
  IActionableBlueprintContext.class,
  IConfigurationContext.class,
  IBundledBlueprintMetaContext.class
})
@ContextProvider({
  IProfileUpgradeOperandsContext.class,
  IProfileCopyOperandsContext.class,
  IProfileP2Context.class,
  IProfileInstallDirectoriesContext.class
})
@ConfigurationConsumer(PrepareProfileUpgradeBundledKeys.class)
public class PrepareProfileUpgradeBundledProcessor extends PrepareProfileAbstractBundledProcessor {

  /**
   * {@inheritDoc}
   */
  @Override
  protected Operand[] prepareOperands(IProvisioningPlan plan, P2Bridge bridge, IProgressMonitor monitor) throws CoreException {
    // All ten ticks go to querying the profile. Converting the plan into operands reports no
    // progress.
    SubMonitor sm = SubMonitor.convert(monitor, 10);

    // Pull out the profile and set up its install directories
    IActionableBlueprintContext blueprintContext = getContextProvider().getContext(IActionableBlueprintContext.class);
    IProfile profile = blueprintContext.getActionableBlueprint()
      .getProfile();
    // This runs before the operands are built, so the install and cache directories are in the
    // context from this step on.
    setupProfileInstallDirectoryContext(profile);
    
    // Collect all IUs in the current profile
    IProfileP2Context profileP2Context = getContextProvider().getContext(IProfileP2Context.class);
    profileP2Context.setProfile(profile);
    IUCollector destinationTracker = new IUCollector();
    // The tracker is seeded with every unit already installed, so the bridge resolves the plan
    // against the profile's current content.
    destinationTracker.addAll(profile.query(QueryUtil.createIUAnyQuery(), sm.newChild(10)));

    // Convert the IProvisioningPlan into an Operand[]
    List<Operand> operands = new ArrayList<Operand>();
    // The bridge appends to the operands list. An empty plan yields an empty array, not null.
    bridge.processOperands(profile, plan, operands, destinationTracker);
    
    // Done - transform the list into a return-value-friendly array
    return operands.toArray(new Operand[operands.size()]);
  }
  
  // Takes the install and cache folders from the profile's p2 properties. On macOS,
  // "/Applications/Foo.app/Contents/Profile" becomes "/Applications/Foo". The ".app" suffix is cut
  // off along with the Contents/Profile part. The mac flag is passed along so the bundle layout
  // can be rebuilt later.
  private void setupProfileInstallDirectoryContext(IProfile profile) {
    // Retrieve the profile install folder for later use
    String profileInstallFolder = profile.getProperty("org.eclipse.equinox.p2.installFolder");
    
    // On Mac OS, the profile location points to <app>/Contents/Profile - strip off that extra
    boolean macApp = false;
    if ("macosx".equals(Platform.getOS()) && profileInstallFolder.endsWith(".app/Contents/Profile")) {
      macApp = true;
      profileInstallFolder = profileInstallFolder.substring(0, profileInstallFolder.length() - ".app/Contents/Profile".length());
    }
    
    // Push the install folder into the profile install directory context
    IProfileInstallDirectoriesContext pic = getContextProvider().getContext(IProfileInstallDirectoriesContext.class);
    pic.setCacheDirectory(new File(profile.getProperty("org.eclipse.equinox.p2.cache")));
    pic.setProfileDirectory(new File(profileInstallFolder), macApp, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveOperands(Operand[] operands) {
    // Save the profile update operands in the profile upgrade operand collection
    IProfileUpgradeOperandsContext ouContext = getContextProvider().getContext(IProfileUpgradeOperandsContext.class);
    // The same array instance goes to the upgrade, copy and download contexts, so a change made
    // through one is seen by the others.
    ouContext.setOperands(operands);
    // Save the profile update operands in the profile copy operand collection
    IProfileCopyOperandsContext copyContext = getContextProvider().getContext(IProfileCopyOperandsContext.class);
    copyContext.setOperands(operands);
    // Save the profile update operands in the profile download operand collection
    IProfileDownloadOperandsContext pdoContext = getContextProvider().getContext(IProfileDownloadOperandsContext.class);
    pdoContext.setOperands(operands);
  }

  /**
   * Implementation updates the active blueprint to the bundled blueprint definition
   */
  @Override
  protected IModifiableClientBlueprintMeta getBlueprintToApply() throws UnmodifiableScopeException {
    // Retrieve the active blueprint from the context
    IActionableBlueprintContext blueprintContext = getContextProvider().getContext(IActionableBlueprintContext.class);
    // The active blueprint is updated in place. The bundled meta in the context must be a
    // ClientBlueprintSnapshot, or the cast throws ClassCastException.
    ClientBlueprint activeBlueprint = blueprintContext.getActionableBlueprint();
    // Update the active blueprint with the bundled blueprint
    IBundledBlueprintMetaContext blueprintMetaContext = getContextProvider().getContext(IBundledBlueprintMetaContext.class);
    activeBlueprint.updateToNewerDefinition((ClientBlueprintSnapshot) blueprintMetaContext.getBlueprintMeta());
    // The bundled meta context now points at the updated active blueprint, so later steps read the
    // merged definition, not the raw snapshot.
    blueprintMetaContext.setBlueprintMeta(activeBlueprint);
    return activeBlueprint;
  }
  
  // Only a blueprint with shared or personal requirements pulls in every unit already in the
  // profile. Otherwise the list is left unchanged. Units already present in the list may be added
  // a second time.
  @Override
  protected void augmentBundledIUs(List<IInstallableUnit> ius) {
    // If the active blueprint has shared or personal requirements, add in all the units already
    // installed in the profile.
    IActionableBlueprintContext blueprintContext = getContextProvider().getContext(IActionableBlueprintContext.class);
    ClientBlueprint blueprint = blueprintContext.getActionableBlueprint();
    if (!blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED).isEmpty()
      || !blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL).isEmpty()) {
      // Query the profile for "any" units and add the results
      ius.addAll(blueprint.getProfile().query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toSet());
    }
  }
  
  /**
   * Implementation reports the configured error description for a failed profile upgrade.
   */
  protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
    // Always returns true, so the configured description is used for every failure status,
    // whatever it contains.
    IConfigurationContext configContext = getContextProvider().getContext(IConfigurationContext.class);
    errorContext.setSimpleErrorDescription(configContext.get(PrepareProfileUpgradeBundledKeys.ERROR_DESCRIPTION));
    return true;
  }

  @Override
  protected String getTargetEnvironment() {
    IActionableBlueprintContext blueprintContext = getContextProvider().getContext(IActionableBlueprintContext.class);
    ClientBlueprint activeBlueprint = blueprintContext.getActionableBlueprint();
    IProfile profile = activeBlueprint.getProfile();
    // A blueprint with no profile falls back to the inherited environment. Otherwise the profile's
    // environments property is returned as is, even if it is unset.
    if (profile == null) {
      return super.getTargetEnvironment();
    }
    return profile.getProperty(IProfile.PROP_ENVIRONMENTS);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IInstallerCrashContext.InstallAction getInstallActionForCrashRecovery() {
    // A crash during this step is recovered as a profile upgrade.
    return IInstallerCrashContext.InstallAction.UPGRADE_PROFILE;
  }
}
