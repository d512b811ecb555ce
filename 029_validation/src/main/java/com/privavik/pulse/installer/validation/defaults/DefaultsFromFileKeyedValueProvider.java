/*
 * Reads default resources from a disk location that may be either a zip archive or a directory.
 * The constructor makes that choice once, and every later lookup resolves the path against it.
 */
package com.privavik.pulse.installer.validation.defaults;

import com.privavik.pulse2.common.util.NoCloseInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DefaultsFromFileKeyedValueProvider implements
        IDefaultsKeyedValueProvider {

    private ZipFile baseZip;
    private File baseFile;

    public DefaultsFromFileKeyedValueProvider(File baseLocation)
            throws ZipException, IOException {
        baseFile = baseLocation;
        // A regular file is opened as a zip and kept open for the provider's lifetime. Anything
        // else, including a path that does not exist, leaves baseZip null and is then treated as a
        // directory.
        if (baseFile.isFile()) {
            baseZip = new ZipFile(baseFile);
        }
    }

    public boolean isDefault() {
        return true;
    }

    public InputStream getRawInputStream(String path) throws IOException {
        if (baseZip != null) {
            ZipEntry entry = baseZip.getEntry(path);
            if (entry == null) {
                throw new FileNotFoundException(path);
            }
            return new NoCloseInputStream(baseZip.getInputStream(entry));
        } else {
            // There is no existence check here, because a missing file already raises
            // FileNotFoundException from FileInputStream, which matches the zip branch.
            return new FileInputStream(new File(baseFile, path));
        }
    }

    public InputStream getResourceInputStream(String resourceId)
            throws IOException {
        // For example, resourceId "a.txt" is read from meta/resources/a.txt.
        return getRawInputStream("meta/resources/" + resourceId);
    }

}
