/*
 * Replaces the server runtime's web mappings with those in the request, inside a model
 * transaction. After the save it clears the model cache and starts an admin console installer
 * build if the WSADMIN or DLADMIN mapping changed. It then schedules a scan-and-publish of
 * "system-config". The old admin mappings are read before the replacement so that the comparison
 * sees the earlier values. Any exception is logged and returned as an ERROR status, and the
 * transaction is unlocked on every path.
 */
package com.privavik.pulse.server.delivery.ws.mappings;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMappings;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.mappings.SetWebMappingsRequest;
import com.privavik.pulse.common.delivery.ws.mappings.SetWebMappingsResponse;
import com.privavik.pulse.server.delivery.ws.DeliveryWebServiceServlet;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.installer.BuildAdminConsoleInstallerJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.util.logging.Level;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class SetWebMappingsServlet
        extends
        DeliveryWebServiceServlet<SetWebMappingsRequest, SetWebMappingsResponse> {

    public SetWebMappingsServlet() {
        super(SetWebMappingsRequest.class);
    }

    private static final long serialVersionUID = -4191382832382307269L;

    @Override
    protected SetWebMappingsResponse invoke(SetWebMappingsRequest request)
            throws Exception {
        SetWebMappingsResponse response = new SetWebMappingsResponse();

        ServerRuntimeWebMappings newMappings = request.getWebMappings();

        ModelTransaction transaction = new ModelTransaction();
        try {
            // When no runtime is stored yet, a new one is built with the system-config path.
            ServerRuntime serverRuntime = getOrCreateServerRuntime(transaction);
            ServerRuntimeWebMapping oldWsAdminMapping = serverRuntime
                    .getWebMappingFor(WSType.WSADMIN);
            ServerRuntimeWebMapping oldDlAdminMapping = serverRuntime
                    .getWebMappingFor(WSType.DLADMIN);

            // The update time is stamped on the incoming mappings before they are attached and
            // saved.
            newMappings.setUpdatedAt(System.currentTimeMillis());

            serverRuntime.setWebMappings(newMappings);

            transaction.saveImmutable(serverRuntime);

            // The cache is cleared only after the save returns; if saving throws, the catch is
            // reached and the cache is left as it was.
            ModelCache.getInstance().clearCache();

            // Only the two admin mappings are compared; changes to other types do not start the
            // installer job.
            if (changed(newMappings.getWebMappingFor(WSType.WSADMIN),
                    oldWsAdminMapping)
                    || changed(newMappings.getWebMappingFor(WSType.DLADMIN),
                            oldDlAdminMapping))
                BuildAdminConsoleInstallerJob.startJob(true);

            // The scan is scheduled after every successful save, whether or not the admin mappings
            // changed.
            new ScanAndPublishJob(null, new String[] { "system-config" })
                    .schedule();

            response.setStatus(Status.OK_STATUS);
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE,
                    "Unable to save the new web mappings", e);
            response.setStatus(new Status(Status.ERROR,
                    Activator.PLUGIN_ID, 
                    "Unable to save the new web mappings; low-level error processing request", e));
        } finally {
            // The unlock runs in finally, so the transaction is released after success or failure.
            transaction.unlock();
        }

        return response;
    }

    /**
     * Treats a mapping as changed when exactly one side is null, or when the type or the URI
     * differs by equals. Examples: both null gives false; old null and new present gives true;
     * same type with a different URI gives true.
     */
    private boolean changed(ServerRuntimeWebMapping m1, ServerRuntimeWebMapping m2) {
        if (m2 == null) {
            if (m1 != null)
                return true;
            return false;
        }
        if (m1 == null)
            return true;
        if (!m1.getType().equals(m2.getType())) {
            return true;
        }
        if (!m1.getURI().equals(m2.getURI())) {
            return true;
        }
        return false;
    }

    /**
     * A runtime created here gets the non-VC path "system-config", the same path the publish job
     * scans after saving.
     */
    private ServerRuntime getOrCreateServerRuntime(ModelTransaction transaction)
            throws Exception {
        ServerRuntime runtime = transaction.getImmutable(ServerRuntime.class,
                null);
        if (runtime == null) {
            runtime = new ServerRuntime();
            runtime.setNonVCPath(new Path("system-config"));
        }
        return runtime;
    }

}
