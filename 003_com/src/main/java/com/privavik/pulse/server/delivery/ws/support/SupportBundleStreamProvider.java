/*
 * Presents one byte array to the commit service as a single stream named <dirPath>/support.xml,
 * for example metavc/support/b7/support.xml for directory metavc/support/b7. Each matching lookup
 * returns a fresh ByteArrayInputStream over the same array, so the entry can be read more than
 * once, and any other name yields null.
 */
package com.privavik.pulse.server.delivery.ws.support;

import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class SupportBundleStreamProvider implements IBinaryStreamProvider {

    private byte[] contents;
    private String entryName;
    
    public SupportBundleStreamProvider(byte[] contents, String dirPath) {
        this.contents = contents;
        this.entryName = dirPath + "/support.xml";
    }
    
    @Override
    public Set<String> getStreamNames() {
        Set<String> result = new HashSet<String>();
        result.add(entryName);
        return result;
    }

    @Override
    public InputStream getStreamByName(String streamName) throws IOException {
        if (entryName.equals(streamName)) {
            return new ByteArrayInputStream(contents);
        }
        return null;
    }

}
