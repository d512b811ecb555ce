/*
 * Sorts the profile's install operands into those whose artifacts are bundled with the installer
 * and those that still need downloading. The copy-operands context holds the full operand list on
 * entry. The bundled artifact index is parsed from the installer data source, and its keys are
 * collected into a set. That set is used to rewrite both the copy context and the download
 * context. If anything in that chain throws, the copy context is emptied and the download context
 * is left as it was.
 */
package com.privavik.pulse.installer.processor.online.hybrid;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

@ContextConsumer({IProfileCopyOperandsContext.class, IProfileDownloadOperandsContext.class,
        IInstallerDataSourceContext.class})
public class PrepareHybridArtifactsInstallProcessor extends Processor {
    // Entry name looked up in the installer data source; it is also the path of the file URL that
    // gives the parsed repository its location.
    public static final String ARTIFACTS_XML = "artifacts.xml";

    @Override
    public SequenceResult run(IProgressMonitor monitor) {
        // Ten ticks: four for parsing the index, two for listing its keys and four for the split.
        SubMonitor sm = SubMonitor.convert(monitor, 10);
        // Both contexts are fetched before the try block so the catch can still reach the copy
        // context; splitOperands reads the copy context as input and then overwrites it.
        IProfileCopyOperandsContext copyOperandsContext = getContextProvider()
                .getContext(IProfileCopyOperandsContext.class);
        IProfileDownloadOperandsContext downloadOperandsContext = getContextProvider()
                .getContext(IProfileDownloadOperandsContext.class);

        try {
            IInstallerDataSourceContext dsContext = getContextProvider().getContext(IInstallerDataSourceContext.class);

            NamedInputStream is = dsContext.getData(ARTIFACTS_XML);

            SimpleArtifactRepositoryIO io = new SimpleArtifactRepositoryIO(P2Provider.getAgent());
            // The repository content comes from the stream; the URL only names the repository.
            IArtifactRepository bundledArtifacts = io.read(URIUtil.toURI(new URL("file", null, ARTIFACTS_XML)), is, //$NON-NLS-1$
                    sm.newChild(4), false);
            Set<IArtifactKey> bundledArtifactKeys = bundledArtifacts
                    .query(ArtifactKeyQuery.ALL_KEYS, sm.newChild(2)).toSet();

            splitOperands(copyOperandsContext.getOperands(), bundledArtifactKeys, copyOperandsContext,
                    downloadOperandsContext, sm.newChild(4));

            // The counts are read after the split, so they show the new contents of both contexts.
            InstallLog.io().log(Level.INFO,
                    "Split operands; found {0} from bundled content and {1} to potentially be downloaded", //$NON-NLS-1$
                    new Object[] { copyOperandsContext.getOperands().length,
                            downloadOperandsContext.getOperands().length });
        } catch (Exception e) {
            // Any exception from the data lookup, parsing, querying or splitting lands here; only
            // the copy operands are cleared, and the download context keeps whatever operands it
            // already held.
            InstallLog.io().log(Level.WARNING,
                    "Unable to find bundled artifacts, assuming all software should be downloaded"); //$NON-NLS-1$
            copyOperandsContext.setOperands(new Operand[0]);
        }
        return SequenceResult.createNext();
    }

    /*
     * Split the operands into those whose artifacts are (at least partly) bundled
     * and will be copied, and those with artifacts that still need downloading.
     */
    private void splitOperands(Operand[] original, Set<IArtifactKey> bundledArtifacts,
            IProfileCopyOperandsContext copyOperandsContext, IProfileDownloadOperandsContext downloadOperandsContext,
            SubMonitor sm) {
        List<Operand> copyOps = new ArrayList<Operand>(original.length);
        List<Operand> downloadOps = new ArrayList<Operand>(original.length);

        for (Operand operand : original) {
            // Operands that are not InstallableUnitOperand, or whose unit is null or has no
            // artifacts, go into neither list and so drop out of both contexts.
            if (operand instanceof InstallableUnitOperand) {
                IInstallableUnit iu = ((InstallableUnitOperand) operand).second();
                if (iu != null && iu.getArtifacts() != null && !iu.getArtifacts().isEmpty()) {
                    // Example: a unit with artifacts {A, B} where only A is bundled ends with
                    // someBundled true and allBundled false, so it is added to both lists; with
                    // both bundled it goes only to copy, with neither only to download.
                    boolean allBundled = true;
                    boolean someBundled = false;
                    for (IArtifactKey key : iu.getArtifacts()) {
                        if (!bundledArtifacts.contains(key)) {
                            allBundled = false;
                        } else {
                            someBundled = true;
                        }
                    }
                    if (someBundled) {
                        copyOps.add(operand);
                    }
                    if (!allBundled) {
                        downloadOps.add(operand);
                    }
                }
            }

        }
        // Both contexts are replaced rather than appended to, and each list keeps the original
        // operand order.
        copyOperandsContext.setOperands(copyOps.toArray(new Operand[copyOps.size()]));
        downloadOperandsContext.setOperands(downloadOps.toArray(new Operand[downloadOps.size()]));
    }
}
