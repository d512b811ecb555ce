/*
 * Supplies the delivery server's services. The model root, install details, process manager and
 * update-sites service are each created on first request and then reused by this instance. The
 * events service comes from a shared singleton, and every scheduling-rule call returns a new
 * OptimizerSchedulingRule.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.server.delivery.api.DeliveryServerContext;
import com.privavik.pulse.server.delivery.api.DeliveryServerServices;
import com.privavik.pulse.server.delivery.api.DeliveryUpdateSitesService;
import com.privavik.pulse.server.delivery.api.ServerEventsService;
import com.privavik.pulse.server.delivery.api.ServerInstallDetails;
import com.privavik.pulse.server.delivery.api.ServerModelRoot;
import com.privavik.pulse.server.delivery.api.ServerProcessManager;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.optimizer.OptimizerSchedulingRule;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public final class DefaultServerServices extends DeliveryServerServices {

    private ServerProcessManager processManager;
    private ServerModelRoot modelRoot;
    private ServerInstallDetails installDetails;

    private DeliveryUpdateSitesService updateSitesService;

    /**
     * The context is created with the services object and returned on every call.
     */
    private DeliveryServerContext sessionContext = new DefaultServerContext();

    public ServerModelRoot getModelRoot() {
        if (modelRoot == null) {
            // The model root reads from the process-wide ModelCache singleton.
            modelRoot = new DefaultServerModelRoot(ModelCache.getInstance());
        }
        return modelRoot;
    }

    public ServerEventsService getEventsService() {
        return EventsService.getInstance();
    }

    public ServerInstallDetails getServerInstallDetails() {
        if (installDetails == null) {
            installDetails = new DefaultServerInstallDetails();
        }
        return installDetails;
    }

    public ServerProcessManager getProcessManager() {
        if (processManager == null) {
            // Reusing one manager matters because every new DefaultServerProcessManager registers
            // its own JVM shutdown hook.
            processManager = new DefaultServerProcessManager();
        }
        return processManager;
    }

    public ISchedulingRule getDataFilesSchedulingRule() {
        // A new rule object is returned on each call; whether two rules conflict is decided by
        // OptimizerSchedulingRule.
        return new OptimizerSchedulingRule();
    }

    @Override
    public DeliveryUpdateSitesService getUpdateSitesService() {
        if (updateSitesService == null) {
            updateSitesService = new DefaultUpdateSitesService();
        }
        return updateSitesService;
    }

    @Override
    public DeliveryServerContext getContext() {
        return sessionContext;
    }

}
