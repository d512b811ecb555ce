/*
 * Promotes an on-demand package synchronously in the calling thread by running a
 * PromoteOnDemandPackageJob directly against the promotion directory under the data directory, and
 * always unlocks the transaction afterwards.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.util.logging.Level;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class OnDemandPackagePromoteService implements IPackagePromoteService {

    /**
     * The force argument is not passed on; the job is built with false. Returns true even after
     * cancellation, which is only logged; other exceptions propagate after the unlock.
     */
    @Override
    public boolean promotePackage(DeliveryPackage dp, String vcVersion, boolean force, ModelTransaction transaction) {
        PromoteOnDemandPackageJob job = new PromoteOnDemandPackageJob(dp, vcVersion, transaction, false);
        
        File dataDir = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
        File promotionDir = new File(dataDir, "artifacts/promoted-packages/" + dp.getId() + "/" + vcVersion);
        
        try{
            // SubMonitor.convert(null) supplies a monitor with no progress reporting or outside
            // cancellation.
            job.promotePackage(dataDir, promotionDir, SubMonitor.convert(null));
        }catch (OperationCanceledException oce) {
            DeliveryLog.io().log(Level.WARNING, "Promote of on-demand canceled; " + dp.getId(), oce);
        } finally {
            // Runs on success, cancellation or any other exception.
            transaction.unlock();
        }
        return true;
    }

}
