/*
 * Checks disk space for a fresh install. It gives the base processor the install operands and an
 * extra amount: the padding, plus the JRE's size from the data source context when a JRE is
 * installed. When the user goes back to pick another location, it rolls back any changes recorded
 * since the directory-selection checkpoint and then clears that checkpoint. On failure it sets the
 * install-specific error description from configuration.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;

@ContextConsumer ({ 
	IProfileInstallOperandsContext.class,
	IInstallerDataSourceContext.class,
	IConfigurationContext.class,
	IDirectorySelectionUndoCheckpointContext.class,
	IUndoInstallContext.class
})
@ConfigurationConsumer(CheckInstallDiskspaceKeys.class)
public class CheckInstallDiskspaceProcessor extends AbstractOperandsDiskspaceProcessor {

	@Override
	protected Operand[] getOperands() {
		IProfileInstallOperandsContext context = getContextProvider().getContext(IProfileInstallOperandsContext.class);
		return context.getOperands();
	}
	
	@Override
	protected long calculateExtraDiskspace(IProgressMonitor monitor)
			throws Exception {
		// Padding and JRE size are summed as a long. For example, a padding of 50 and a JRE size
		// of 120 give 170, in whatever unit both sources use.
		long result = calculatePadding();
		if (installsJRE()) {
			IInstallerDataSourceContext dataSourceContext = getContextProvider().getContext(IInstallerDataSourceContext.class);
			result+=dataSourceContext.getJREDiskspace();
		}
		return result;
	}
	
	@Override
	protected SequenceResult prepareToGoBack(SubMonitor monitor,
			SequenceResult result) {
		/* we should undo previously done changes since we're going back to select a new location */
		IDirectorySelectionUndoCheckpointContext undoCheckPointContext = 
			getContextProvider().getContext(IDirectorySelectionUndoCheckpointContext.class);
		// A null checkpoint means nothing was recorded, so the undo and its progress unit are
		// skipped entirely.
		if (undoCheckPointContext.getCheckpoint()!=null) {
			IUndoInstallContext undoContext = getContextProvider().getContext(IUndoInstallContext.class);
			monitor.setWorkRemaining(1);
			undoContext.undoTo(undoCheckPointContext.getCheckpoint(), monitor.newChild(1));
			// Clearing the checkpoint stops a later back step from undoing to the same point a
			// second time.
			undoCheckPointContext.setCheckpoint(null);
		}
		return result;
	}

	// Returning true tells the caller that the description was supplied here.
	protected boolean describeError(IStatus perform, IUnexpectedErrorContext errorContext) {
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configurationContext.get(CheckInstallDiskspaceKeys.ERROR_DESCRIPTION));
		return true;
	}
	
}
