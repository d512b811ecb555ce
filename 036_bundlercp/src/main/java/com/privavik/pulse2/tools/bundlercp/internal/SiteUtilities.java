/*
 * Obtains a p2 metadata or artifact repository for a local directory. Each method first tries to
 * create a new simple repository at the directory's URI, named after the directory. If creation
 * throws ProvisionException, it loads the repository already there instead. On both paths the
 * location is removed from the manager before returning, so the caller holds the repository
 * without it staying registered. Other exceptions, and any failure of the load, propagate to the
 * caller.
 */
package com.privavik.pulse2.tools.bundlercp.internal;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class SiteUtilities {

	public static IMetadataRepository getMetadataRepository(File repoLocation)
			throws Exception {
		IMetadataRepositoryManager manager = P2Provider
				.service(IMetadataRepositoryManager.class);
		URI location = repoLocation.toURI();
		// A ProvisionException, such as when a repository already exists at this location, falls
		// through to the load below.
		try {
			IMetadataRepository repo = manager
					.createRepository(location, repoLocation.getName(),
							"org.eclipse.equinox.p2.metadata.repository.simpleRepository", //$NON-NLS-1$
							new HashMap<String, String>());
			// Unregisters the location from the manager; the caller keeps the returned repository
			// object.
			manager.removeRepository(location);
			return repo;
		} catch (ProvisionException e) {
			// oh well, try to load the existing repository
		}

		// No progress is reported here, and a failed load throws out of this method.
		IMetadataRepository repo = manager.loadRepository(location,
				new NullProgressMonitor());
		manager.removeRepository(location);
		return repo;
	}

	public static IArtifactRepository getArtifactRepository(File repoLocation)
			throws Exception {
		IArtifactRepositoryManager manager = P2Provider
				.service(IArtifactRepositoryManager.class);
		URI location = repoLocation.toURI();
		// Same create-then-load sequence as the metadata case, using the simple artifact
		// repository type.
		try {
			IArtifactRepository repo = manager
					.createRepository(location, repoLocation.getName(),
							"org.eclipse.equinox.p2.artifact.repository.simpleRepository", //$NON-NLS-1$
							new HashMap<String, String>());
			manager.removeRepository(location);
			return repo;
		} catch (ProvisionException e) {
			// oh well, try to load the existing repository
		}

		IArtifactRepository repo = manager.loadRepository(location,
				new NullProgressMonitor());
		manager.removeRepository(location);
		return repo;
	}
}
