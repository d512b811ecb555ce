/*
 * Opens a site folder as a p2 metadata or artifact repository through the repository managers
 * looked up via P2Provider. Both methods try three ways in order. First they create a new simple
 * repository at the folder, then they load an existing one, and last they read the folder as an
 * extension location. Repositories obtained through a manager are removed from it again, so they
 * are not left registered after the call.
 */
package com.privavik.pulse2.tools.site.internal;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.extensionlocation.ExtensionLocationArtifactRepositoryFactory;
import org.eclipse.equinox.internal.p2.extensionlocation.ExtensionLocationMetadataRepositoryFactory;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class SiteUtilities {
	
	/**
	 * Returns metadata repository loaded from folder
	 */
	public static IMetadataRepository getMetadataRepository(File siteDir) throws Exception {
	    IMetadataRepositoryManager metadataRepositoryManager = P2Provider
	            .service(IMetadataRepositoryManager.class);
	    URI siteURI = siteDir.toURI();
	    IMetadataRepository metadataRepository;
	    try {
	    	// A ProvisionException from creating falls through to loading an existing repository
	    	// from the same URI.
	    	metadataRepository = metadataRepositoryManager.createRepository(siteURI,
	                siteDir.getName(), "org.eclipse.equinox.p2.metadata.repository.simpleRepository", new HashMap<String, String>()); //$NON-NLS-1$
	        // The repository object is still returned after the manager forgets its location.
	        metadataRepositoryManager.removeRepository(siteURI);        
	    } catch (ProvisionException e) {
	        // try with loading from folder
	        try {
	            // Loading is tried second; this repository is also removed from the manager before
	            // it is returned.
	            metadataRepository = metadataRepositoryManager.loadRepository(siteURI, new NullProgressMonitor());
	            metadataRepositoryManager.removeRepository(siteURI);
	        } catch (ProvisionException provex) {
	            // The extension-location factory builds the repository directly, not through the
	            // manager, so nothing needs removing; 0 is passed as its flags. If this also
	            // fails, the earlier load failure provex is thrown, not the extension failure.
	            try {
	                // try with loading from extension
	                metadataRepository = new ExtensionLocationMetadataRepositoryFactory().load(siteURI, 0, new NullProgressMonitor());
	            } catch (ProvisionException ex) {
	                // report error during folder install 
	                throw provex;
	            }
	        }
	    }
	    return metadataRepository;
	}

	/**
	 * Returns artifact repository loaded from folder
	 */
	public static IArtifactRepository getArtifactRepository(File siteDir) throws Exception {
	    // Mirrors getMetadataRepository step for step, using the artifact manager, the artifact
	    // simple repository type and the artifact extension-location factory.
	    IArtifactRepositoryManager artifactRepositoryManager = P2Provider
	            .service(IArtifactRepositoryManager.class);
	    URI siteURI = siteDir.toURI();
	    IArtifactRepository artifactRepository;
	    try {
	    	artifactRepository = artifactRepositoryManager.createRepository(siteURI,
	    			siteDir.getName(), "org.eclipse.equinox.p2.artifact.repository.simpleRepository", new HashMap<String, String>()); //$NON-NLS-1$
	    	// Unregisters the created repository so the manager does not keep it after this
	    	// lookup.
	    	artifactRepositoryManager.removeRepository(siteURI);        
	    } catch (ProvisionException e) {
	    	// try with loading from folder
	    	try {
	    		artifactRepository = artifactRepositoryManager.loadRepository(siteURI, new NullProgressMonitor());
	    		artifactRepositoryManager.removeRepository(siteURI);
	    	} catch (ProvisionException provex) {
	            // Last attempt; on failure the load exception provex is reported rather than this
	            // one.
	            try {
	                // try with loading from extension
	                artifactRepository = new ExtensionLocationArtifactRepositoryFactory().load(siteURI, 0, new NullProgressMonitor());
	            } catch (ProvisionException ex) {
	                // report error during folder install 
	                throw provex;
	            }
	    	}
	    }
	    return artifactRepository;
	}
}
