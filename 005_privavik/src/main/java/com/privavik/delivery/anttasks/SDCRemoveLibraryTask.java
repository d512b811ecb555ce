/*
 * Removes library versions through the delivery web service, either one given version or every
 * unused version beyond a kept count. Ant sets the attributes, and execute then checks login.
 * validateArguments then makes sure exactly one mode is chosen and parses the version into
 * versionObj. removeLibraryVersions builds the request from that state, retries transport failures
 * and prints the service's lists of in-use, unused and removed versions, with status trees written
 * to standard error by dump.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsRequest;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsResponse;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

public class SDCRemoveLibraryTask extends Task {
    private String guidOrName;
    private String version;
    /**
     * -1 marks the attribute as not given, so the mode check treats an explicit -1 the same as
     * leaving it out.
     */
    private int numberOfUnusedVersionsToKeep = -1;
    
    /**
     * Filled only by validateArguments from version; null afterwards selects the keep-count mode.
     */
    private Version versionObj;
    
    public void setGuidorname(String guidOrName) {
        this.guidOrName = guidOrName;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public void setNumberofunusedversionstokeep(int numberOfUnusedVersionsToKeep) {
        this.numberOfUnusedVersionsToKeep = numberOfUnusedVersionsToKeep;
    }
    
    /**
     * Login is checked before the arguments, so an unauthenticated run fails on that alone.
     * BuildExceptions are printed and rethrown unchanged, and anything else, Errors included, is
     * printed and wrapped, so Ant always receives a BuildException.
     */
    @Override
    public void execute() throws BuildException {
        try {
            if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
                System.out.println();
                System.out.println("You must use the SDCLoginTask prior to using this task");
                System.out.println();
                throw new BuildException("Login is required");
            }
            
            validateArguments();
            
            removeLibraryVersions();
        } catch (BuildException e) {
            e.printStackTrace();
            throw e;
        } catch (Throwable e) {
            e.printStackTrace();
            throw new BuildException("Low-level failure occurred removing library task", e);
        }
    }

    /**
     * Any exception other than BuildException is retried: tries starts at 5, giving at most five
     * calls with a 2.5 second pause after each of the first four failures, and the fifth failure
     * is wrapped and thrown. An interrupt during the pause is ignored and the loop goes on.
     */
    private void removeLibraryVersions() {
        if (versionObj != null)
            System.out.println("Attempting to remove " + guidOrName + " version " + versionObj + "...");
        else
            System.out.println("Attmpting to remove " + guidOrName + "; keeping at most " + numberOfUnusedVersionsToKeep + " unused versions...");
        
        APIRemoveLibraryVersionsRequest request = new APIRemoveLibraryVersionsRequest();
        request.setGuidOrName(guidOrName);
        if (versionObj != null)
            request.setVersion(versionObj);
        else
            request.setNumberOfUnusedVersionsToKeep(numberOfUnusedVersionsToKeep);

        int tries = 5;
        while (true) {
            try {
                APIRemoveLibraryVersionsResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
                
                // An error with no version data is dumped and fails the build at once; an error
                // that still carries version data prints the lists first and fails at the later
                // check.
                if (response.getStatus().matches(IStatus.ERROR) && !response.hasVersionInformation()) {
                    dump(response.getStatus(), 0);
                    throw new BuildException(response.getStatus().getMessage());
                }
                
                System.out.println("Library impacted: " + response.getLibraryTitle());
                System.out.println("Library versions at time of request:");
                if (response.getVersionsInUse() != null && !response.getVersionsInUse().isEmpty())
                    System.out.println("- versions in use: " + response.getVersionsInUse());
                else
                    System.out.println("- no versions currently in use");
                if (response.getVersionsUnused() != null && !response.getVersionsUnused().isEmpty())
                    System.out.println("- unused versions: " + response.getVersionsUnused());
                else
                    System.out.println("- no versions are unused");
    
                System.out.println("Impact from this request:");
                if (response.getVersionsRemoved() != null && !response.getVersionsRemoved().isEmpty())
                    System.out.println("- versions removed: " + response.getVersionsRemoved());
                else
                    System.out.println("- no versions removed");
                
                if (!response.getStatus().isOK())
                    dump(response.getStatus(), 0);
                
                if (response.getStatus().matches(IStatus.ERROR)) {
                    throw new BuildException(response.getStatus().getMessage());
                }
                
                return;
            } catch (BuildException e) {
                throw e;
            } catch (Exception e) {
                if (--tries == 0)
                    throw new BuildException(e);
                
                // otherwise pause and try again
                try { Thread.sleep(2500); } catch (InterruptedException e1) {}
            }
        }
    }
    
    /**
     * version="1.2" alone or numberofunusedversionstokeep=3 alone passes, while both or neither
     * fails, and a count of 0 or below other than -1 fails. The version is parsed as an OSGi
     * Version, so malformed text fails here before any request is sent.
     */
    private void validateArguments() {
        if (guidOrName == null)
            throw new BuildException("A guidorname must be provided");
        if (version == null && numberOfUnusedVersionsToKeep == -1)
            throw new BuildException("One of version or numberofunusedversionstokeep must be provided");
        if (version != null && numberOfUnusedVersionsToKeep != -1)
            throw new BuildException("Only one of version or numberofunusedversionstokeep can be used");
        if (numberOfUnusedVersionsToKeep != -1 && numberOfUnusedVersionsToKeep <= 0)
            throw new BuildException("numberofunusedversionstokeep must be one or greater when used");
        
        try {
            if (version != null)
                versionObj = new Version(version);
        } catch (Exception e) {
            throw new BuildException("Invalid version specified: " + version, e);
        }
    }
    
    /**
     * Prints the message at two spaces per level, then any attached exception's trace after the
     * same indent, and recurses into children of a multi-status one level deeper.
     */
    private void dump(IStatus status, int level) {
        for (int i = 0; i < level; i++)
            System.err.print("  ");
        System.err.println(status.getMessage());
        if (status.getException() != null) {
            for (int i = 0; i < level; i++)
                System.err.print("  ");
            status.getException().printStackTrace();
        }
        
        if (status.isMultiStatus() && status.getChildren() != null) {
            for (IStatus child : status.getChildren()) {
                dump(child, level + 1);
            }
        }
    }
}
