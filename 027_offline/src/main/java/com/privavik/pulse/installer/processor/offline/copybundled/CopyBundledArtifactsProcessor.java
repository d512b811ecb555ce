/*
 * Copies bundled artifacts from the installer's own data into the target profile without
 * downloading them. It reads artifacts.xml into an in-memory artifact repository and wraps
 * artifacts.bin in a progress-counting, buffered zip stream. It then runs the p2 engine over the
 * profile-copy operands with a phase set whose only phase consumes that stream. Progress is driven
 * by the bytes read from artifacts.bin rather than by the engine's monitor. Failures are turned
 * into configured text by describeError.
 */
package com.privavik.pulse.installer.processor.offline.copybundled;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.MissingDataException;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadContentProcessor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.spi.AbstractRepository;

/**
 * Uses profileCopyOperands to copy bundled artifacts to a destination profile.
 */
@ContextConsumer({ IInstallerDataSourceContext.class, IProfileP2Context.class,
        IProfileCopyOperandsContext.class, IUndoInstallContext.class,
        IConfigurationContext.class })
@ConfigurationConsumer(CopyBundledArtifactsKeys.class)
public class CopyBundledArtifactsProcessor extends
        ProcessorWithFatalErrorHandling {

    // This name is the key used to fetch the descriptor from the data context. It is also the file
    // name in the read URL and the relative location written onto the repository.
    public static final String ARTIFACTS_XML = "artifacts.xml";

    public CopyBundledArtifactsProcessor() {
    }

    @Override
    public int getTotalWork() {
        return 800;
    }

    @SuppressWarnings("restriction")
    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        // When the system property oneinstall.debug.force.copy.failure is true, the step fails at
        // once, before any stream is opened, which exercises the fatal error path.
        boolean forceFailure = Boolean.getBoolean("oneinstall.debug.force.copy.failure");
        if (forceFailure) {
            throw new Exception("Debug exception"); 
        }
        
        // The 505 ticks split as 2 for reading artifacts.xml, 3 once artifacts.bin is found, and
        // 500 for streaming the binary data.
        SubMonitor subMonitor = SubMonitor.convert(monitor,
                "Copying bundled artifacts", 505);
        try {
            IInstallerDataSourceContext dataCtx = getContextProvider()
                    .getContext(IInstallerDataSourceContext.class);
            NamedInputStream artifactsIS = dataCtx.getData(ARTIFACTS_XML);
            if (artifactsIS == null) {
                throw new MissingDataException(ARTIFACTS_XML);
            }

            IArtifactRepository bundledRepo = new SimpleArtifactRepositoryIO(
                    P2Provider.getAgent()).read(URIUtil.toURI(new URL(
                    "file", null, ARTIFACTS_XML)), artifactsIS, subMonitor.newChild(2), false);
            // Reflection overwrites the field location declared on AbstractRepository with a
            // relative URI holding only artifacts.xml. Any failure here is only logged, and the
            // copy goes on with the location from the read.
            if (bundledRepo instanceof AbstractRepository<?>) {
                try {
                    Field repoLocField = AbstractRepository.class
                            .getDeclaredField("location");
                    repoLocField.setAccessible(true);
                    repoLocField.set(bundledRepo, new URI(null, null,
                            ARTIFACTS_XML, null));
                } catch (Exception e) {
                    Logger.getLogger(this.getClass().getName()).log(
                            Level.SEVERE,
                            "Can not set location for offline bundled reporsitory", e);
                }
            }
            
            IInstallerDataSourceContext localDataCtx = getContextProvider()
                    .getContext(IInstallerDataSourceContext.class);
            // artifacts.bin comes from its own accessor rather than getData, and its length is
            // needed below to size the progress reporting.
            NamedInputStream artifactsBinIS = localDataCtx.getArtifactsBin();
            if (artifactsBinIS == null) {
                throw new MissingDataException("artifacts.bin");
            }
            subMonitor.worked(3);

            // The progress wrapper sits directly on the raw stream, beneath the 8192-byte buffer
            // and the zip decoder.
            ProgressInputStream progressInputStream = new ProgressInputStream(
                    artifactsBinIS, subMonitor.newChild(500),
                    artifactsBinIS.getLength());
            ZipInputStream artifactsBin = new ZipInputStream(
                    new BufferedInputStream(progressInputStream, 8192));
            try {
                IEngine engine = P2Provider.service(IEngine.class);
                IProfileP2Context p2ProfileCtx = getContextProvider()
                        .getContext(IProfileP2Context.class);
                IUndoInstallContext undoCtx = getContextProvider()
                        .getContext(IUndoInstallContext.class);
                
                // Zip verification is off only for the engine run. It is switched back on in the
                // finally block, so a thrown or failed perform cannot leave it disabled.
                PulseDownloadContentProcessor.setZipVerificationEnabled(false);
                try {
                    // The engine gets a NullProgressMonitor, so all visible progress comes from
                    // the stream that the phase reads.
                    IStatus status = engine
                            .perform(new ProvisioningPlan(p2ProfileCtx
                                    .getProfile(), getOperands(),
                                    p2ProfileCtx.getProvisioningContext()),
                                    new CopyBundledArtifactsPhaseSet(
                                            artifactsBin, bundledRepo,
                                            progressInputStream, undoCtx, dataCtx),
                                    new NullProgressMonitor());
                    // Only error severity aborts; OK and warning statuses fall through to the next
                    // step.
                    if (status.matches(IStatus.ERROR)) {
                        throw new CoreException(status);
                    }
                } finally {
                    PulseDownloadContentProcessor.setZipVerificationEnabled(true);
                }
            } finally {
                // Closing the zip stream also closes the buffered stream under it, and this runs
                // even when perform throws.
                artifactsBin.close();
            }
        } finally {
            subMonitor.done();
        }

        return SequenceResult.createNext();
    }

    private Operand[] getOperands() {
        return getContextProvider().getContext(
                IProfileCopyOperandsContext.class).getOperands();
    }

    // An IOException in the status gets IO_ERROR_DESCRIPTION. Anything else, including a status
    // with no exception, gets ERROR_DESCRIPTION. True is returned in both cases.
    @Override
    protected boolean describeError(IStatus status,
            IUnexpectedErrorContext errorCtx) {
        if (status.getException() instanceof IOException) {
            errorCtx.setSimpleErrorDescription(getContextProvider()
                    .getContext(IConfigurationContext.class).get(
                            CopyBundledArtifactsKeys.IO_ERROR_DESCRIPTION));
        } else {
            errorCtx.setSimpleErrorDescription(getContextProvider()
                    .getContext(IConfigurationContext.class).get(
                            CopyBundledArtifactsKeys.ERROR_DESCRIPTION));
        }
        return true;
    }

    // Keeps the 500-tick child monitor and the stream length so that initProgress can later
    // rebuild the reporting monitor with a larger total.
    class ProgressInputStream extends ProgressReportingInputStream {

        private IProgressMonitor baseMonitor;
        private long length;

        protected ProgressInputStream(InputStream in, IProgressMonitor monitor,
                long length) {
            super(in, monitor, 1);
            this.baseMonitor = monitor;
            this.length = length;
        }

        /**
         * Replaces the inherited monitor with one measured in kilobytes of length plus total. For
         * example, a 2,048,000-byte stream with total 1,024,000 gives 3,072,000 / 1024 = 3000
         * ticks.
         */
        public void initProgress(long total) {
            monitor = SubMonitor.convert(baseMonitor,
                    "Retrieving from artifacts.bin", (int) ((length + total) / 1024));
        }

        /**
         * After initProgress, this returns the rebuilt monitor rather than the child monitor.
         */
        public IProgressMonitor getMonitor() {
            return monitor;
        }
    }

}
