/*
 * Deletes from a local p2 repository every installable unit and artifact whose id and version,
 * joined as id_version, fully match a regular expression. delete loads the directory as both an
 * artifact repository and a metadata repository, treating a failed load as absent. It first
 * collects matching artifact keys. It then removes matching units, adding their artifacts to the
 * same set, and finally removes each collected artifact descriptor. Log output is sent into the
 * errors list first, and a summary of what was deleted is printed at the end.
 */
package com.privavik.pulse2.tools.site;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class SiteCleanUpTool extends AbstractSiteTool {
    
    public void delete(String pattern, File repository, IProgressMonitor monitor) throws Exception {

        // Work totals 100: 10 for each repository load, 20 for the unit query and 60 for artifact
        // removal. Without a metadata repository the 20 goes unused and artifact removal gets 80.
        SubMonitor progress = SubMonitor.convert(monitor, "Deleting Software", 100);
        setupLogging();
        // A missing directory ends the run with no printed summary.
        if (!repository.exists()) {
            progress.done();
            return;
        }
        
        IArtifactRepository artifactRepo;
        IArtifactRepositoryManager artifactManager = 
            P2Provider.service(IArtifactRepositoryManager.class);
        try {
            artifactRepo = 
                artifactManager.loadRepository(repository.toURI(), new NullProgressMonitor());
        } catch (ProvisionException e) {
            // A load failure is not reported here. A null repository just skips its steps, and the
            // final message covers the case where both are null.
            artifactRepo = null;
        }
        progress.worked(10);
        
        IMetadataRepository metaRepo;
        IMetadataRepositoryManager metadataManager = 
                P2Provider.service(IMetadataRepositoryManager.class);
        try {
            metaRepo = 
                metadataManager.loadRepository(repository.toURI(), new NullProgressMonitor());
        } catch (ProvisionException e) {
            metaRepo = null;
        }
        progress.worked(10);
      
        // Compiled after both loads, so an invalid pattern throws PatternSyntaxException only at
        // this point. matches() needs the whole key to match: id org.foo with version 1.0.0 gives
        // org.foo_1.0.0, which org\.foo_.* matches and foo does not.
        final Pattern pat = Pattern.compile(pattern);

        // A set, so a key found both directly and through a unit's artifact list is removed once.
        final Set<IArtifactKey> artifactsToDelete = new HashSet<IArtifactKey>();
        if (artifactRepo != null) {
            for (IArtifactKey key : getArtifactKeys(artifactRepo)) {
                String keyStr = key.getId() + "_" + key.getVersion().toString();
                if (pat.matcher(keyStr).matches())
                    artifactsToDelete.add(key);
            }
        }
        
        // A one-element array lets the anonymous query count matches, since a captured local
        // variable cannot be assigned from inside it.
        final int iusRemoved[] = new int[1];
        if (metaRepo != null) {
            IQueryResult<IInstallableUnit> ius = metaRepo.query(new MatchQuery<IInstallableUnit>() {
                @Override
                public boolean isMatch(IInstallableUnit candidate) {
                    // Rejects only null candidates, because every non-null candidate already has
                    // this type.
                    if (!(candidate instanceof IInstallableUnit))
                        return false;
                    IInstallableUnit candidateIU = candidate;                   
                    String keyStr = candidateIU.getId() + "_" + candidateIU.getVersion().toString();
                    boolean matches =  pat.matcher(keyStr).matches();
                    if (matches) {
                        // Counting and collecting artifacts happen as side effects of matching, so
                        // both reflect the units the query matched before any are removed.
                        iusRemoved[0]++;
                        // note which artifacts to remove also
                        for (IArtifactKey artifactKey : candidateIU.getArtifacts())
                            artifactsToDelete.add(artifactKey);
                    }
                    return matches;
                }

            }, progress.newChild(20));
            // Units are removed only after the query finishes, all in one call with the full
            // result set.
            metaRepo.removeInstallableUnits(ius.toSet());
            
        }
        
        if (artifactRepo != null) {
            // Runs after the unit pass so that the artifacts of matched units are already in the
            // set.
            SubMonitor subProgress = progress.newChild(metaRepo !=  null ? 60 : 80);
            subProgress.beginTask("Deleting Artifacts", artifactsToDelete.size());
            for (IArtifactKey artifact : artifactsToDelete) {
                artifactRepo.removeDescriptor(artifact);
                subProgress.worked(1);
            }
        }

        progress.done();
        
        if (artifactRepo != null) {
            System.out.println("Deleted " + artifactsToDelete.size() + " artifacts from " + repository.getPath());
        }
        if (metaRepo != null) {
            System.out.println("Deleted " + iusRemoved[0] + " installable units from " + repository.getPath());
        }
        if (artifactRepo == null && metaRepo == null) {
            System.out.println("Could not find a metadata or artifact repository at " + repository.getPath());
        }
    }

    private List<IArtifactKey> getArtifactKeys(final IArtifactRepository repo) {
        List<IArtifactKey> retval = new ArrayList<IArtifactKey>();
        
        IQueryResult<IArtifactDescriptor> result = 
                repo.descriptorQueryable().query(new MatchQuery<IArtifactDescriptor>() {
            
            @Override
            public boolean isMatch(IArtifactDescriptor candidate) {
                // Keeps descriptors whose key the repository reports it contains. Several
                // descriptors can share a key, so the returned list may repeat keys, and the
                // caller's set absorbs the repeats.
                return repo.contains(candidate.getArtifactKey());
            }
        }, new NullProgressMonitor());
        
        Set<IArtifactDescriptor> resultSet = result.toSet();
        for (IArtifactDescriptor desc : resultSet)
            retval.add(desc.getArtifactKey());
        
        return retval;
    }
    
   
}
