/*
 * Looks in the plan operands supplied by a subclass for the one that installs the offline
 * properties bundle, and swaps its target unit for a newer version if the merged source artifact
 * repository holds one. Artifact descriptors are ordered newest first. For each one newer than the
 * planned unit, the metadata repository at the same location is loaded and queried for that exact
 * version. The first unit found is added to the provisioning context's extra units, given the
 * planned unit's fragments, and written into the operand array in place. So the change only takes
 * effect if the array returned by getOperands is the one used afterwards.
 */
package com.privavik.pulse.installer.processor.online.download;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.ISourceArtifactsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.metadata.ResolvedInstallableUnit;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

@ContextConsumer({ISourceArtifactsContext.class, IProfileP2Context.class, IConfigurationContext.class})
@ConfigurationConsumer(UpdateLatestOfflinePropertiesKeys.class)
public abstract class AbstractUpdateLatestOfflinePropertiesProcessor extends ProcessorWithFatalErrorHandling {

    // The id used both to find the operand and to query the artifact and metadata repositories.
    private static final String OFFLINE_PROPERTIES_BUNDLE = "com.privavik.pulse2.common.properties.offline";
    
    protected abstract Operand[] getOperands();
    
    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        // Five ticks: one for the descriptor query and four handed to a repository load.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 5);
        Operand[] operands = getOperands();
        InstallableUnitOperand offlinePropertiesOperand = null;
        int operandIndex = -1;
        for(int i = 0; i < operands.length; i++) {
            Operand operand = operands[i];
            if(operand instanceof InstallableUnitOperand) {
                InstallableUnitOperand iuOperand = (InstallableUnitOperand)operand;
                // Only operands with a non-null target unit are considered, so an operand that
                // only removes a unit is passed over.
                if(iuOperand.second() != null &&
                   iuOperand.second().getId().equals(OFFLINE_PROPERTIES_BUNDLE)) {
                    offlinePropertiesOperand = iuOperand;
                    operandIndex = i;
                    break;
                }
            }
        }
        // Nothing to update when the plan does not install the bundle.
        if(offlinePropertiesOperand == null)
            return SequenceResult.createNext();
        
        // Asks the merged source repository for the bundle's artifact descriptors, using one tick.
        IQueryResult<IArtifactDescriptor> descriptorsQueryResult = 
                getContextProvider().getContext(ISourceArtifactsContext.class)
                .getMergedArtifactRespository()
                .descriptorQueryable()
                .query(new ArtifactDescriptorQuery(OFFLINE_PROPERTIES_BUNDLE, VersionRange.emptyRange, null), 
                        subMonitor.newChild(1));
        if(descriptorsQueryResult.isEmpty())
            return SequenceResult.createNext();
        
        // The comparator reverses version order, so iteration is newest first. The TreeSet also
        // treats equal versions as duplicates: if two repositories hold 1.2, only the first one
        // added is kept.
        SortedSet<IArtifactDescriptor> orderedDescriptors = new TreeSet<IArtifactDescriptor>(new Comparator<IArtifactDescriptor>() {
            @Override
            public int compare(IArtifactDescriptor o1, IArtifactDescriptor o2) {
                return o2.getArtifactKey().getVersion().compareTo(o1.getArtifactKey().getVersion());
            }
        });
        orderedDescriptors.addAll(descriptorsQueryResult.toSet());
        
        for(IArtifactDescriptor descriptor : orderedDescriptors) {
            // The cast gives access to getRepository, which the plain descriptor interface does
            // not offer.
            ArtifactDescriptor artifactDescriptor = (ArtifactDescriptor)descriptor;
            // Because iteration is newest first, reaching the planned version or an older one means
            // nothing newer was usable. Example: available 1.2, 1.1, 1.0 with 1.1 planned; if 1.2's
            // repository fails, 1.1 is reached and the plan stays as is.
            if(artifactDescriptor.getArtifactKey().getVersion().compareTo(offlinePropertiesOperand.second().getVersion()) <= 0)
                return SequenceResult.createNext();
            // The metadata repository is assumed to sit at the same location as the artifact
            // repository that holds the descriptor.
            URI location = artifactDescriptor.getRepository().getLocation();
            try {
                // The query asks for the exact descriptor version, so it finds the unit matching
                // that artifact and no other version.
                IQueryResult<IInstallableUnit> iuQueryResult = 
                        P2Provider.service(IMetadataRepositoryManager.class)
                        .loadRepository(location, subMonitor.newChild(4))
                        .query(QueryUtil.createIUQuery(OFFLINE_PROPERTIES_BUNDLE, 
                                artifactDescriptor.getArtifactKey().getVersion()), subMonitor);
                // The repository loaded but lacks the unit, so the next older descriptor is tried.
                if(iuQueryResult.isEmpty()) {
                    InstallLog.io().log(Level.WARNING, "Could not find offline properties bundle in repository at " + location);
                    continue;
                }
                
                // Only the first matching unit is used.
                IInstallableUnit updateIU = iuQueryResult.iterator().next();
                
                // The new unit is added to the extra units so it is available alongside the plan;
                // a null list is left alone.
                List<IInstallableUnit> extraUnits = getContextProvider().getContext(IProfileP2Context.class).getProvisioningContext().getExtraInstallableUnits();
                if(extraUnits != null)
                    extraUnits.add(updateIU);
                
                IInstallableUnit fixedIU = 
                        attachFragments(offlinePropertiesOperand.second(), updateIU);
                
                // The operand keeps its first unit and gets the new target, and the method stops
                // at the first success.
                operands[operandIndex] = new InstallableUnitOperand(offlinePropertiesOperand.first(), fixedIU);
                return SequenceResult.createNext();
            } catch (ProvisionException pe) {
                // A repository that fails to load is logged, and the next older descriptor is
                // tried.
                InstallLog.io().log(Level.WARNING, "Could not load repository at " + location, pe);
            }
        }
        // Every newer candidate failed, so the plan is left unchanged.
        return SequenceResult.createNext();
    }
    
    // Moves the planned unit's fragments onto the new unit by wrapping it in a
    // ResolvedInstallableUnit; with no fragments the new unit is returned as it is.
    private IInstallableUnit attachFragments(IInstallableUnit offlineIU, IInstallableUnit updateIU) {
        Collection<IInstallableUnitFragment> fragments = offlineIU.getFragments();
        if(fragments == null || fragments.isEmpty())
            return updateIU;
        return new ResolvedInstallableUnit(updateIU, new java.util.ArrayList<IInstallableUnitFragment>(fragments));
    }

    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
        // The error text comes from the configured ERROR_DESCRIPTION key, and true is returned for
        // any status.
        IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
        String errorDescription = configurationContext.get(UpdateLatestOfflinePropertiesKeys.ERROR_DESCRIPTION);
        errorContext.setSimpleErrorDescription(errorDescription);
        return true;
    }

}
