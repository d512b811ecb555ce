/*
 * Gathers the artifact repositories the installer may fetch from and presents them as one
 * repository. Repositories are appended to a list kept in the shared context data, which is
 * created the first time any method needs it. getMergedArtifactRespository then builds an
 * in-memory p2 composite whose children are those repositories, in the order they were added.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ISourceArtifactsContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

public class SourceArtifactsContextImpl extends TypedContext implements
        ISourceArtifactsContext {

    /**
     * A List is stored under this key. It keeps insertion order and allows duplicates.
     */
    private static final String ARTIFACTS = "ARTIFACTS";

    /**
     * Performs no checks and always reports OK.
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    @Override
    public void init(IScopedContextProvider provider, IInstallerContextData data)
            throws TypedContextInitException {
        // Adds nothing beyond the base initialisation; the list is created lazily instead of here.
        super.init(provider, data);
    }

    @Override
    public void addArtifactRepository(IArtifactRepository repository) {
        getArtifactsList().add(repository);
    }

    @SuppressWarnings("unchecked")
    private List<IArtifactRepository> getArtifactsList() {
        List<IArtifactRepository> list = (List<IArtifactRepository>) data
                .getData(ARTIFACTS);
        // Creates and stores the list on first access, so the adders and the merge never see null.
        if (list == null) {
            list = new ArrayList<IArtifactRepository>();
            data.setData(ARTIFACTS, list);
        }
        return list;
    }

    @Override
    public void addArtifactRepositories(Set<IArtifactRepository> repositories) {
        // Appends the repositories in the set's iteration order; ones already in the list are
        // added again.
        getArtifactsList().addAll(repositories);
    }

    // Wraps all collected repositories as children of an in-memory composite.
    @SuppressWarnings("restriction")
    @Override
    public IArtifactRepository getMergedArtifactRespository() {
        // A new composite is built on every call; if no repositories were collected, it has no
        // children.
        CompositeArtifactRepository repository = CompositeArtifactRepository
                .createMemoryComposite(P2Provider.getAgent());
        // Children are attached by adding a child-info entry for each repository to the
        // composite's loaded-repositories list, which P2Accessor exposes.
        List<Object> childRefs = P2Accessor
                .CompositeArtifactRepository_getLoadedRepositories(repository);
        for (IArtifactRepository child : getArtifactsList()) {
            childRefs.add(P2Accessor
                    .CompositeArtifactRepository_ChildInfo_new(child));
        }

        return repository;
    }

}
