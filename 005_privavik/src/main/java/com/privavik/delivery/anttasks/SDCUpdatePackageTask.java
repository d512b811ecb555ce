/*
 * Moves every package matched by a filter onto a given pack version, library version or both,
 * through the delivery web service. execute checks login, then validateArguments, then
 * findImpactedPackages sends a single search, and update is called for each match with its own
 * retry loop. Failures for single packages do not stop the run; they are gathered in a map shared
 * with update and reported together at the end, after which the build fails. All request values
 * come from attributes that Ant sets before execute.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesResponse;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesResponse.MatchingPackage;
import com.privavik.pulse.common.delivery.ws.api.APIPackagesFilter;
import com.privavik.pulse.common.delivery.ws.api.APIPackagesFilter.PackageState;
import com.privavik.pulse.common.delivery.ws.api.APIUpdatePackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIUpdatePackageResponse;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class SDCUpdatePackageTask extends Task {
    /**
     * packs, packages, deliverygroups and libraries are comma-separated filter lists, and at least
     * one must be non-empty.
     */
    private String packs;
    private String packages;
    private String deliveryGroups;
    private String libraries;
    private String comment;
    /**
     * The target pack and library; either or both may be given, each with a version string that is
     * sent as given.
     */
    private String packID;
    private String packVersion;
    private String libraryID;
    private String libraryVersion;
    
    public void setPacks(String pack) {
        this.packs = pack;
    }
    
    public void setPackages(String pack) {
        this.packages = pack;
    }
    
    public void setDeliverygroups(String deliveryGroup) {
        this.deliveryGroups = deliveryGroup;
    }
    
    public void setLibraries(String library) {
        this.libraries = library;
    }
    
    public String getPackID() {
        return packID;
    }

    public void setPackID(String packID) {
        this.packID = packID;
    }
    
    public String getComment() {
        return comment;
    }

    
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    public String getPackVersion() {
        return packVersion;
    }

    public void setPackVersion(String packVersion) {
        this.packVersion = packVersion;
    }

    public String getLibraryID() {
        return libraryID;
    }

    public void setLibraryID(String libraryID) {
        this.libraryID = libraryID;
    }

    public String getLibraryVersion() {
        return libraryVersion;
    }

    public void setLibraryVersion(String libraryVersion) {
        this.libraryVersion = libraryVersion;
    }

    @Override
    public void execute() throws BuildException {
        if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
            System.out.println();
            System.out.println("You must use the SDCLoginTask prior to using this task");
            System.out.println();
            throw new BuildException("Login is required");
        }
        
        validateArguments();
        
        // The search runs once, and packages are then updated in the order of the returned sorted
        // set.
        SortedSet<APIFindPackagesResponse.MatchingPackage> packages = findImpactedPackages();
        
        // A TreeMap without a comparator needs the packages to be mutually comparable, and it
        // keeps the error report in that same order.
        Map<MatchingPackage, IStatus> errors = new TreeMap<APIFindPackagesResponse.MatchingPackage, IStatus>();
        for (MatchingPackage mp : packages) {
            // Each package is tried on its own; a thrown failure, including exhausted retries, is
            // recorded and the loop moves on.
            try {
                update(mp, errors);
            } catch (Throwable e) {
                errors.put(mp, new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.ws", "Low-level error updating " + mp, e));
            }
        }
        
        // The collected errors are printed only after every package has been tried, each framed by
        // its package name, and then the build fails with the count.
        if (!errors.isEmpty()) {
            System.err.println("Unable to update " + errors.size() + " packages:");
            for (Map.Entry<MatchingPackage, IStatus> entry : errors.entrySet()) {
                System.err.println();
                System.err.println("unable to update [" + entry.getKey() + "] -------");
                dump(entry.getValue(), 1);
                System.err.println("------ end of [" + entry.getKey() + "]");
            }
            
            throw new BuildException("Failed to update " + errors.size() + " packages");
        }
    }
    
    /**
     * Builds a new request on each attempt from the package's guid and match id plus the shared
     * target attributes. Only exceptions are retried: five attempts in all with a 15 second sleep
     * after each of the first four, so up to a minute of waiting before the last exception goes
     * back to execute. A non-OK status other than a warning is put into errors and is not retried.
     */
    private void update(MatchingPackage mp, Map<MatchingPackage, IStatus> errors) throws Exception {
        System.out.println("Updating package " + mp + "...");
        int tries = 5;
        while (true) {
            try {
                APIUpdatePackageRequest request = new APIUpdatePackageRequest();
                request.setGuid(mp.getGuid());
                request.setMatchId(mp.getMatchId());
                request.setMessage(comment);
                request.setPackID(packID);
                request.setPackVersion(packVersion);
                request.setLibraryID(libraryID);
                request.setLibraryVersion(libraryVersion);
                APIUpdatePackageResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
                // A warning is printed but not recorded, so it does not fail the build.
                if (response.getStatus().matches(IStatus.WARNING)) {
                    System.err.println("Warning updating " + mp + ": " + response.getStatus().getMessage());
                    return;
                }
                
                if (!response.getStatus().isOK()) {
                    System.err.println("Unable to update " + mp + ": " + response.getStatus().getMessage());
                    errors.put(mp, response.getStatus());
                    return;
                }
                
                System.out.println("Package " + mp + "Successfully updated");
                return;
            } catch (Exception e) {
                if (--tries == 0)
                    throw e;
                
                System.out.println("Unable to send update request; will retry: " + e);
                Thread.sleep(15 * 1000);
            }
        }
    }

    /**
     * Checks run in order and report the first problem found: the filter, then the comment, then a
     * target, then each given target's version. For example packid=P with packversion="2.0"
     * passes, while an empty or malformed packversion fails. The parsed Version is discarded,
     * since only the check matters.
     */
    private void validateArguments() {
        if (isNullOrEmpty(this.packs) && isNullOrEmpty(this.packages) && isNullOrEmpty(this.deliveryGroups) && isNullOrEmpty(this.libraries)) {
            throw new BuildException("Must provide a filter for the desired packages");
        }
        if (isNullOrEmpty(this.comment)) {
            throw new BuildException("A comment for the commit must be provided");
        }
        if (isNullOrEmpty(this.packID) && isNullOrEmpty(this.libraryID)) {
            throw new BuildException("Must provide the Pack or Library to be updated to");
        }
        if (!isNullOrEmpty(this.packID)) {
            if (isNullOrEmpty(this.packVersion))
                throw new BuildException("Must provide the desired version of " + this.packID);
            try {
                new Version(this.packVersion);
            } catch (Exception e) {
                throw new BuildException("Version " + this.packVersion + " for Pack " + this.packID + " is invalid", e);
            }
        }
        if (!isNullOrEmpty(this.libraryID)) {
            if (isNullOrEmpty(this.libraryVersion))
                throw new BuildException("Must provide the desired version of " + this.libraryID);
            try {
                new Version(this.libraryVersion);
            } catch (Exception e) {
                throw new BuildException("Version " + this.libraryVersion + " for Library " + this.libraryID + " is invalid", e);
            }
        }
    }
    
    /**
     * Text made only of whitespace counts as present here, unlike in split.
     */
    private boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0; 
    }

    /**
     * Searches packages in any state, and a null filter list leaves that criterion unset. Any
     * non-OK status, a warning included, becomes a CoreException whose message alone goes into the
     * BuildException; other failures keep their cause.
     */
    private SortedSet<APIFindPackagesResponse.MatchingPackage> findImpactedPackages() throws BuildException {
        try {
            System.out.println("Finding impacted packages...");
            APIPackagesFilter filter = new APIPackagesFilter();
            filter.setDeliveryGroups(split(deliveryGroups));
            filter.setLibraries(split(libraries));
            filter.setPackages(split(packages));
            filter.setPacks(split(packs));
            filter.setState(PackageState.ANY);
            
            APIFindPackagesRequest request = new APIFindPackagesRequest();
            request.setPackagesFilter(filter);
            APIFindPackagesResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
            if (!response.getStatus().isOK()) {
                throw new CoreException(response.getStatus());
            }
            
            System.out.println("Found " + response.getPackages().size() + " packages to update");
            return response.getPackages();
        } catch (CoreException e) {
            System.err.println("Unable to find packages: " + e.getMessage());
            throw new BuildException(e.getMessage());
        } catch (Exception e) {
            throw new BuildException("Could not determine packages to update: " + e.getMessage(), e);
        }
    }
    
    /**
     * Turns " b, ,a,b " into {a, b}: entries are trimmed, and blanks and duplicates are dropped. A
     * null, blank or comma-only list yields null rather than an empty set.
     */
    private SortedSet<String> split(String list) {
        if (list == null || list.trim().length() == 0)
            return null;
        
        SortedSet<String> parts = new TreeSet<String>();
        for (String elem : list.split(",")) {
            elem = elem.trim();
            if (elem.length() > 0)
                parts.add(elem);
        }
        
        return parts.isEmpty() ? null : parts; 
    }
    
    /**
     * Prints each message indented two spaces per level, with the same indent before any stack
     * trace, and prints children of a multi-status one level deeper.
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
