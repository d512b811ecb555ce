// Stand-in for the Maynstall library's image value type (org.eclipse.maynstall.common.type), which
// no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.common.type;

import java.util.Base64;

/**
 * An image value of a model object (an icon's data); on the wire its bytes in Base64.
 */
public class Image {

    private final byte[] data;

    public Image(byte[] data) {
        this.data = data;
    }

    public byte[] asRawBytes() {
        return data;
    }

    public String toString() {
        return Base64.getEncoder().encodeToString(data);
    }
}
