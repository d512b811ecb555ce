/*
 * Computes the required space by running a p2 provisioning plan of the subclass's operands against
 * the installed profile. The plan has a phase set made only of a BundledDiskspaceCollect phase,
 * and the total that phase collects is the result. The target partition is the profile's install
 * folder. The class also gives subclasses a padding value from configuration and a test for
 * whether the installer's JRE must be copied, for use in their extra-space calculation.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.ISourceArtifactsContext;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.processor.offline.perform.InstallerPhaseSet;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

@ContextConsumer( { IProfileP2Context.class, IInstallerInstanceContext.class,
		ISourceArtifactsContext.class, 
		IConfigurationContext.class })
@ConfigurationConsumer( DiskspaceKeys.class )
public abstract class AbstractOperandsDiskspaceProcessor extends AbstractDiskspaceProcessor {

	protected long calculatePadding() {
		IConfigurationContext contextConfig = getContextProvider().getContext(IConfigurationContext.class);
		// The configured padding is narrowed to int and then widened to the long return value.
		return contextConfig.get(DiskspaceKeys.DISKSPACE_PADDING).intValue();
	}
	
	@Override
	protected long calculateRequiredDiskspace(IProgressMonitor monitor) throws Exception {
		// Of the 21 units, 20 go to the engine run, and the remaining one is left unused here.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 21);
			
		IProfile profile = getProfile();
		ProvisioningContext context = getProvisioningContext();
		
		IEngine engine = P2Provider.service(IEngine.class);
		
		ISourceArtifactsContext contextSourceArtifacts = getContextProvider().getContext(ISourceArtifactsContext.class);
		IArtifactRepository sourceArtifactRepo = contextSourceArtifacts.getMergedArtifactRespository();
		
		// The phase is created with weight 1000 and is the only phase in the set given to the
		// engine.
		BundledDiskspaceCollect phase = new BundledDiskspaceCollect(sourceArtifactRepo, 1000);
		Phase[] portions = new Phase[] { phase };
		
		InstallerPhaseSet phaseSet = new InstallerPhaseSet(portions);

		IStatus result = engine.perform(new ProvisioningPlan(profile, getOperands(), context), phaseSet, subMonitor.newChild(20));
		// Only an error status throws, wrapped in a CoreException. A warning or cancel status
		// continues, and the phase's total is returned as it stands.
		if (result.matches(IStatus.ERROR)) {
			throw new CoreException(result);
		}
		
		// The total is read from the phase's public field after perform has finished.
		return phase.totalDiskspace;
	}
	
	protected abstract Operand[] getOperands();

	@Override
	protected File lookupTargetPartition() {
		IProfile profile = getProfile();
		// new File(String) throws NullPointerException if the profile has no install folder
		// property.
		return new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
	}

	protected IProfile getProfile() {
		IProfileP2Context contextP2 = getContextProvider()
				.getContext(IProfileP2Context.class);
		return contextP2.getProfile();
	}

	private ProvisioningContext getProvisioningContext() {
		IProfileP2Context contextP2 = getContextProvider().getContext(IProfileP2Context.class);
		return contextP2.getProvisioningContext();
	}
	
	protected boolean installsJRE() {
		IInstallerDataSourceContext contextResources = getContextProvider().getContext(IInstallerDataSourceContext.class);
		MInstallerInstance installerInstance = getInstallerInstance( getContextProvider());
		// True only when the installer instance has a profile and the data source says that
		// profile's JRE from the installer must be copied.
		if (installerInstance.getProfile() != null && 
				contextResources.needsToCopyJRE(installerInstance.getProfile().getJreFromInstaller())) {
			return true;
		}
		return false;
	}
	
	private static MInstallerInstance getInstallerInstance(IScopedContextProvider contextProvider) {
		IInstallerInstanceContext contextInstallerInstance = contextProvider.getContext(IInstallerInstanceContext.class);
		return contextInstallerInstance.getInstallerInstance();
	}

}
