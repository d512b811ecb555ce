/*
 * Fills in the artifact of a p2 mirror request by building a zip from installer data instead of
 * copying bytes: installer.xml, each image under images/, the manifest and the optional signature
 * files. The descriptor is registered in the target repository first so that its file location can
 * be computed. The zip is written to a sibling ".incoming" file and renamed over the real location
 * only after it is closed. A failure inside the try removes the descriptor and the incoming file
 * and returns an error status instead of throwing.
 */
package com.privavik.pulse.installer.processor.base;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;

public class CopyAndGenerateMetadataIU {

    /**
     * The target must be a SimpleArtifactRepository; the cast happens before the try, so a
     * different repository type throws instead of returning an error status.
     */
    public static IStatus generateAndCopyMetadataIU(MirrorRequest request, IInstallerDataSourceContext dataSourceContext) {
            IArtifactRepository repository = P2Accessor.MirrorRequest_getTarget(request);
            ArtifactDescriptor sourceDescriptor = new ArtifactDescriptor (request.getArtifactKey());
            IArtifactDescriptor descriptor = P2Accessor.MirrorRequest_getDestinationDescriptor(request, sourceDescriptor);
            
            SimpleArtifactRepository simpleRepository = (SimpleArtifactRepository) repository;
            
            simpleRepository.addDescriptor(descriptor);

            // The descriptor as stored by the repository is read back by artifact key, and the
            // first match is used because its location decides where the file is written.
            ArtifactDescriptor finalDescriptor = (ArtifactDescriptor) simpleRepository.getArtifactDescriptors(descriptor.getArtifactKey())[0];
            File realTargetLocation = new File(simpleRepository.createLocation(finalDescriptor).getPath());
            realTargetLocation.getParentFile().mkdirs();

            
            // Writing next to the target, e.g. foo.jar.incoming beside foo.jar, keeps the rename
            // within one directory.
            File incomingLocation = new File(realTargetLocation.getParentFile(), realTargetLocation.getName () + ".incoming"); 
            
            // Stays true until the rename succeeds, so the finally block undoes the registration
            // after a write, delete or rename failure alike.
            boolean isFailed = true;
            try {
            	//generate everything into the incoming file first so a failure can be cleaned up
            	ZipOutputStream metadataUnitTargetStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(incomingLocation)));
            	try {
                	//mandatory contents
                	transferIntoZip(metadataUnitTargetStream, "installer.xml", dataSourceContext.getData("installer.xml"));
                	// Each child name under images/ is stored under the same images/ path inside
                	// the zip.
                	for (String imageName : dataSourceContext.getSettingsChildrenAt("images/")) {
                		transferIntoZip(metadataUnitTargetStream, "images/" + imageName, dataSourceContext.getData("images/" + imageName));
                	}
                	transferIntoZip(metadataUnitTargetStream, "META-INF/MANIFEST.MF", dataSourceContext.getData("onemeta/META-INF/MANIFEST.MF"));
                    
                	//optional contents
                	optionallyTransferOnemetaIntoZip("META-INF/PULSE.RSA", metadataUnitTargetStream, dataSourceContext);
                	optionallyTransferOnemetaIntoZip("META-INF/PULSE.SF", metadataUnitTargetStream, dataSourceContext);
            	} finally {
                	metadataUnitTargetStream.close();
            	}
            	
            	//now that we have generated everything properly, we can try to "commit" it
            	PlatformServices.getInstance().deleteAll(realTargetLocation, new NullProgressMonitor());
            	//if this fails, we fail the whole operation
                if (!incomingLocation.renameTo(realTargetLocation))
                	throw new IOException("Could not rename [" + incomingLocation.getName() + 
                			"] to [" + realTargetLocation.getName() + "]");
                isFailed = false;
                
				return Status.OK_STATUS;
			} catch (Exception e) {
				return new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", 
						"Unable to transfer [" + sourceDescriptor + "] into [" + repository.getLocation() + "]",
						e);
			} finally {
				// Runs after the catch has built its status, so cleanup finishes before the error
				// is returned.
				if (isFailed) {
					simpleRepository.removeDescriptor(finalDescriptor);
					PlatformServices.getInstance().deleteAll(incomingLocation, null);
				}
			}
    }

    /**
     * A missing optional entry (getData returning null) is skipped without adding an empty zip
     * entry; the zip name drops the onemeta/ prefix, so onemeta/META-INF/PULSE.SF is stored as
     * META-INF/PULSE.SF.
     */
    private static void optionallyTransferOnemetaIntoZip(
    		String optionalFileName, ZipOutputStream targetStream,
    		IInstallerDataSourceContext dataSourceContext) throws IOException {
      	NamedInputStream inputData = dataSourceContext.getData("onemeta/" + optionalFileName);
    	if (inputData == null)
    		return;
    	transferIntoZip(targetStream, optionalFileName, inputData);
	}

	/**
	 * Copies the stream into one new entry in 16 KB chunks and closes the input even when writing
	 * fails; a repeated entry name makes putNextEntry throw.
	 */
	private static void transferIntoZip(ZipOutputStream metadataUnitTargetStream, String name,
			InputStream instanceData) throws IOException {
		try {
        	metadataUnitTargetStream.putNextEntry(new ZipEntry(name));
            byte[] buffer = new byte[16 * 1024];
            int r;
            while ((r = instanceData.read(buffer)) >= 0) {
            	metadataUnitTargetStream.write(buffer, 0, r);
            }
            metadataUnitTargetStream.closeEntry();
        } finally {
        	instanceData.close();
        }
	}
}
