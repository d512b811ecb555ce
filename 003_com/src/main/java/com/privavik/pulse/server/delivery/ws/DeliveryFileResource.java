/*
 * Presents a single java.io.File to Jetty as a resource. Metadata calls such as exists, length,
 * lastModified and isReadable answer straight from the file. Reads go through one tracked input
 * stream, and child resources are built by joining a path onto the file.
 */
package com.privavik.pulse.server.delivery.ws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.util.resource.Resource;

/**
 * Read-only Jetty resource over one file; every write path throws SecurityException. Written for
 * Jetty's Resource of Jetty 12 (newInputStream, resolve and list give what getInputStream, addPath
 * and the names did).
 */
public class DeliveryFileResource extends Resource {
    
    private final File file;
    /**
     * Holds the last stream opened by getInputStream. Both release and the next getInputStream
     * close it, so at most one stream per resource is held here.
     */
    private FileInputStream in;

    public DeliveryFileResource(File file) {
        this.file = file;
    }
    
    @Override
    public boolean isContainedIn(Resource arg0) {
        //never reported as contained in another resource
        return false;
    }
    
    public void release() {
        // Close errors are ignored and the field is cleared either way, so release can safely be
        // called more than once.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
            
            in = null;
        }
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public Instant lastModified() {
        // File.lastModified gives 0 for a missing file, which becomes the epoch instant.
        return Instant.ofEpochMilli(file.lastModified());
    }

    public long length() {
        return file.length();
    }

    public URL getURL() {
        try {
            return file.toURL();
        } catch (MalformedURLException e) {
            // A file that cannot form a URL yields null rather than an exception.
            return null;
        }
    }

    public File getFile() throws IOException {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public InputStream newInputStream() throws IOException {
        return getInputStream();
    }

    public Path getPath() {
        return file.toPath();
    }

    public boolean isReadable() {
        return file.canRead();
    }

    public URI getURI() {
        return file.toURI();
    }

    public String getFileName() {
        return file.getName();
    }

    public InputStream getInputStream() throws IOException {
        // Any earlier stream from this resource is closed first, so a caller still reading from it
        // loses that stream when another read starts.
        if (in != null) {
            in.close();
        }
        
        in = new FileInputStream(file);
        return in;
    }

    public OutputStream getOutputStream() throws IOException, SecurityException {
        throw new SecurityException("Unable to write to file as considered read only");
    }

    public boolean delete() throws SecurityException {
        throw new SecurityException("Unable to write to file as considered read only");
    }

    public boolean renameTo(Resource dest) throws SecurityException {
        throw new SecurityException("Unable to write to file as considered read only");
    }

    public List<Resource> list() {
        List<Resource> children = new ArrayList<Resource>();
        // File.list returns null for a non-directory or on an I/O error; in that case the result
        // is an empty list.
        String[] names = file.list();
        if (names != null) {
            for (String name : names) {
                children.add(resolve(name));
            }
        }
        return children;
    }

    public Resource resolve(String path) {
        return addPath(path);
    }

    public Resource addPath(String path) {
        // Each child is a new resource with its own stream field. For example, resolving a.txt
        // against a resource on uploads wraps uploads/a.txt.
        return new DeliveryFileResource(new File(file, path));
    }
}
