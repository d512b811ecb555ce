/*
 * Defines a p2 phase set made of a single OneInstallOnlineCollect phase, built from the given
 * undo, data source and instance contexts, so a plan run with it performs only that phase.
 */
package com.privavik.pulse.installer.processor.online.download;

import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;

import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;

public class DownloadArtifactsPhaseSet extends PhaseSet {

    public DownloadArtifactsPhaseSet(IUndoInstallContext undoContext, IInstallerDataSourceContext dataSourceContext, IInstallerInstanceContext instanceContext) {
        super(new Phase[] {
                new OneInstallOnlineCollect(300, undoContext, dataSourceContext, instanceContext)
        });
    }

}
