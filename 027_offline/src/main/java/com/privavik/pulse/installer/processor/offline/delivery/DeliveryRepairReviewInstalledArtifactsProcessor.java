package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;

/**
 * Removes bundle descriptors from the bundle pool when their files cannot be read back, so those
 * bundles do not interfere with the coming install.
 */
@ContextConsumer({IProfileInstallOperandsContext.class, IUndoInstallContext.class, IProfileP2Context.class})
public class DeliveryRepairReviewInstalledArtifactsProcessor extends ProcessorWithFatalErrorHandling {

	/* (non-Javadoc)
	 * @see com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling#describeError(IStatus, IUnexpectedErrorContext)
	 */
	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		return false;
	}

	
    /* (non-Javadoc)
     * @see com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling#getTotalWork()
     */
    @Override
    public int getTotalWork() {
        return 100;
    }


    /* (non-Javadoc)
     * @see com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling#runWithErrorHandling(org.eclipse.core.runtime.IProgressMonitor)
     */
    @SuppressWarnings("nls")
    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        // get the list of operands about to be installed
        IProfileInstallOperandsContext operandsContext = getContextProvider().getContext(IProfileInstallOperandsContext.class);
        // A set, so a key shared by several IUs is checked only once.
        Set<IArtifactKey> artifactKeys = new HashSet<IArtifactKey>();
        for (Operand operand : operandsContext.getOperands()) {
            // Only IU operands carry artifacts. A null second() has no IU to install and is
            // skipped.
            if (!(operand instanceof InstallableUnitOperand)) {
                continue;
            }
            IInstallableUnit iu = ((InstallableUnitOperand) operand).second();
            if (iu == null) {
                continue;
            }
            if (iu.getArtifacts() == null) continue;
            artifactKeys.addAll(iu.getArtifacts());
        }

        // get the repository associated with this installation
        IProfileP2Context profileContext = getContextProvider().getContext(IProfileP2Context.class);
        IFileArtifactRepository artifactRepository = Util.getBundlePoolRepository(P2Provider.getAgent(), profileContext.getProfile());
        
        // reduce the set to the set of keys that are bundles and 
        // which already exist in the artifact repository
        Set<IArtifactKey> filteredSet = new HashSet<IArtifactKey>();
        for (IArtifactKey artifactKey : artifactKeys) {
            if (!artifactRepository.contains(artifactKey)) {
                continue;
            }
            // Only "osgi.bundle" keys are checked; all other classifiers are skipped.
            if (!artifactKey.getClassifier().equals("osgi.bundle")) {
                continue;
            }
            filteredSet.add(artifactKey);
        }
        
        // One unit of work per checked key. An empty set means zero work.
        monitor.beginTask("", filteredSet.size());
        
        // review the set to remove the keys to bundles that are invalid
        // and which would interfere with the installation to occur
        for (IArtifactKey artifactKey : filteredSet) {
            if (!valid(artifactRepository, artifactKey)) {
                artifactRepository.removeDescriptor(artifactKey);
            }
            monitor.worked(1);
        }
                
        return SequenceResult.createNext();
    }
    
    // Rules: a null file is invalid. A directory is valid only if it has at least one child. Any
    // other file must read through as a zip with at least one entry and without an exception. Any
    // exception is logged and counts as invalid.
    @SuppressWarnings("nls")
    private boolean valid(IFileArtifactRepository repository, IArtifactKey key) {
        // 64 KiB read buffer, fed from a 256 KiB buffered stream.
        final int BUFFER_SIZE = 64 * 1024;
        try {
            File artifactFile = repository.getArtifactFile(key);
            if (artifactFile == null) {
                return false;
            }
            
            if (artifactFile.isDirectory()) {
                File[] children = artifactFile.listFiles();
                if (children.length == 0) {
                    InstallLog.io().log(Level.WARNING, "Detected invalid artifact: " + key + "; no contents exist in the directory");
                    return false;
                }
                return true;
            }
            
            // read every entry fully so that a corrupt archive raises an exception
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(artifactFile), 256 * 1024));
            boolean hasEntry = false;
            try {
                while (zis.getNextEntry() != null) {
                    hasEntry = true;
                    // Drains each entry fully and discards the data. ZipInputStream checks the CRC
                    // when an entry ends, so corrupt data throws here.
                    while (zis.read(buffer) > 0) {
                    }
                }
            }
            finally {
                // Closed in finally, so the file handle is released even when reading throws.
                zis.close();
            }
            if (!hasEntry) {
                InstallLog.io().log(Level.WARNING, "Detected invalid artifact: " + key + "; no zip entries could be read");
                return false;
            }
            return true;
        }
        catch (Exception e) {
            InstallLog.io().log(Level.WARNING, "Detected invalid artifact: " + key, e);
            return false;
        }
    }
    
}
