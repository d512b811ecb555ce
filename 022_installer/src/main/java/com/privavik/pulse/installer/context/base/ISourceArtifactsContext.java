/*
 * Gathers p2 artifact repositories, one at a time or as a set, and exposes them through a single
 * merged IArtifactRepository.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.util.Set;

import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

public interface ISourceArtifactsContext extends ITypedContext {

	void addArtifactRepository(IArtifactRepository artifactRepository);
	
	void addArtifactRepositories(Set<IArtifactRepository> artifactRepositories);

	IArtifactRepository getMergedArtifactRespository();
	
}
