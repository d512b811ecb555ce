/*
 * Base class for the site tools. It holds one list of error messages shared across the tool, and
 * it can send all java.util.logging output into that list. It also loads local p2 metadata and
 * artifact repositories from a directory, using factories bound to the agent from P2Provider.
 * Subclasses append their own messages to errors directly, and callers read them back through
 * getErrors. After setupLogging, published log records and recorded failures therefore end up in
 * the same list.
 */
package com.privavik.pulse2.tools.site;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryFactory;
import org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository;
import org.eclipse.equinox.internal.p2.metadata.repository.SimpleMetadataRepositoryFactory;
import org.eclipse.equinox.p2.core.ProvisionException;

@SuppressWarnings("restriction")
public abstract class AbstractSiteTool {

    /**
     * Collects messages in the order they arrive. Subclasses and the logging handler from
     * setupLogging both append to it, so it is state shared by the whole tool instance.
     */
    protected ArrayList<String> errors = new ArrayList<String>();
    
    protected AbstractSiteTool() {
    }

    protected void setupLogging() {    
        // if the disable.logging.redirect property is set, just exit.
        if (System.getProperty("disable.logging.redirect") != null)
            return;
        
        // remove existing logging handlers.
        Logger rootLogger = Logger.getLogger("");
        // Every handler on the root logger is removed first, so records reaching the root are no
        // longer written by earlier handlers and go only to the list.
        Handler[] handlers = rootLogger.getHandlers();
        for (Handler handler : handlers) {
            rootLogger.removeHandler(handler);
        }
        
        // add our handler for redirecting log messages.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Each record is formatted with the SimpleFormatter set below and stored as one
                // string in errors. flush and close have nothing to release.
                errors.add(getFormatter().format(record));
            }           
            @Override
            public void flush() {
            }
            @Override
            public void close() throws SecurityException {
            }
        };
        handler.setFormatter(new SimpleFormatter());
        
        // Add the log handler to the logger.
        rootLogger.addHandler(handler);
    }

    public List<String> getErrors() {
        // Returns a read-only view: callers cannot change it, but it still shows messages added
        // after this call.
        return Collections.unmodifiableList(errors);
    }
    
    protected LocalMetadataRepository loadLocalMetadataRepository(File repositoryLocation, IProgressMonitor monitor) throws ProvisionException {
        SimpleMetadataRepositoryFactory factory = new SimpleMetadataRepositoryFactory();
        factory.setAgent(P2Provider.getAgent());
        // A null result from the factory means no repository it can read is at the location, and
        // it is turned into an IllegalArgumentException below. The flags argument of 0 requests a
        // plain load.
        LocalMetadataRepository repository =  (LocalMetadataRepository)factory.load(repositoryLocation.toURI(), 0, monitor);
        if (repository == null)
            throw new IllegalArgumentException("There is no compatible repository availiable at: " + repositoryLocation.getAbsolutePath() + "; should contain an artifacts.jar or an artifacts.xml file.");
        return repository;    
    }
    
    protected SimpleArtifactRepository loadSimpleArtifactRepository(File repositoryLocation, IProgressMonitor monitor) throws ProvisionException {
        SimpleArtifactRepositoryFactory factory = new SimpleArtifactRepositoryFactory();
        factory.setAgent(P2Provider.getAgent());
        // Same steps as the metadata loader: a factory bound to the shared agent, flags of 0, and
        // an IllegalArgumentException when the factory returns null.
        SimpleArtifactRepository repository =  (SimpleArtifactRepository)factory.load(repositoryLocation.toURI(), 0, monitor);
        if (repository == null)
            throw new IllegalArgumentException("There is no compatible repository availiable at: " + repositoryLocation.getAbsolutePath() + "; should contain an artifacts.jar or an artifacts.xml file.");
        return repository;
    }
}
