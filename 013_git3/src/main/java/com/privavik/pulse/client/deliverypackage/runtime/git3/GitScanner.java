/*
 * Discovers Git import tasks. scan asks the supplier for the registered resource task providers,
 * asks each provider for references matching the .git extension, and wraps each reference in a
 * GitTask handed to the collector. A failure on one reference is logged and the loop moves on.
 */
package com.privavik.pulse.client.deliverypackage.runtime.git3;

import com.privavik.pulse.client.deliverypackage.runtime.git3.internal.Activator;
import com.google.eclipse.mechanic.IResourceTaskProvider;
import com.google.eclipse.mechanic.IResourceTaskReference;
import com.google.eclipse.mechanic.TaskCollector;
import com.google.eclipse.mechanic.TaskScanner;
import com.google.eclipse.mechanic.internal.RegisteredTaskProvidersSupplier;
import com.google.eclipse.mechanic.internal.Supplier;

import java.util.List;

import org.eclipse.core.runtime.Status;

public class GitScanner implements TaskScanner {
	private static final String FILE_EXTENSION = ".git";
    
    /**
     * Fetched once in the constructor, but get is called on every scan, so the provider list is
     * read at scan time.
     */
    private final Supplier<List<IResourceTaskProvider>> supplier;
    
    public GitScanner() {
        supplier = RegisteredTaskProvidersSupplier.getInstance();
    }

	public void scan(final TaskCollector collector) {
	    List<IResourceTaskProvider> providers = supplier.get();
	    for (IResourceTaskProvider provider : providers) {
            scan(provider, collector);
	    }
	}

	public void scan(IResourceTaskProvider provider, TaskCollector collector) {	    
        // The extension string filters which resources a provider returns, and references are
        // added in the order the provider lists them.
        final List<IResourceTaskReference> taskRefs = provider.getTaskReferences(FILE_EXTENSION);
        for (IResourceTaskReference ref : taskRefs) {
            try {
                collector.add(new GitTask(ref));
            } catch (Exception e) {
                // Don't abort the entire discovery when one file fails to be added.
                Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, "Could not read Git workspace path for " + ref.getPath()));
            }
        }
	}
}
