/*
 * Copies a bundled settings source from the installer data source into the common directory. The
 * source name is read from the dirname override property, with "Common" passed as the default
 * value. Both the target directory and the data source come from contexts listed in
 * ContextConsumer.
 */
package com.privavik.pulse.installer.processor.offline.common;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.PropertyConsumer;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer ( { ICommonDirectoriesContext.class,
        IInstallerDataSourceContext.class })
@PropertyConsumer ("com.privavik.pulse.client.common.dirname.override")
public class CopyBundledCommonsProcessor extends Processor {

    // Default source name handed to the property lookup below.
    private static final String COMMON_DEFAULT_DIRECTORY = "Common";

    public SequenceResult run (IProgressMonitor monitor) {
        DelegatingPropertyService pmgr = DelegatingPropertyService.getInstance ();
        ICommonDirectoriesContext commonDirs = getContextProvider ()
                .getContext (ICommonDirectoriesContext.class);

        File commonDir = commonDirs.getCommonDirectory ();

        IInstallerDataSourceContext dataSrc = getContextProvider ()
                .getContext (IInstallerDataSourceContext.class);

        // Uses the same property key that the PropertyConsumer annotation on the class declares.
        String sourcePath = pmgr.getStringProperty (
                "com.privavik.pulse.client.common.dirname.override", COMMON_DEFAULT_DIRECTORY);
        // Copies the named source into commonDir, which comes from the common directories context,
        // and reports progress to this step's monitor.
        dataSrc.copySettingsFile (sourcePath, commonDir, monitor);

        return SequenceResult.createNext ();
    }

}
