/*
 * Maps support bundle metadata to a zip location under the delivery data directory, and records
 * metadata changes in the metavc store as a commit followed by a promote. The class is a single
 * instance reached through getInstance. The status-change and delete services both call into it:
 * getBundleFile finds the archive on disk, and doCommitAndPromote stores the marshalled metadata.
 * doCommitAndPromote is synchronized on that single instance, so concurrent callers have their
 * commit and promote pairs run one pair at a time.
 */
package com.privavik.pulse.server.delivery.ws.support;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;

public class SupportBundleServices {

    private static final SupportBundleServices instance = new SupportBundleServices();
    
    private SupportBundleServices() {
    }
    
    public static SupportBundleServices getInstance() {
        return instance;
    }
    
    /**
     * The base directory comes from the system property
     * com.privavik.pulse.server.delivery.data.dir; if that property is unset, new File receives
     * null and throws NullPointerException. A non-blank support bundle name becomes the folder
     * name, and otherwise the folder is derived from the package fields. Missing parent
     * directories are created as a side effect, even when the caller only wants to delete the
     * file.
     */
    public File getBundleFile(DeliverySupportBundleMetadata m) {
        File dataDir = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir")); 
        if (m.getSupportBundleName() != null && m.getSupportBundleName().trim().length() > 0) {
            // For bundle name "acme" and id "b7" this resolves to
            // artifacts/support-bundles/acme/b7.zip under the data directory.
            File result = new File(dataDir, MessageFormat.format("artifacts/support-bundles/{0}/{1}.zip",
                    m.getSupportBundleName(), m.getId()));
            if (!result.getParentFile().exists()) {
                result.getParentFile().mkdirs();
            }
            return result;
        }
        
        String bestDirName = getBestParentDirectoryName(m);
        File result;
        if (bestDirName == null) {
            result = new File(dataDir, MessageFormat.format("artifacts/support-bundles/{0}.zip",
                    m.getId()));
        } else {
            result = new File(dataDir, MessageFormat.format("artifacts/support-bundles/{0}/{1}.zip", bestDirName,
                  m.getId()));
        }
        if (!result.getParentFile().exists()) {
            result.getParentFile().mkdirs();
        }
        return result;
    }

    /**
     * Joins the trimmed package id, an underscore and the untrimmed package name, and a null id
     * adds nothing. For example, id " P1 " with name "Demo" gives "P1_Demo", and a null id with
     * name "Demo" gives "_Demo". StringBuilder appends a null name as the text null.
     */
    private String getBestParentDirectoryName(DeliverySupportBundleMetadata m) {
        StringBuilder result = new StringBuilder();
        if (m.getPackageId() != null) {
            result.append(m.getPackageId().trim());
        }
        result.append('_');
        result.append(m.getPackageName());
        return result.toString();
    }

    /**
     * Both requests target metavc/support/<id> as user system with current version 0.0.0. The
     * first stores data as that directory's support.xml entry, and the second carries the promote
     * flag with no streams. An exception from the commit propagates before the promote request is
     * built, so a failed commit is never promoted.
     */
    public synchronized void doCommitAndPromote(DeliverySupportBundleMetadata m, byte[] data, 
            String commitComment, String promoteComment) throws Exception {
        String dirPath = "metavc/support/" + m.getId();
        CommitRequest commitRequest = new CommitRequest();
        commitRequest.setAuthentication(new AuthenticationKey());
        commitRequest.getAuthentication().setUser("system");
        commitRequest.setComment(commitComment);
        commitRequest.setCurrentVersion("0.0.0");
        commitRequest.setDirectoryPath(dirPath);
        commitRequest.setStreamProvider(new SupportBundleStreamProvider(data, dirPath));
        new CommitService(false, false).invokeAuthenticated(commitRequest);

        CommitRequest promoteRequest = new CommitRequest();
        promoteRequest.setAuthentication(new AuthenticationKey());
        promoteRequest.getAuthentication().setUser("system");
        promoteRequest.setComment(promoteComment);
        promoteRequest.setCurrentVersion("0.0.0");
        promoteRequest.setPromote(new FlagValue());
        promoteRequest.setDirectoryPath(dirPath);
        promoteRequest.setStreamProvider(new EmptyStreamProvider());
        new CommitService(true, true).invokeAuthenticated(promoteRequest);
    }
    
    /**
     * Stream provider for the promote step, which sends no content: it lists no names, and any
     * lookup fails with FileNotFoundException.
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
