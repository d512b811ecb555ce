/*
 * Builds a zip archive of delivery packages and everything they reference, for an authenticated
 * admin API call, and returns it as a stream on the response. invokeAuthenticated picks the
 * packages and writes a server-version.txt entry. Then, for each package, populateRequirement
 * writes the package's content files and package.xml, followed by its access, security and
 * environmental policies, resolving libraries and software packs along the way. One list of
 * written entry paths (oldPaths), one copy buffer and one ZipOutputStream are shared by every
 * helper for the whole request, so anything referenced by several packages is written once. Each
 * helper returns false after putting an error status on the response, and the first false ends the
 * export and discards the partial zip.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitID;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeleteFileOnCloseInputStream;
import com.privavik.pulse.common.delivery.ws.api.APIExportPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIExportPackagesResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class APIExportPackagesService extends AuthenticatedAdminWebService<APIExportPackagesRequest, APIExportPackagesResponse> {
    /**
     * Property key written into every exported package before it is marshalled, with the value of
     * DeliveryURLService.SERVER_BASE, so each package.xml carries it.
     */
    private static final String SOURCE_SERVER_PROPERTY = "com.privavik.pulse.server.delivery.ws.api.export.package.source.server";
    private static final long serialVersionUID = 36988655523186467L;
    /**
     * Size of the one copy buffer allocated per request and reused for every entry written to the
     * zip; it only bounds each read, not the size of a file.
     */
    private static final int BUFFER_SIZE = 8192; // 8kb
    
    /**
     * Hands the request class to the superclass constructor; no other state is set up here,
     * because all per-export state lives in local variables of invokeAuthenticated.
     */
    public APIExportPackagesService(){
        super(APIExportPackagesRequest.class);
    }
    
    @Override
    public ClientAuthorization getAuthorization(APIExportPackagesRequest request, AuthenticationKey key){
        // Access is decided only by the key's check for the API usage restriction type, with the
        // request passed along; the returned ClientAuthorization is used as is.
        return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request);
    }

    @Override
    public APIExportPackagesResponse invokeAuthenticated(APIExportPackagesRequest request) throws Exception{
        DeliveryLog.io().log(Level.INFO, "Export Packages: Starting Packages export");
        APIExportPackagesResponse response = new APIExportPackagesResponse();
        // Resolves the requested IDs, or all packages when none are given, into a sorted set whose
        // ordering decides the order in which packages are written to the zip.
        SortedSet<DeliveryPackage> packagesToExport = this.getPackagesToExport(request.getDeliveryPackages());
        
        // Reached when no IDs matched or all were deleted; the response gets an error status and
        // no stream, and no temp file has been created yet.
        if( packagesToExport.isEmpty() ){
            DeliveryLog.io().log(Level.WARNING, "Export Packages: There are not packages to export");
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "There are not Packages to Export"));
            return response;
        }
                
        // createTempFile adds its own random part to the prefix, so two exports in the same
        // millisecond still get distinct files.
        File zipFile = File.createTempFile("exportPackages-" + System.currentTimeMillis(), ".zip");
        ZipOutputStream os = new ZipOutputStream(new FileOutputStream(zipFile));
        // Zip entry names already written during this request; every helper shares it, so
        // duplicates across packages, policies and libraries are skipped before they reach the
        // zip.
        List<String> oldPaths = new ArrayList<String>();
        byte[] buf = new byte[BUFFER_SIZE];
        // Stays false on an early return or an exception, so the finally block deletes the temp
        // file; only completing the whole loop sets it.
        boolean exported = false;
        
        try {
            // The first entry records the build qualifier read from a system property, encoded as
            // UTF-8.
            ZipEntry ze = new ZipEntry("server-version.txt");
            String qualifier = System.getProperty("pulse.build.qualifier");
            this.addToOutputStream(os, buf, new ByteArrayInputStream(qualifier.getBytes("UTF-8")), ze);
            
            for( DeliveryPackage deliveryPackage : packagesToExport ){
                DeliveryLog.io().log(Level.INFO, "Export Packages: Exporting package " + deliveryPackage.getId());
                // A false result means a helper has already set an error status on the response;
                // returning here skips the success path, and the finally block closes and deletes
                // the half-written zip.
                if( !this.populateRequirement(deliveryPackage, response, os, buf, oldPaths) ){
                    DeliveryLog.io().log(Level.WARNING, "Export Packages: An error occurred while Exporting Packages, export process is done.");
                    return response;
                }
            }
            exported = true;
        } finally{
            // The nested try makes sure the temp file is still deleted on failure even if closing
            // the zip stream itself throws.
            try{
                os.close();
            }finally{
                if( !exported ){
                    zipFile.delete();
                }
            }
        }
                        
        // Reached only after a complete export; the length is read after the stream was closed, so
        // it covers the finished archive.
        response.setStream(new DeleteFileOnCloseInputStream(zipFile), zipFile.length());
                
        // Set last, so it replaces any error status a helper recorded for a problem it then
        // skipped, such as an unreadable imported-ius file in findRequiredLibraryVersion.
        response.setStatus(Status.OK_STATUS);
        
        return response;
    }
    
    /**
     * Turns the requested IDs into packages from ModelCache. Unknown and deleted IDs are logged
     * and dropped rather than treated as failures; if every ID is dropped the result is empty and
     * the caller reports an error. The TreeSet uses the packages' natural ordering, so packages
     * that compare equal appear once.
     */
    private SortedSet<DeliveryPackage> getPackagesToExport(SortedSet<String> deliveryPackages){
        SortedSet<DeliveryPackage> ret = new TreeSet<DeliveryPackage>();
        
        // A null or empty request means export all packages; no deleted check is made on this
        // path.
        if( deliveryPackages == null || deliveryPackages.isEmpty() ){
            ret.addAll(ModelCache.getInstance().getAllPackages());
            
            return ret;
        }
        
        for( String packageId : deliveryPackages ){
            DeliveryPackage deliveryPackage = ModelCache.getInstance().getPackageByID(packageId);
            if( deliveryPackage == null ){
                DeliveryLog.io().log(Level.WARNING, "Export Packages: The package " + packageId + " does not exist.");
            }else if( deliveryPackage.isDeleted() ){
                DeliveryLog.io().log(Level.WARNING, "Export Packages: The package " + packageId + " will be excluded becuase is deleted.");
            }else{
                ret.add(deliveryPackage);
            }
        }
        
        return ret;
    }
    
    /**
     * Runs the per-package steps in a fixed order: content and package.xml first, then the three
     * policies. The ModelTransaction made here is shared by this package's library and policy
     * lookups, not by other packages. Returns false at the first failing step.
     */
    private boolean populateRequirement(DeliveryPackage deliveryPackage, APIExportPackagesResponse response, ZipOutputStream os, byte[] buf, List<String> oldPaths){
        ModelTransaction transaction = new ModelTransaction();
        
        if( !this.populatePackage(deliveryPackage, response, os, buf, oldPaths, transaction) ){
            return false;
        }
        
        // The policy IDs are read outside any try block, so an exception here leaves
        // invokeAuthenticated, whose finally block still closes and deletes the zip.
        if( !this.populateAccessPolicy(deliveryPackage.getPolicies().getAccessPolicy().getId(), deliveryPackage.getId(), os, buf, response, oldPaths, transaction) ){
            return false;
        }
        
        if( !this.populateSecurityPolicy(deliveryPackage.getPolicies().getSecurityPolicy().getId(), deliveryPackage.getId(), os, buf, response, oldPaths, transaction) ){
            return false;
        }
        
        if( !this.populateEnvironmentalPolicy(deliveryPackage.getPolicies().getEnvironmentalPolicy().getId(), deliveryPackage.getId(), os, buf, response, oldPaths, transaction) ){
            return false;
        }
        
        return true;
    }
    
    /**
     * Writes everything a package needs under packages/<id>/: resolved library content,
     * installer.xml, configuration.xml, branding, portal and notification images, workspace task
     * files, and finally package.xml. Any exception is caught, turned into an error status, and
     * reported as false.
     */
    private boolean populatePackage(DeliveryPackage deliveryPackage, APIExportPackagesResponse response, ZipOutputStream os, byte[] buf, List<String> oldPaths, ModelTransaction transaction){
        try{
            // Included IUs and software are resolved first because they set reference versions on
            // the package's own objects, and those must be in place before package.xml is
            // marshalled at the end.
            if( !this.populateIncludedIUs(deliveryPackage.getIncludedIUs(), response, os, buf, oldPaths, transaction) ){
                return false;
            }
            
            if( !this.populateIncludedSoftware(deliveryPackage.getIncludedSoftware(), response, os, buf, oldPaths) ){
                return false;
            }
            
            // For package id "p1" this gives "packages/p1/installer.xml". The oldPaths check skips
            // a path an earlier package already wrote, and addFileToZip also skips it when the
            // content provider returns no existing file.
            String installerPath = MessageFormat.format("packages/{0}/installer.xml", deliveryPackage.getId());
            if( !oldPaths.contains(installerPath) ){
                this.addFileToZip(os, buf, oldPaths, installerPath, 
                                  deliveryPackage.getContentProvider().getFileFor("installer.xml"));
            }

            String configurationPath = MessageFormat.format("packages/{0}/configuration.xml", deliveryPackage.getId());
            if( !oldPaths.contains(configurationPath) ){
                this.addFileToZip(os, buf, oldPaths, configurationPath, 
                                  deliveryPackage.getContentProvider().getFileFor("configuration.xml"));
            }

            // Each branding image keeps its relative path under the package folder; an image path
            // "img/logo.png" for package "p1" becomes "packages/p1/img/logo.png".
            if( deliveryPackage.getBranding().getImages() != null && !deliveryPackage.getBranding().getImages().isEmpty() ){
                for( SizedImage image : deliveryPackage.getBranding().getImages() ){
                    String imagePath = MessageFormat.format("packages/{0}/{1}", deliveryPackage.getId(), image.getPath());
                    if( !oldPaths.contains(imagePath) ){
                        this.addFileToZip(os, buf, oldPaths, imagePath, 
                                          deliveryPackage.getContentProvider().getFileFor(image.getPath()));
                    }
                }
            }

            // The portal image is optional; a null or empty name adds nothing.
            if( deliveryPackage.getPortalBranding() != null ){
                String portalImage = deliveryPackage.getPortalBranding().getPortalImage();
                if( portalImage != null && portalImage.length() > 0 ){
                    String imagePath = MessageFormat.format("packages/{0}/{1}", deliveryPackage.getId(), portalImage);
                    if( !oldPaths.contains(imagePath) ){
                        this.addFileToZip(os, buf, oldPaths, imagePath, 
                                          deliveryPackage.getContentProvider().getFileFor(portalImage));
                    }
                }
            }

            // Only notifications that carry an image add a file; notifications without one are
            // skipped.
            SortedSet<DeliveryPackageNotification> notifications = deliveryPackage.getNotifications();
            if( notifications != null && !notifications.isEmpty() ){
                for( DeliveryPackageNotification notification : notifications ){
                    SizedImage image = notification.getImage();
                    if( image != null ){
                        String imagePath = MessageFormat.format("packages/{0}/{1}", deliveryPackage.getId(), image.getPath());
                        if( !oldPaths.contains(imagePath) ){
                            this.addFileToZip(os, buf, oldPaths, imagePath, 
                                              deliveryPackage.getContentProvider().getFileFor(image.getPath()));
                        }
                    }
                }
            }

            // Workspace task files are stored under the package folder by their task path; tasks
            // with a null or empty path add nothing.
            DeliveryPackageWorkspaceTasks tasks = deliveryPackage.getWorkspaceTasks();
            if( tasks != null && tasks.getTasks() != null && !tasks.getTasks().isEmpty() ){
                for( DeliveryPackageWorkspaceTask task : tasks.getTasks() ){
                    String path = task.getPath();
                    if( path != null && path.length() > 0 ){
                        String taskPath = MessageFormat.format("packages/{0}/{1}", deliveryPackage.getId(), path);
                        if( !oldPaths.contains(taskPath) ){
                            this.addFileToZip(os, buf, oldPaths, taskPath, 
                                              deliveryPackage.getContentProvider().getFileFor(path));
                        }
                    }
                }
            }

            // Set before marshalling so the written package.xml includes the source server
            // property.
            deliveryPackage.setProperty(SOURCE_SERVER_PROPERTY, DeliveryURLService.SERVER_BASE);

            // package.xml is produced from the in-memory model rather than copied from a file, and
            // only after the steps above have filled in reference versions.
            String packagePath = MessageFormat.format("packages/{0}/package.xml", deliveryPackage.getId());
            if( !oldPaths.contains(packagePath) ){
                ZipEntry pkgFile = new ZipEntry(packagePath);
                byte[] xml = DeliveryMarshaller.getInstance().marshalToByteArray(deliveryPackage);
                this.addToOutputStream(os, buf, new ByteArrayInputStream(xml), pkgFile);
                oldPaths.add(packagePath);
            }
            
            return true;
        }catch(Exception e){
            // Any failure in the steps above, including a file read error, ends here; the message
            // names the package ID.
            DeliveryLog.io().log(Level.WARNING, "Export Packages: Unable to add Package" + deliveryPackage.getId() + " to zip.", e);
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "Export Packages: Unable to add Package" + deliveryPackage.getId() + " to zip.", e));
            return false;
        }
    }
    
    /**
     * Only resolves versions and writes nothing to the zip: for each included software entry it
     * finds the matching software pack version and stores it as the entry's reference version. A
     * null or empty set succeeds; the first entry that cannot be resolved stops the loop with
     * false, and entries before it have already been updated.
     */
    private boolean populateIncludedSoftware(SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware, APIExportPackagesResponse response, ZipOutputStream os, byte[] buf, List<String> oldPaths){
        if( includedSoftware == null || includedSoftware.isEmpty() ){
            return true;
        }
        
        for( DeliveryPackageIncludeExposedSoftware requiredSoftware : includedSoftware ){
            String version = this.findRequiredPackVersion(requiredSoftware.getId(), requiredSoftware.getVersion(), requiredSoftware.getReference(), response);
            if( version == null ){
                return false;
            }

            requiredSoftware.setReferenceVersion(version);
        }
        
        return true;
    }        
    
    /**
     * Handles only IUs included from a library; other sources pass through untouched. For each
     * library IU it resolves the imported folder name from the data directory, stores it as the
     * reference version, then copies the library's files into the zip. A null or empty set
     * succeeds.
     */
    private boolean populateIncludedIUs(SortedSet<DeliveryPackageIncludeExposedIU> IUs, APIExportPackagesResponse response, ZipOutputStream os, byte[] buf, List<String> oldPaths, ModelTransaction transaction){
        if( IUs == null || IUs.isEmpty() ){
            return true;
        }
        
        for( DeliveryPackageIncludeExposedIU includedIU : IUs ){
            if( includedIU.getFrom() == DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY ){
                String version = this.findRequiredLibraryVersion(includedIU.getId(), includedIU.getVersion(), includedIU.getReference(), response);
                if( version == null ){
                    return false;
                }

                includedIU.setReferenceVersion(version);

                if( !this.populateLibrary(response, os, buf, oldPaths, transaction, includedIU.getId(), includedIU.getVersion(), includedIU.getReference()) ){
                    return false;
                }
            }
        }
        
        return true;
    }
    
    
    /**
     * Copies a third-party library's thirdpartysoftware.xml and its exposed IU images into
     * third-party/<reference>/. The lookup runs through the package's ModelTransaction, and
     * failures in either the lookup or the copying set an error status and return false.
     */
    private boolean populateLibrary(APIExportPackagesResponse response, ZipOutputStream os, byte[] buf, List<String> oldPaths, ModelTransaction transaction, String id, Version version, String reference){
        // The descriptor path is recorded in oldPaths only after it was written, so a library
        // whose descriptor file does not exist is looked up again each time it is referenced.
        if( oldPaths.contains("third-party/" + reference + "/thirdpartysoftware.xml") ){
            // we already pulled in this library once before
            //    skip it
            return true;
        }

        ThirdPartyLibrarySoftware library;
        try{
            library = transaction.getVersioned( ThirdPartyLibrarySoftware.class, reference );
        }catch(Exception e){
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Third Party Library {0} for exposed IU {1}", reference, id), e);
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Export Packages: Unable to find Third Party Library {0} for exposed IU {1}", reference, id), e));
            return false;
        }

        try{
            this.addFileToZip(os, buf, oldPaths, "third-party/" + reference + "/thirdpartysoftware.xml",
                     library.getContentProvider().getFileFor("thirdpartysoftware.xml"));
            
            // Exposed IUs without an image are skipped; image paths are relative to the library,
            // so "icons/a.png" becomes "third-party/<reference>/icons/a.png".
            for( ThirdPartyLibrarySoftwareExposedIU includedIU : library.getExposedIU() ){
                if( includedIU.getImage() == null ){
                    continue;
                }
                String path = includedIU.getImage().getPath();
                this.addFileToZip(os, buf, oldPaths, "third-party/" + reference + "/" + path, library.getContentProvider().getFileFor(path));
            }
            
            return true;
        }catch(Exception e){
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Third Party Library {0} for exposed IU {1}", reference, id), e);
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Export Packages: Unable to find Third Party Library {0} for exposed IU {1}", reference, id), e));
            return false;
        }
    }
    
    /**
     * Writes access-policies/<policyID>/access-policy.xml, marshalled from the policy loaded
     * through the transaction. The early path check skips both lookup and marshalling when another
     * package already shared this policy. A lookup exception and a null result are each reported
     * as an error and return false.
     */
    private boolean populateAccessPolicy(String policyID, String deliveryPackageId, ZipOutputStream os, byte[] buf, APIExportPackagesResponse response, List<String> oldPaths, ModelTransaction transaction){
        if( oldPaths.contains(MessageFormat.format("access-policies/{0}/access-policy.xml", policyID)) ){
            return true;
        }
        
        AccessPolicy policy = null;
        try{
            policy = transaction.getVersioned(AccessPolicy.class, policyID);
        }catch(Exception e){
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Access Policy {0}", policyID), e);
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Export Packages: Unable to find Access Policy {0} for Delivery Package {1}", policyID, deliveryPackageId), e));
            return false;
        }
        
        // The transaction can return null instead of throwing; both outcomes are treated as a
        // missing policy.
        if( policy == null ){
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Access Policy {0} for Delivery Package {1}", policyID, deliveryPackageId));
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Export Packages: Unable to find Access Policy {0} for Delivery Package {1}", policyID, deliveryPackageId)));
            return false;
        }

        try{
            String accessPolicyFilePath = MessageFormat.format("access-policies/{0}/access-policy.xml", policyID);
            ZipEntry pkgFile = new ZipEntry(accessPolicyFilePath);
            byte[] xml = DeliveryMarshaller.getInstance().marshalToByteArray(policy);
            this.addToOutputStream(os, buf, new ByteArrayInputStream(xml), pkgFile);
            // Recorded only after the entry is fully written, so the early check above matches
            // only completed entries.
            oldPaths.add(accessPolicyFilePath);
            
            return true;
        }catch(Exception e){
            DeliveryLog.io().log(Level.WARNING, "Export Packages: Unable to add Access Policy" + policyID + " to zip.", e);
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "Export Packages: Unable to add Access Policy" + policyID + " to zip.", e));
            return false;
        }
    }
    
    /**
     * Same flow as populateAccessPolicy, for security policies written to
     * security-policies/<policyID>/security-policy.xml; a policy shared by several packages is
     * loaded and written once.
     */
    private boolean populateSecurityPolicy(String policyID, String deliveryPackageId, ZipOutputStream os, byte[] buf, APIExportPackagesResponse response, List<String> oldPaths, ModelTransaction transaction){
        if( oldPaths.contains(MessageFormat.format("security-policies/{0}/security-policy.xml", policyID)) ){
            return true;
        }
        
        SecurityPolicy policy = null;
        try{
            policy = transaction.getVersioned(SecurityPolicy.class, policyID);
        }catch(Exception e){
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Security Policy {0}", policyID), e);
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Export Packages: Unable to find Security Policy {0} for Delivery Package {1}", policyID, deliveryPackageId), e));
            return false;
        }
        
        if( policy == null ){
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Security Policy {0} for Delivery Package {1}", policyID, deliveryPackageId));
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Export Packages: Unable to find Security Policy {0} for Delivery Package {1}", policyID, deliveryPackageId)));
            return false;
        }

        try{
            String accessPolicyFilePath = MessageFormat.format("security-policies/{0}/security-policy.xml", policyID);
            if( !oldPaths.contains(accessPolicyFilePath) ){
                ZipEntry pkgFile = new ZipEntry(accessPolicyFilePath);
                byte[] xml = DeliveryMarshaller.getInstance().marshalToByteArray(policy);
                this.addToOutputStream(os, buf, new ByteArrayInputStream(xml), pkgFile);
                oldPaths.add(accessPolicyFilePath);
            }
            
            return true;
        }catch(Exception e){
            DeliveryLog.io().log(Level.WARNING, "Export Packages: Unable to add Security Policy" + policyID + " to zip.", e);
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "Export Packages: Unable to add Security Policy" + policyID + " to zip.", e));
            return false;
        }
    }
    
    /**
     * Like the other policy writers, plus the environmental policy's own references. Its extra
     * software IUs and packs are resolved, and its workspace task files are copied under
     * environmental-policies/<policyID>/, before the policy XML is marshalled last.
     */
    private boolean populateEnvironmentalPolicy(String policyID, String deliveryPackageId, ZipOutputStream os, byte[] buf, APIExportPackagesResponse response, List<String> oldPaths, ModelTransaction transaction) {
        if( oldPaths.contains(MessageFormat.format("environmental-policies/{0}/environmental-policy.xml", policyID)) ) {
            return true;
        }

        EnvironmentalPolicy policy = null;
        try {
            policy = transaction.getVersioned(EnvironmentalPolicy.class, policyID);
        } catch( Exception e ) {
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Environmental Policy {0}", policyID), e);
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api",
                    MessageFormat.format("Export Packages: Unable to find Environmental Policy {0} for Delivery Package {1}", policyID, deliveryPackageId), e));
            return false;
        }

        if( policy == null ) {
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Environmental Policy {0} for Delivery Package {1}", policyID, deliveryPackageId));
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api",
                    MessageFormat.format("Export Packages: Unable to find Environmental Policy {0} for Delivery Package {1}", policyID, deliveryPackageId)));
            return false;
        }

        try {
            // Extra software is optional. When present, it goes through the same library and pack
            // resolution as a package's own includes, which also sets the reference versions that
            // the XML marshalled below then contains.
            if( policy.getExtraSoftware() != null ) {
                if( !this.populateIncludedIUs(policy.getExtraSoftware().getIncludedIUs(), response, os, buf, oldPaths, transaction) ) {
                    return false;
                }

                if( !this.populateIncludedSoftware(policy.getExtraSoftware().getIncludedSoftware(), response, os, buf, oldPaths) ) {
                    return false;
                }
            }

            DeliveryPackageWorkspaceTasks tasks = policy.getWorkspaceTasks();
            if( tasks != null && tasks.getTasks() != null && !tasks.getTasks().isEmpty() ) {
                for( DeliveryPackageWorkspaceTask task : tasks.getTasks() ) {
                    String path = task.getPath();
                    if( path != null && path.length() > 0 ) {
                        // Task files sit under the policy's folder; task path "scripts/init.xml"
                        // in policy "e1" becomes "environmental-policies/e1/scripts/init.xml".
                        String taskPath = MessageFormat.format("environmental-policies/{0}/{1}", policyID, path);
                        if( !oldPaths.contains(taskPath) ) {
                            this.addFileToZip(os, buf, oldPaths, taskPath, policy.getContentProvider().getFileFor(path));
                        }
                    }
                }
            }

            String envPolicyFilePath = MessageFormat.format("environmental-policies/{0}/environmental-policy.xml", policyID);
            if( !oldPaths.contains(envPolicyFilePath) ) {
                ZipEntry pkgFile = new ZipEntry(envPolicyFilePath);
                byte[] xml = DeliveryMarshaller.getInstance().marshalToByteArray(policy);
                this.addToOutputStream(os, buf, new ByteArrayInputStream(xml), pkgFile);
                oldPaths.add(envPolicyFilePath);
            }

            return true;
        } catch( Exception e ) {
            DeliveryLog.io().log(Level.WARNING, "Export Packages: Unable to add Security Policy" + policyID + " to zip.", e);
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "Export Packages: Unable to add Security Policy" + policyID + " to zip.", e));
            return false;
        }
    }
    
    
    /**
     * Finds which imported folder of the library holds the IU and returns that folder's name. It
     * scans each subfolder of <data dir>/third-party/<reference> that has an imported-ius.xml.gz,
     * unzips and unmarshals the IU list, and compares IDs. With an explicit version it returns the
     * first folder with an exact version match; without one it keeps the folder whose IU version
     * is highest. Returns null after setting an error status when nothing matches.
     */
    private String findRequiredLibraryVersion(String id, Version version, String reference, APIExportPackagesResponse response){
        File dataDir = ModelTransaction.getDataDirectory();
        File libraryFolder = new File(dataDir, "third-party/" + reference);
        // A missing library folder fails at once, before any file is read.
        if( !libraryFolder.isDirectory() ){
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Third Party Library {0} for exposed IU {1}", reference, id));
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Export Packages: Unable to find Third Party Library {0} for exposed IU {1}", reference, id)));
            return null;
        }
        
        Version previousVersion = null;
        String previousReferenceVersion = null;
        // Plain files in the library folder are skipped, so only subfolders are candidates.
        // listFiles gives no guaranteed order, so with an explicit version and several matches the
        // folder returned is whichever is listed first.
        for( File imported : libraryFolder.listFiles() ){
            if( imported.isFile() ){
                continue;
            }
            
            File importedFile = new File(imported, "imported-ius.xml.gz");
            if( !importedFile.isFile() ){
                continue;
            }
            
            InstallableUnitIDs ius = null;
            // If creating the GZIP stream fails, the reader does not exist yet, so the file stream
            // is closed here by hand; once the reader exists, closing it closes the whole chain.
            try{
                InputStream fis = new FileInputStream(importedFile);
                Reader in;
                try{
                    in = new InputStreamReader(new GZIPInputStream(fis), "UTF-8");
                }catch(IOException e){
                    fis.close();
                    throw e;
                }
                try{
                    ius = DeliveryMarshaller.getInstance().unmarshalFromUTF8Reader(InstallableUnitIDs.class, in, false);
                }finally{
                    in.close();
                }
            }catch(Exception e){
                DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Third Party Library {0} for exposed IU {1}", reference, id), e);
                response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Export Packages: Unable to find Third Party Library {0} for exposed IU {1}", reference, id), e));
                continue;
            }
            
            for( InstallableUnitID iu : ius.getIUs() ){
                if( id.equals(iu.getId()) ){
                    // A null or empty version means no particular version was requested.
                    if( version != null && !version.equals(Version.emptyVersion) ){
                        if( version.equals(iu.getVersion()) ){
                            return importedFile.getParentFile().getName();
                        }
                    }else{
                        // Strictly greater keeps the first folder seen on ties. For example, if
                        // folder "a" holds the IU at 1.0.0 and folder "b" at 2.0.0, then with no
                        // version requested "b" is returned.
                        if( previousVersion == null || iu.getVersion().compareTo(previousVersion) > 0 ){
                            previousVersion = iu.getVersion();
                            previousReferenceVersion = importedFile.getParentFile().getName();
                        }
                    }
                }
            }
        }
        
        // With an explicit version previousVersion is never set, so reaching this point means no
        // folder had the exact version and null is returned.
        if( previousVersion == null || previousReferenceVersion == null ){
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Third Party Library {0} for exposed IU {1}", reference, id));
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Export Packages: Unable to find Third Party Library {0} for exposed IU {1}", reference, id)));
            return null;
        }else{
            return previousReferenceVersion;
        }
    }
    
    /**
     * Returns the version string of the software pack version that exposes the software, or null.
     * The versions are scanned from the last entry of getVersions() to the first. With an explicit
     * version, a pack version matches only when the highest installable root version of the
     * exposed software equals it. Otherwise the first pack version in that scan that exposes the
     * id is taken. When nothing matches, an error status is set and null is returned.
     */
    private String findRequiredPackVersion(String id, Version version, String reference, APIExportPackagesResponse response){
        SoftwarePack pack;
        try {
            // A lookup exception and a null pack are reported the same way, with the reference and
            // the exposed id in the message.
            pack = ModelCache.getInstance().getPackByID(reference);
        } catch( Exception e ) {
            DeliveryLog.io().log(Level.WARNING,
                    MessageFormat.format(
                            "Export Packages: Unable to find Software Pack {0} for exposed IU {1}",
                            reference, id), e);
            response.setStatus(new Status(
                    IStatus.ERROR,
                    "com.privavik.pulse.server.delivery.api",
                    MessageFormat.format(
                            "Export Packages: Unable to find Software Pack {0} for exposed IU {1}",
                            reference, id), e));
            return null;
        }

        if( pack == null ) {
            DeliveryLog.io().log(Level.WARNING,
                    MessageFormat.format("Export Packages: Unable to find Software Pack {0} for exposed IU {1}", reference, id));
            response.setStatus(new Status(
                    IStatus.ERROR,
                    "com.privavik.pulse.server.delivery.api",
                    MessageFormat.format("Export Packages: Unable to find Software Pack {0} for exposed IU {1}", reference, id)));
            return null;
        }
        
        // Find the softwarePack version with the exposed software
        List<SoftwarePackVersion> packVersions = new ArrayList<SoftwarePackVersion>();
        // Copied before reversing so the pack's own version list is not reordered; versions 1.0,
        // 1.1 and 2.0 are checked as 2.0, 1.1, 1.0.
        packVersions.addAll(pack.getVersions());
        Collections.reverse(packVersions);
        
        for( SoftwarePackVersion packVersion : packVersions ){
            for( ExposedSoftware software : packVersion.getExposedSoftware().getSoftware() ){
                if( software.getSoftwareId().equals(id) ){
                    if( version != null && !version.equals(Version.emptyVersion) ){
                        // A requested version is compared with the highest installable root of the
                        // exposed software, so a pack version whose roots are 1.0 and 2.0 matches
                        // a request for 2.0 but not one for 1.0.
                        Version latestVersion = this.findExposedSoftwareLatestVersion(software);
                        if( latestVersion != null && version.equals(latestVersion) ){
                            return packVersion.getVersion().toString();
                        }
                    }else{
                        return packVersion.getVersion().toString();
                    }
                }
            }
        }
        
        DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Export Packages: Unable to find Software Pack {0} version for exposed software {1}", reference, id));
        response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Export Packages: Unable to find Software Pack {0} version for exposed software {1}", reference, id)));
        return null;
    }    
    
    /**
     * Returns the highest installable root version of the software, or null when it has no roots;
     * roots 1.0.0, 2.1.0 and 1.5.0 give 2.1.0.
     */
    private Version findExposedSoftwareLatestVersion(ExposedSoftware software){
        Version previousVersion = null;
        
        for( InstallableRoot installableRoot : software.getInstallableRoots() ){
            Version installableRootVersion = installableRoot.getVersion();
            if( previousVersion == null || previousVersion.compareTo(installableRootVersion) < 0 ){
                previousVersion = installableRootVersion;
            }
        }
        
        return previousVersion;
    }
    
    /**
     * Copies a file from disk into the zip at the given entry path and records the path. Already
     * written paths and null or missing files are skipped silently, with no error and without
     * recording the path.
     */
    private void addFileToZip(ZipOutputStream os, byte[] buf, List<String> oldPaths, String path, File libraryFile) throws Exception{
        if( oldPaths.contains(path) ){
            return;
        }
        
        if( libraryFile == null || !libraryFile.isFile() ){
            return;
        }
        
        ZipEntry ze = new ZipEntry(path);
        this.addToOutputStream(os, buf, new FileInputStream(libraryFile), ze);
        oldPaths.add(path);
    }
    
    /**
     * Writes one entry by copying the stream in buffer-sized chunks. If the zip stream refuses the
     * entry with ZipException, for example because an entry of that name already exists, the input
     * is closed and nothing is written. On both that path and the normal path the method closes
     * the input stream it was given.
     */
    private void addToOutputStream(ZipOutputStream os, byte[] buf, InputStream is, ZipEntry ze) throws IOException{
        try{
            os.putNextEntry(ze);
            
        }catch(ZipException e){
            // zip previously existing file, ignore this exception
            is.close();
            
            return;
        }
        
        int len;
        // read returns -1 at end of stream, which ends the loop; only the first len bytes of the
        // shared buffer are written, since it may still hold bytes from a longer earlier read.
        while ((len = is.read(buf)) > 0) {
          os.write(buf, 0, len);
        }
    
        os.closeEntry();
        is.close();
    }
}
