/*
 * Checks, after a profile copy, that every bundle and feature artifact named by the copy operands
 * is present as a file in the profile's aggregated bundle repository. Expected keys are gathered
 * into a sorted set and checked once. If any are missing, the check waits about two and a half
 * seconds and retries only those keys, because each pass removes the keys it finds from the set.
 * Keys still missing after the retry go into one MultiStatus in the unexpected-error context, and
 * the sequence jumps to "fatal-error"; otherwise it moves to the next step.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;

@ContextConsumer({ IProfileP2Context.class, IProfileCopyOperandsContext.class, IConfigurationContext.class })
@ConfigurationConsumer(VerifyCopiedArtifactsKeys.class)
public class VerifyCopiedArtifactsProcessor extends ProcessorWithFatalErrorHandling {

    // A fixed number of work units reported to the sequence, independent of how many artifacts are
    // checked; runWithErrorHandling divides the given monitor internally.
    public int getTotalWork() {
        return 25;
    }

    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {

        Set<IArtifactKey> expectedArtifacts = findExpectedArtifacts(getContextProvider()
                .getContext(IProfileCopyOperandsContext.class));
        // The total is captured before any check, because checkForMissingArtifacts removes found
        // keys from the set and the failure message must report the original total.
        int totalArtifacts = expectedArtifacts.size();
        IFileArtifactRepository repository = Util.getAggregatedBundleRepository(
                P2Provider.getAgent(),
                getContextProvider().getContext(IProfileP2Context.class).getProfile());

        // With no expected bundle or feature artifacts, the repository is never queried and the
        // step simply continues.
        if (!expectedArtifacts.isEmpty()) {
            // Two ticks per artifact: a found key uses both in a single pass, while a missing key
            // uses one per pass.
            SubMonitor sub = SubMonitor.convert(monitor, expectedArtifacts.size() * 2);
            List<IStatus> missing = checkForMissingArtifacts(repository, expectedArtifacts, sub);

            if (!missing.isEmpty()) {
                // we had some missing; wait and then check again

                sub.setWorkRemaining((expectedArtifacts.size()) * 2 + 10);
                // Ten sleeps of 250 ms give the copy about 2.5 seconds to finish, and each sleep
                // reports one of the ten ticks added above.
                for (int i = 0; i < 10; i++) {
                    Thread.sleep(250);
                    sub.worked(1);
                }

                // The set now holds only the keys missing from the first pass, so the retry
                // re-checks just those. For example, with 3 of 40 missing, the remaining work set
                // above is 3 * 2 + 10 = 16.
                missing = checkForMissingArtifacts(repository, expectedArtifacts, sub);
                if (!missing.isEmpty()) {
                    IUnexpectedErrorContext unexpectedErrorContext = getContextProvider()
                            .getContext(IUnexpectedErrorContext.class);
                    IStatus[] array = missing.toArray(new IStatus[missing.size()]);
                    // Each missing key's status becomes a child of one error status, with a
                    // message such as "3 missing of a total 40 artifacts".
                    unexpectedErrorContext.addError(new MultiStatus("com.privavik.pulse.installer.processor.offline", 0,
                            array, "Copying of artifacts did not complete successfully; " + array.length
                                    + " missing of a total " + totalArtifacts + " artifacts", null));
                    unexpectedErrorContext.setFailurePoint(getClass().getSimpleName());
                    unexpectedErrorContext.setSimpleErrorDescription(getContextProvider()
                            .getContext(IConfigurationContext.class).get(VerifyCopiedArtifactsKeys.ERROR_DESCRIPTION));
                    return createJumpResult("fatal-error");
                }
            }
        }

        // done; continue
        return SequenceResult.createNext();
    }

    // Returns one error status per unusable key and removes each usable key from the caller's set
    // through the iterator, so the set shrinks to the missing keys. A key is usable only if the
    // repository contains it, maps it to a non-null file, and that file exists on disk.
    protected List<IStatus> checkForMissingArtifacts(IFileArtifactRepository repository,
            Set<IArtifactKey> expectedArtifacts, SubMonitor sub) {
        List<IStatus> missing = new ArrayList<IStatus>();

        for (Iterator<IArtifactKey> it = expectedArtifacts.iterator(); it.hasNext();) {
            IArtifactKey key = it.next();
            if (repository.contains(key)) {
                File file = repository.getArtifactFile(key);
                if (file == null) {
                    error(missing, key, "Artifact was not available as a file in the reposiory");
                } else if (!file.exists()) {
                    error(missing, key, "Artifact's file was defined but not found on disk");
                } else {
                        // Removal must go through the iterator; removing from the set directly
                        // while iterating would break the loop.
                        it.remove();
                        // An extra tick, so that a found key uses both of its ticks in this pass.
                        sub.worked(1);
                }
            } else {
                error(missing, key, "Artifact was not found in the aggregated repository");
            }
            // Every key, found or not, reports this tick.
            sub.worked(1);
        }
        return missing;
    }

    private void error(List<IStatus> missing, IArtifactKey key, String message) {
        missing.add(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", key + ": " + message));
    }

    // Collects bundle and feature artifact keys from the resulting units of the copy operands; a
    // null operand array yields an empty set.
    protected Set<IArtifactKey> findExpectedArtifacts(IProfileCopyOperandsContext profileCopyContext) {
        // build sorted set
        Set<IArtifactKey> operands = new TreeSet<IArtifactKey>(new Comparator<IArtifactKey>() {
            // Orders by id ignoring case, then by version, then by toString. A TreeSet treats a
            // zero result as a duplicate, so keys equal in id and version are merged only when
            // their toString also matches.
            public int compare(IArtifactKey o1, IArtifactKey o2) {
                int result = o1.getId().compareToIgnoreCase(o2.getId());
                if (result != 0) {
                    return result;
                }
                result = o1.getVersion().compareTo(o2.getVersion());
                if (result != 0) {
                    return result;
                }
                return o1.toString().compareTo(o2.toString());
            }
        });

        Operand[] data = profileCopyContext.getOperands();
        if (data == null) {
            return operands;
        }
        for (Operand operand : data) {
            // Only installable-unit operands are inspected; other operand types contribute no
            // keys.
            if (operand instanceof InstallableUnitOperand) {
                InstallableUnitOperand iuo = (InstallableUnitOperand) operand;
                // An operand without a second unit has no resulting unit to take artifacts from,
                // so it is skipped.
                if (iuo.second() == null) {
                    continue;
                }
                Collection<IArtifactKey> artifacts = iuo.second().getArtifacts();
                if (artifacts != null) {
                    for (IArtifactKey key : artifacts) {
                        // Only the osgi.bundle and org.eclipse.update.feature classifiers are
                        // verified; other artifact kinds in the same unit are left out of the
                        // check.
                        if ("osgi.bundle".equals(key.getClassifier())
                                || "org.eclipse.update.feature".equals(key.getClassifier())) {
                            operands.add(key);
                        }
                    }
                }
            }
        }

        return operands;
    }

    // This does not call the parent's describeError: the configured verification text is always
    // set and the error always counts as described.
    protected boolean describeError(IStatus status, IUnexpectedErrorContext unexpectedErrorContext) {
        unexpectedErrorContext.setSimpleErrorDescription(getContextProvider()
                .getContext(IConfigurationContext.class).get(VerifyCopiedArtifactsKeys.ERROR_DESCRIPTION));
        return true;
    }

}
