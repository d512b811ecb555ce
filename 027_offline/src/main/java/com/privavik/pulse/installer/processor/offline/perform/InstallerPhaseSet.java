/*
 * Builds the ordered list of p2 engine phases for an install, reading everything each phase needs
 * from a scoped context provider at build time. The standard unconfigure, uninstall, property,
 * install and configure phases come first. Optional JRE and uninstaller phases follow, then the
 * OneInstall post-configure phase, an optional shortcut phase and a completion phase that receives
 * the callback. A single JREConfiguration is handed to the JRE, uninstaller and uninstaller-JRE
 * phases, so they share whatever JRE file is set on it. The private helpers each look up one
 * context type.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MJreFromInstaller;
import com.privavik.pulse.installer.processor.IBlockedCallback;
import com.privavik.pulse.installer.processor.offline.common.CommonRegistryKeys;
import com.privavik.pulse.installer.processor.offline.common.CommonShortcutKeys;
import com.privavik.pulse2.client.common.download.PulseInstall;
import com.privavik.pulse2.client.common.download.PulseUninstall;
import com.privavik.pulse2.client.common.p2.OneInstallPostConfigurePhase;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;
import org.eclipse.equinox.internal.p2.engine.phases.Configure;
import org.eclipse.equinox.internal.p2.engine.phases.Property;
import org.eclipse.equinox.internal.p2.engine.phases.Unconfigure;

public class InstallerPhaseSet extends PhaseSet
{
	/**
	 * The integers passed to the phases are p2 phase weights, which set each phase's share of the
	 * progress. The order in which phases are added is the order the set holds them.
	 */
	public static InstallerPhaseSet createPhaseSet (
		IScopedContextProvider provider, P2Bridge bridge,
		IBlockedCallback callback, boolean createUninstallerPhases )
	{
		// Only the provider is checked. A null bridge or callback is passed on to the phases as
		// is.
		if (provider == null)
			throw new IllegalArgumentException ("provider cannot be null");
		
		List <Phase> phases = new ArrayList <Phase> ();
		
		IConfigurationContext configurationContext = getConfigurationContext (provider);
		// PHASE_WEIGHT is optional and only changes the install phase. For example, with a
		// configured 200 the first five phases weigh 10+50+1+200+5 = 266; when it is unset the
		// install phase gets 50.
		Integer phaseWeight = configurationContext.get (
			AbstractP2EngineInstallKeys.PHASE_WEIGHT);
		
		// standard P2 and OneInstall phases
		phases.add (new Unconfigure (10));
		phases.add (new PulseUninstall (50));
		phases.add (new Property (1));
		phases.add (new PulseInstall (phaseWeight != null ? phaseWeight : 50));
		phases.add (new Configure (5));
		
		//capture some info from provider
		
		IInstallerWarningContext warningContext = provider
				.getContext (IInstallerWarningContext.class);
		// The warning and undo contexts are looked up once, and the same objects are given to
		// every phase below that needs them.
		IUndoInstallContext undoContext = getUndoInstallContext (provider);
		
		// When this is false, no JRE or uninstaller phase is added and the installer instance and
		// data source contexts are not looked up.
		if (createUninstallerPhases)
		{
			MInstallerInstance installerInstance = getInstallerInstance (provider);
			IInstallerDataSourceContext installerDataSourceContext =
					getInstallerDataSourceContext (provider);
			
			//JRE installation configuration object
			JREConfiguration jreConfig = new JREConfiguration ();
			
			// Without an uninstaller, no JRE phase is added either, even if the profile's JRE
			// would need copying.
			if (installerInstance.hasUninstaller ())
			{
				// jre stays null when the instance has no profile. The uninstaller-JRE check below
				// tests the profile again before using jre.
				MJreFromInstaller jre = null;
				if (installerInstance.getProfile () != null)
				{
					jre = installerInstance.getProfile ().getJreFromInstaller ();
					
					// JRE install
					if (installerDataSourceContext.needsToCopyJRE (jre))
						phases.add (new PulseConfigureJRE (500, installerInstance,
								installerDataSourceContext, undoContext, jreConfig));
				}
				
				// configure uninstaller
				
				//capture information needed to call the uninstaller phase
				IInstallerDataSourceContext uninstallerDataSourceContext =
						getInstallerDataSourceContext (provider);
				
				IProfileP2Context profileP2Context =
						provider
								.getContext (IProfileP2Context.class);
				String failureExplanation = configurationContext.get (CommonRegistryKeys.ADD_REMOVE_CREATION_WARNING);
				// The uninstaller phase (weight 300) is added whenever there is an uninstaller,
				// even without a profile. It sits after the JRE install phase and before the
				// uninstaller-JRE phase, and gets the configured add/remove warning as its failure
				// text.
				phases.add (new PulseConfigureUninstaller (300, installerInstance,
						uninstallerDataSourceContext, undoContext, configurationContext, profileP2Context, jreConfig, warningContext, failureExplanation));
				
				// Uses the same jre as the install check, but the data source decides separately
				// whether the uninstaller needs its own copy.
				if (installerInstance.getProfile () != null && installerDataSourceContext
						.needsToCopyJREForUninstaller (jre))
					phases.add (new PulseConfigureUninstallerJRE (500,
							installerInstance, installerDataSourceContext,
							undoContext, jreConfig));
			}
		}
		
		// shared by the post-configure and shortcut phases
		IClientBlueprintMeta blueprintMeta = getBlueprintMeta (provider);
		
		//OneInstall post-configure phase
		phases.add (new OneInstallPostConfigurePhase (5, blueprintMeta, bridge));
		
		// additional phases
		IShortcutsInformationContext shortcutsInformationContext =
				getShortcutsInformationContext (provider);
		
		// The shortcut phase (weight 8) is added only when shortcut updating is enabled. It also
		// receives the configured shortcut warning message.
		if (shortcutsInformationContext.isShortcutUpdatingEnabled ())
		{
			// shortcuts install
			
			String warningMessage = configurationContext
					.get (CommonShortcutKeys.WARNING_MESSAGE);
			
			//capture information needed to call the shortcuts phase
			IInstallerInstanceContext installerInstanceContext =
					provider
							.getContext (IInstallerInstanceContext.class);
			IProfileP2Context profileP2Context =
					provider
							.getContext (IProfileP2Context.class);
			
			phases.add (new PulseCreateShortcuts (8, blueprintMeta,
					installerInstanceContext, shortcutsInformationContext,
					undoContext, profileP2Context, warningContext, warningMessage));
		}
		
		// The completion phase is added in every case and always last, after whichever optional
		// phases were included.
		ICommonDirectoriesContext directoriesContext =
				provider
						.getContext (ICommonDirectoriesContext.class);
		
		IInstallerCrashContext installerCrashContext =
				provider
						.getContext (IInstallerCrashContext.class);
		
		IProfileP2Context profileP2Context =
				provider.getContext (IProfileP2Context.class);
						
		//final - install complete notifier
		phases.add (new PulseInstallCompletePhase (callback, directoriesContext,
				installerCrashContext, profileP2Context));
		
		// The list is copied into an array in insertion order, which fixes the run order.
		return new InstallerPhaseSet (phases.toArray (new Phase [phases.size ()]));
	}
	
	/**
	 * Creates new object. 
	 * @param phases the phases to run
	 */
	public InstallerPhaseSet (Phase [] phases)
	{
		super (phases);
	}
	
	/**
	 * Reads the blueprint the profile p2 context holds for the profile. Each call is a fresh
	 * context lookup.
	 */
	private static IClientBlueprintMeta getBlueprintMeta (
		IScopedContextProvider provider)
	{
		IProfileP2Context context = provider
				.getContext (IProfileP2Context.class);
		return context.getBlueprintForProfile ();
	}
	
	private static MInstallerInstance getInstallerInstance (
		IScopedContextProvider provider)
	{
		return (provider
				.getContext (IInstallerInstanceContext.class)).getInstallerInstance ();
	}
	
	private static IUndoInstallContext getUndoInstallContext (
		IScopedContextProvider provider)
	{
		return provider
				.getContext (IUndoInstallContext.class);
	}
	
	private static IInstallerDataSourceContext getInstallerDataSourceContext (
		IScopedContextProvider provider)
	{
		return provider
				.getContext (IInstallerDataSourceContext.class);
	}
	
	private static IConfigurationContext getConfigurationContext (
		IScopedContextProvider provider)
	{
		return provider
				.getContext (IConfigurationContext.class);
	}
	
	private static IShortcutsInformationContext getShortcutsInformationContext (
		IScopedContextProvider provider)
	{
		return provider
				.getContext (IShortcutsInformationContext.class);
	}
}
