/*
 * Checks that the partition holding the install target has enough free space, looping until it
 * does or the user goes back. The needed space is the subclass's required amount plus its extra
 * amount. The partition is the nearest existing directory at or above lookupTargetPartition. Each
 * pass stores the available space, the needed space and that directory in the required-diskspace
 * context. On a shortfall it takes the insufficient-diskspace branch: a BACK result returns
 * through prepareToGoBack, and any other result, or null, measures again. Setting the system
 * property skip.diskspace.check to "true" bypasses the whole check.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IRequiredDiskspaceContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

@Branches(required = AbstractDiskspaceProcessor.InsufficientDiskSpace.class)
@ContextProvider(IRequiredDiskspaceContext.class)
@ContextConsumer(IInstallerDataSourceContext.class)
public abstract class AbstractDiskspaceProcessor extends ProcessorWithFatalErrorHandling {

	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Of the 6 units, 3 go to the required-space calculation, 1 to the extra space, and the
		// rest to the availability checks.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 6);
		
		if (!"true".equals(System.getProperty("skip.diskspace.check"))) {
			boolean done = false;
			long neededDiskspace = calculateRequiredDiskspace(subMonitor.newChild(3));
			neededDiskspace += calculateExtraDiskspace(subMonitor.newChild(1));
			File dir = lookupTargetPartition();
			// Climbs to the nearest existing directory. For example, /opt/app/new becomes /opt
			// when only /opt exists. The result is null when the lookup returned null or no
			// ancestor is a directory.
			while (dir != null && !dir.isDirectory()) {
				dir = dir.getParentFile();
			}
			if (dir == null) {
				//This should never occur, though for save skipping the processor
				//if this is the case.
				return SequenceResult.createNext();
			}
			while ( !done ) {
				long availableDiskspace = calculateAvailableDiskspace(dir,subMonitor.newChild(1)); 
				
				// The context is refreshed on every pass, so the branch sees the current figures.
				IRequiredDiskspaceContext contextDiskspace = getContextProvider().getContext(IRequiredDiskspaceContext.class);
				contextDiskspace.setAvailableDiskspace(availableDiskspace);
				contextDiskspace.setNeededDiskspace(neededDiskspace);
				contextDiskspace.setTargetPartition(dir);
				
				// A negative value means the space could not be measured, so the step proceeds as
				// if there were enough.
				if ( availableDiskspace < 0 ) {
					//Not able to calculate the diskspace; the check is only a hint
					//before installation begins, so it is simply bypassed.
					return SequenceResult.createNext();
				}
				
				if ( availableDiskspace < neededDiskspace ) {
					//not enough space
					SequenceResult result = handleInsufficientSpace();
					
					// A null result, or any type other than BACK, falls through and the loop
					// measures the space again.
					if ( result != null ) {
						switch ( result.getType() ) {
						case BACK:
							return prepareToGoBack(subMonitor, result );
						default:
							//check again
						}
					}
				} else
					done = true;
			}
		}
		return SequenceResult.createNext();
	}

	protected SequenceResult prepareToGoBack(SubMonitor subMonitor,	SequenceResult result) {
		return result;
	}

	/**
	 * By default this takes the insufficient-diskspace branch, and subclasses may override it.
	 */
	protected SequenceResult handleInsufficientSpace() {
		return branch(new InsufficientDiskSpace());
	}

	protected long calculateAvailableDiskspace(File file, IProgressMonitor aMonitor) throws Exception {
		return PlatformServices.getInstance().calculateDiskspace(file).getBytesAvailable();
	}

	protected abstract long calculateRequiredDiskspace(IProgressMonitor monitor) throws Exception;
	
	/**
	 * Any extra diskspace needed
	 */
	protected abstract long calculateExtraDiskspace(IProgressMonitor monitor) throws Exception;

	protected abstract File lookupTargetPartition();

	@BranchID("insufficient-diskspace")
	class InsufficientDiskSpace implements IBranch {
		public IScopedContextProvider getContextProvider() {
			return AbstractDiskspaceProcessor.this.getContextProvider();
		}
		
	}

}
