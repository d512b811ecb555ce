/*
 * For each installable unit that an actionable operand leads to, sums a download size and an
 * on-disk size over its artifacts, using descriptors from the merged source artifact repository.
 * The result map is stored in the calculated-sizes context. Subclasses supply the actionable
 * operands, while the download operands come from the download-operands context. A unit's download
 * size counts only when that unit is also a target of a download operand. Progress advances by one
 * for each unit.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.ICalculatedInstallableUnitsSizesContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.ISourceArtifactsContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

@ContextProvider(ICalculatedInstallableUnitsSizesContext.class)
@ContextConsumer({IProfileDownloadOperandsContext.class, ISourceArtifactsContext.class})
public abstract class AbstractCalculateOperandsIUSizesProcessor extends ProcessorWithFatalErrorHandling {

	public int getTotalWork() {
		return 50;
	}
	
	protected abstract Operand[] getActionableOperands();

	protected Operand[] getDownloadOperands() {
		return getContextProvider().getContext(
				IProfileDownloadOperandsContext.class).getOperands();
	}
	
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		ISourceArtifactsContext contextSourceArtifacts = getContextProvider().getContext(ISourceArtifactsContext.class);
		IArtifactRepository sourceArtifactRepo = contextSourceArtifacts.getMergedArtifactRespository();
		// Both sets hold the second unit of each InstallableUnitOperand, meaning the unit after
		// the operation. Operands whose second is null, and operands of other types, are dropped.
		Set<IInstallableUnit> dwOperands = extractSecondIUs(getDownloadOperands());
		Set<IInstallableUnit> actOperands = extractSecondIUs(getActionableOperands());
		
		Map<IInstallableUnit, ICalculatedInstallableUnitsSizesContext.IUSize> ieSizes = new HashMap<IInstallableUnit, ICalculatedInstallableUnitsSizesContext.IUSize>();
		monitor.beginTask("", actOperands.size());
		for (IInstallableUnit iu : actOperands) {
			Collection<IArtifactKey>  keys = iu.getArtifacts();
			long dwSize = 0l;
			long aSize = 0l;
			// A unit with no artifacts still gets an entry, with both sizes 0.
			if (keys != null && !keys.isEmpty()) {
				for (IArtifactKey key : keys) {
					IArtifactDescriptor[] descs = sourceArtifactRepo.getArtifactDescriptors(key);
					long singleDwSize = 0l; 
					long singleASize = 0l;
				
					if (descs != null) {
						for (IArtifactDescriptor desc : descs) {
							long descArtifactSize = 0l;
							if (desc.getProperty("artifact.size") != null) {
								// A property that is not a number makes Long.parseLong throw
								// NumberFormatException, which leaves this method before the
								// context is written.
								descArtifactSize = Long.parseLong(desc.getProperty("artifact.size"));
							}
							long descDownloadSize = 0l;
							if (desc.getProperty("download.size") != null) {
								descDownloadSize = Long.parseLong(desc.getProperty("download.size"));
							}
							//per descriptor, use the larger of the two sizes;
							//across the descriptors of one key, keep the smallest
							if (descArtifactSize == 0 && descDownloadSize > 0) {
								descArtifactSize = descDownloadSize;
							}
							if (descDownloadSize == 0 && descArtifactSize > 0) {
								descDownloadSize = descArtifactSize;
							}
							if (descArtifactSize < descDownloadSize) {
								descArtifactSize = descDownloadSize;
							}
							// Example with two descriptors of one key. Descriptor A has artifact 0
							// and download 400, so it becomes 400 and 400. Descriptor B has
							// artifact 900 and download 300. The key's download size is min(400,
							// 300) = 300 and its artifact size is min(400, 900) = 400.
							if ((descDownloadSize > 0 && singleDwSize == 0) ||  
									(descDownloadSize > 0 && singleDwSize > descDownloadSize)) {
								singleDwSize = descDownloadSize;
							}
							if ((descArtifactSize > 0 && singleASize == 0) ||  
									(descArtifactSize > 0 && singleASize > descArtifactSize)) {
								singleASize = descArtifactSize;
							}
						}
					}
					// Artifact size always counts toward the unit, but download size counts only
					// for units that are also being downloaded.
					if (dwOperands.contains(iu)) {
						dwSize += singleDwSize;
					}
					aSize += singleASize;
				}
			}
			// actOperands is a set, so each unit is put only once.
			ieSizes.put(iu, new ICalculatedInstallableUnitsSizesContext.IUSize(dwSize, aSize));
			monitor.worked(1);
		}

		// The map is published only after every unit is sized, so an exception partway through
		// leaves the context unset.
		getContextProvider()
		.getContext(ICalculatedInstallableUnitsSizesContext.class).setIUSizes(ieSizes);
		
		monitor.done();
		
		return SequenceResult.createNext();
	}

	private Set<IInstallableUnit> extractSecondIUs(Operand[] operands) {
		Set<IInstallableUnit> installableUnits = new HashSet<IInstallableUnit>();
		for (Operand operand : operands) {
			if (operand instanceof InstallableUnitOperand) {
				IInstallableUnit second = ((InstallableUnitOperand)operand).second();
				if (second != null) {
					installableUnits.add(second);
				}
			}
		}
		return installableUnits;
	}
}
