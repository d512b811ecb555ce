/*
 * Web service that sets a new status on a list of support bundles and persists each change through
 * SupportBundleServices.doCommitAndPromote. Callers need a key authorized for API usage. Each id
 * is loaded through one shared ModelTransaction, updated, marshalled to bytes, then committed and
 * promoted. The transaction is unlocked in a finally block whether the loop ends normally or
 * throws.
 */
package com.privavik.pulse.server.delivery.ws.support;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.support.SupportChangeStatusRequest;
import com.privavik.pulse.common.delivery.ws.support.SupportChangeStatusResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.logging.Level;

public class SupportChangeStatusService extends
        AuthenticatedAdminWebService<SupportChangeStatusRequest, SupportChangeStatusResponse> {

    private static final long serialVersionUID = 4942173930210834624L;

    public SupportChangeStatusService() {
        super(SupportChangeStatusRequest.class);
    }
    
    @Override
    protected ClientAuthorization getAuthorization(SupportChangeStatusRequest request, AuthenticationKey key) {
        return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request);
    }
    
    @Override
    protected SupportChangeStatusResponse invokeAuthenticated(SupportChangeStatusRequest request) throws Exception {
        SupportChangeStatusResponse response = new SupportChangeStatusResponse();
        ModelTransaction modelTx = new ModelTransaction();
        try {
            // Ids are handled one by one and each failure is only logged, so one bad id does not
            // stop the rest. The response returned is the same new object in every case and holds
            // no per-id outcome.
            for (String supportId: request.getSupportIds()) {
                try {
                    DeliverySupportBundleMetadata m = modelTx.getVersioned(DeliverySupportBundleMetadata.class, supportId);
                    // The status is set on the loaded object before marshalling, so the committed
                    // support.xml carries the new status.
                    m.setStatus(request.getStatus());
                    byte[] data = DeliveryMarshaller.getInstance().marshalToByteArray(m);
                    SupportBundleServices.getInstance().doCommitAndPromote(m, data, 
                            "User request status change commit", "User request promote status change promote");
                } catch (Exception e) {
                    DeliveryLog.io().log(Level.SEVERE, "Can not change stauts for support support " + supportId, e);
                }
            }
            return response;
        } finally {
            modelTx.unlock();
        }
    }
}
