/*
 * Builds a p2 phase set with exactly one phase, a CopyBundledCollect. That phase receives the
 * artifacts.bin zip stream, the bundled repository, the progress stream, and the undo and data
 * contexts.
 */
package com.privavik.pulse.installer.processor.offline.copybundled;

import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;

import java.util.zip.ZipInputStream;

import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

public class CopyBundledArtifactsPhaseSet extends PhaseSet {

    public CopyBundledArtifactsPhaseSet(ZipInputStream artifactsBin,
            IArtifactRepository repository, CopyBundledArtifactsProcessor.ProgressInputStream progressStream,
            IUndoInstallContext undoContext, IInstallerDataSourceContext dataContext) {
        // Every constructor argument goes straight to the single phase, and the set keeps none of
        // them itself.
        super(new Phase[] { new CopyBundledCollect(artifactsBin, repository,
                100, progressStream, undoContext, dataContext) });
    }

}
