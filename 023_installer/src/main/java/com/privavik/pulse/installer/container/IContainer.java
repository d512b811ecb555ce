package com.privavik.pulse.installer.container;

import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;

/**
 * The container in which the installation runs.
 */
public interface IContainer extends IContextScope {
    /**
     * Identifier of the container extension point.
     */
    String EXTENSION_POINT_ID = "com.privavik.pulse.installer.common.container";
    
    /**
     * Modes allowed for the container
     */
    String MODE_GRAPHICAL = "graphical";
    /**
     * getMode returns a plain String. Compare it with these constants using equals rather than
     * identity. Because these are interface constants, their values are inlined into the classes
     * that use them, so renaming one means recompiling those classes.
     */
    String MODE_CONSOLE = "console";
    String MODE_REMOTE_INVOCATION = "remote-invocation";

    /**
     * Prepares the container.
     * 
     * @param contextScopeProvider
     *            the scoped context provider
     */
    void prepareContainer(IScopedContextProvider contextScopeProvider);
    
    /**
     * updates the installing steps
     */
    void updateSteps();
    
    /**
     * @return <code>true</code> if the container has finished
     */
    boolean hasFinished();
    
    /**
     * method requests container to be cleaned of used resources.
     */
    void cleanup();
    
    
    /**
     * @return <code>true</code> if the installation is unattended
     */
    boolean isUnattended();
    
    /**
     * @return the response file of the unattended installation
     */
    File getUnattendedResponseFile();
    
    /**
     * sets the state of installation as unattended
     * @param unattendedFlag - flag to start container as unattended installation
     * @param responseFile - the response file
     */
    void setUnattended( boolean unattendedFlag, File responseFile );
    
    /**
     * @param moduleDescriptor the module of the container
     */
    void setModule(Module moduleDescriptor);
    
    /**
     * Counterpart of setModule. It gives back the module descriptor the container was assigned,
     * which is used when the container runs that module's processors and branches.
     */
    Module getModule();
    
    /**
     * Starts a new branch.
     * @return the container of the new branch
     */
    IContainer startBranch();
    
    /**
     * Runs the given runnable in the container.
     * @param processor
     */
    void runInContainer(Runnable processor);
    
    /**
     * Runs the given processor in the background.
     * @param processor
     */
    void runInBackground(Processor processor);

	/**
	 * cleans up the processors
	 */
	void cleanupProcessors();
	
	/**
	 * getter for mode in which the container is running.
	 * @return the mode
	 */
    String getMode();

    /**
     * notifies the container that the installer has expired
     */
    void notifyExpiredInstaller();
    
    
}
