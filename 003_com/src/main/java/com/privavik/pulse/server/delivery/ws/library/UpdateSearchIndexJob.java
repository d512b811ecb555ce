/*
 * Eclipse background job that pushes a change to a third-party library's software into the
 * marketplace search index. run logs a start message only when the system property
 * com.privavik.pulse.delivery.search.debug is exactly "true". It ignores the progress monitor and
 * reports OK once the index utility returns.
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.server.delivery.ws.marketplace.search.MarketplaceSearchIndexUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class UpdateSearchIndexJob extends Job {
    private final ThirdPartyLibrarySoftware tSoftware;
    private ThirdPartyLibrary library;

    public UpdateSearchIndexJob(String name, ThirdPartyLibrarySoftware tSoftware, ThirdPartyLibrary library) {
        super(name);
        this.tSoftware = tSoftware;
        this.library = library;
    }

    @Override protected IStatus run(IProgressMonitor mon) {
        if ("true".equals(System.getProperty("com.privavik.pulse.delivery.search.debug"))) {
            DeliveryLog.io().info("Starting search index update");
        }
        // Exceptions from the update are not caught here, so they reach the job framework.
        MarketplaceSearchIndexUtil.updateIndexLibrarySoftwareModification(library, tSoftware);
        return Status.OK_STATUS;
    }
}
