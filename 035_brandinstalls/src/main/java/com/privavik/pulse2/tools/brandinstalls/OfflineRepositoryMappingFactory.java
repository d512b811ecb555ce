/*
 * Writes an OfflineRepositoryIndex to an XML file and reads one back from a stream using Castor,
 * with the mapping taken from resources/offline-index-mapping.xml inside this plugin's OSGi
 * bundle. Both directions build a fresh XMLContext through createXMLContext, so the mapping is
 * loaded again on every call.
 */
package com.privavik.pulse2.tools.brandinstalls;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;
import org.osgi.framework.Bundle;

public class OfflineRepositoryMappingFactory {
    public static void saveIndex(File file, OfflineRepositoryIndex index)
            throws Exception {
        Class<?> finder = index.getClass();
        XMLContext context = createXMLContext(finder);
        Marshaller marshaller = context.createMarshaller();
        // Missing parent directories are created first so that FileWriter can open the file.
        File folder = file.getParentFile();
        if (folder != null && !folder.exists())
            folder.mkdirs();
        Writer writer = new FileWriter(file);
        try {
            marshaller.setWriter(writer);
            marshaller.marshal(index);
        } finally {
            writer.close();
        }
    }

    public static OfflineRepositoryIndex read(InputStream is) throws Exception {
        Class<?> finder = OfflineRepositoryIndex.class;
        XMLContext context = createXMLContext(finder);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // Decodes with the platform default charset; the caller keeps ownership of the stream,
        // which is not closed here.
        InputStreamReader rdr = new InputStreamReader(is);
        return (OfflineRepositoryIndex) unmarshaller.unmarshal(rdr);
    }

    private static XMLContext createXMLContext(Class<?> finder)
            throws IOException, MappingException {
        // Castor's java.util.logging output is limited to SEVERE and above.
        Logger.getLogger("org.exolab.castor").setLevel(Level.SEVERE);
        XMLContext context = new XMLContext();
        context.setProperty("org.exolab.castor.indent", true);
        // Load the Mapping
        Mapping map = new Mapping(finder.getClassLoader());
        map.loadMapping(getMappingUrl());
        context.addMapping(map);
        return context;
    }

    private static URL getMappingUrl() {
        String path = "resources/offline-index-mapping.xml";
        Bundle bundle = BrandInstallsActivator.getDefault().getBundle();
        // Under OSGi, getEntry returns null when the resource is not present in the bundle.
        return bundle.getEntry(path);
    }
}
