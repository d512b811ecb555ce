/*
 * Web service that soft-deletes support bundles. Each bundle's metadata is flagged deleted,
 * committed and promoted in metavc, and only then is its zip archive removed from disk. Callers
 * need a key authorized for API usage. invokeAuthenticated shares one ModelTransaction across all
 * requested ids and unlocks it in a finally block. processSupportDelete does the per-id work and
 * uses SupportBundleServices.getBundleFile to find the archive.
 */
package com.privavik.pulse.server.delivery.ws.support;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.common.delivery.ws.support.DeleteSupportRequest;
import com.privavik.pulse.common.delivery.ws.support.DeleteSupportResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.NullProgressMonitor;

public class SupportDeleteService extends AuthenticatedAdminWebService<DeleteSupportRequest, DeleteSupportResponse> {

    private static final long serialVersionUID = 29607742429235636L;

    public SupportDeleteService() {
        super(DeleteSupportRequest.class);
    }

    @Override
    protected ClientAuthorization getAuthorization(DeleteSupportRequest request, AuthenticationKey key) {
        return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request);
    }

    @Override
    protected DeleteSupportResponse invokeAuthenticated(DeleteSupportRequest request) throws Exception {
        DeleteSupportResponse response = new DeleteSupportResponse();
        ModelTransaction modelTx = new ModelTransaction();
        try {
            // A failing id clears the response's success flag and is logged, and the loop goes on
            // to the next id; a later success does not set the flag back.
            for (String id : request.getBundlesToDelete()) {
                try {
                    processSupportDelete(modelTx, id);
                } catch (Exception ex) {
                    response.setSuccess(false);
                    DeliveryLog.io().log(Level.SEVERE, "Unable to delete support", ex);
                }
            }
            return response;
        } finally {
            modelTx.unlock();
        }
    }

    /**
     * The deleted flag is set on the loaded metadata before marshalling, so the committed
     * support.xml records it. The commit and promote pair matches
     * SupportBundleServices.doCommitAndPromote, except that here the commit step also uses
     * CommitService(true, true). If marshalling, commit or promote throws, the error is logged,
     * dataRemoved turns false and the zip stays in place. The method then returns normally, so the
     * caller still counts that id as a success.
     */
    private void processSupportDelete(ModelTransaction modelTx, String id) throws Exception {
        DeliverySupportBundleMetadata m = modelTx.getVersioned(DeliverySupportBundleMetadata.class, id);
        m.setDeleted(true);
        boolean dataRemoved = true;
        try {
            byte[] data = DeliveryMarshaller.getInstance().marshalToByteArray(m);
            String dirPath = "metavc/support/" + m.getId();
            CommitRequest commitRequest = new CommitRequest();
            commitRequest.setAuthentication(new AuthenticationKey());
            commitRequest.getAuthentication().setUser("system");
            commitRequest.setComment("Support ticket delete");
            commitRequest.setCurrentVersion("0.0.0");
            commitRequest.setDirectoryPath(dirPath);
            commitRequest.setStreamProvider(new SupportBundleStreamProvider(data, dirPath));
            new CommitService(true, true).invokeAuthenticated(commitRequest);
            
            CommitRequest promoteRequest = new CommitRequest();
            promoteRequest.setAuthentication(new AuthenticationKey());
            promoteRequest.getAuthentication().setUser("system");
            promoteRequest.setComment("Support ticket delete");
            promoteRequest.setCurrentVersion("0.0.0");
            promoteRequest.setPromote(new FlagValue());
            promoteRequest.setDirectoryPath(dirPath);
            promoteRequest.setStreamProvider(new EmptyStreamProvider());
            new CommitService(true, true).invokeAuthenticated(promoteRequest);
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE, "Can not add support bundle to metavc area", e);
            dataRemoved = false;
        } finally {
            if (dataRemoved) {
                boolean deleted = false;
                File supportFile = SupportBundleServices.getInstance().getBundleFile(m);
                int count = 0;
                // Makes up to three delete attempts, and each failure is followed by a 100 ms
                // pause, including after the last one. File.delete also returns false for a file
                // that does not exist, so a missing archive takes three attempts and about 300 ms,
                // then passes the exists check below without an exception.
                while (!deleted && count < 3) {
                    deleted = supportFile.delete();
                    count++;
                    if (!deleted) {
                        try {
                            Thread.sleep(100); // A quick wait before retrying delete operation
                        } catch (Exception ex) {
                            DeliveryLog.io().log(Level.WARNING, "Can not rename support bundle", ex);
                        }
                    } else if (supportFile.getParentFile().isDirectory()) {
                        if (supportFile.getParentFile().list().length == 0) {
                            PlatformServices.getInstance().deleteAll(supportFile.getParentFile(), new NullProgressMonitor());
                        }
                    }
                }
                // This IOException reaches invokeAuthenticated, which records the id as failed.
                if (!deleted && supportFile.exists()) {
                    throw new IOException("Unable to delete support bundle " + supportFile);
                }
            }
        }
    }

    /**
     * Works as in SupportBundleServices: the promote request sends no streams, and any lookup
     * throws FileNotFoundException.
     */
    private static final class EmptyStreamProvider implements IBinaryStreamProvider {
        @Override
        public Set<String> getStreamNames() {
            return Collections.emptySet();
        }
        
        @Override
        public InputStream getStreamByName(String streamName) throws IOException {
            throw new FileNotFoundException(streamName);
        }
    }
}
