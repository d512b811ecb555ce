/*
 * Checks an uploaded export zip of delivery packages against what this server already holds,
 * without importing anything. The authenticated request names an uploaded file, which is unpacked
 * into a fresh work directory. The recorded server version is then compared with the running
 * build, and each package directory under "packages" is checked in turn. Each check reads
 * package.xml and records missing packs, libraries or library versions in a per-package entry
 * added to the response, with one ModelTransaction serving lookups for that package. The first
 * failing package ends the loop with an error status, and the work directory is deleted however
 * the try block ends.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.metavc.DeliveryDataException;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationPackage;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationRequirement;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.delegation.AdvancedTeamDelegationHelper;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.internal.FileUploadRegistry;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Web service for import-packages validation; the request class is handed to the superclass
 * constructor, and access is decided by getAuthorization at the end of the class.
 */
public class APIImportPackagesValidationService extends
        AuthenticatedAdminWebService<APIImportPackagesValidationRequest, APIImportPackagesValidationResponse> {
    private static final long serialVersionUID = -826089412477019508L;

    public APIImportPackagesValidationService() {
        super(APIImportPackagesValidationRequest.class);
    }

    /**
     * Returns an ERROR status when the upload is not a regular file, the zip cannot be unpacked,
     * or a package fails; otherwise it returns OK, possibly with the version-mismatch flag and
     * missing requirements listed.
     */
    @Override
    public APIImportPackagesValidationResponse invokeAuthenticated(final APIImportPackagesValidationRequest request) throws Exception {
        APIImportPackagesValidationResponse response = new APIImportPackagesValidationResponse();
        // The sorted set exists before any early return, so every response carries a non-null
        // collection, and validatePackage adds its entries here in their natural order.
        response.setPackagesValidation(new TreeSet<APIImportPackagesValidationPackage>());
        UploadedFileIdentifier exportZipFileIdentifier = request.getExportZipFileIdentifier();
        exportZipFileIdentifier.getKey();
        File exportZipFile = FileUploadRegistry.getLocationFor(exportZipFileIdentifier);
        // This check runs before any work directory is made, so this early return leaves nothing
        // on disk to remove.
        if (!exportZipFile.isFile()) {
            DeliveryLog.io().log(Level.SEVERE, "Validate Pacakges Import: Unable to find uploaded export zip with key " + exportZipFileIdentifier.getKey());
            response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, "Unable to find uploaded export zip with key" + exportZipFileIdentifier.getKey()));
            return response;
        }
        InputStream fis = new FileInputStream(exportZipFile);

        // The millisecond timestamp and a random UUID give each request its own work directory
        // under the data directory.
        File exportDir = new File(ModelTransaction.getDataDirectory(), "work/validate/"
                + System.currentTimeMillis() + "-" + UUID.randomUUID());
        exportDir.mkdirs();
        // The finally block deletes the work directory on every exit from here: early returns, the
        // normal end, and thrown exceptions.
        try {
            try {
                // Any exception from unpacking becomes an ERROR status on the response instead of
                // propagating to the caller.
                unzipOnDir(fis, exportDir);
            } catch (Exception e) {
                DeliveryLog.io().log(Level.SEVERE, "Validate Pacakges Import: Unable to unzip Export file", e);
                response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, "Unable to unzip Export file", e));
                return response;
            }
            // get version
            File serverVersionFile = new File(exportDir, "server-version.txt");
            BufferedReader versionReader = new BufferedReader(new FileReader(serverVersionFile));
            String productVersion = versionReader.readLine();
            versionReader.close();
            // Only the first line of server-version.txt is compared with the system property
            // pulse.build.qualifier; a mismatch just flags the response and validation goes on.
            if (!productVersion.equals(System.getProperty("pulse.build.qualifier")))
                response.setVersionMismatch(true);
            File _packages = new File(exportDir, "packages");
            // A missing or empty packages directory counts as success: status OK with an empty
            // validation set, logged only as a warning.
            if (!_packages.isDirectory() || _packages.listFiles().length == 0) {
                DeliveryLog.io().log(Level.WARNING, "Validate Pacakges Import: There are no packages to validate.");
                response.setStatus(Status.OK_STATUS);
                return response;
            }
            // Only subdirectories are packages, and plain files are skipped; File.listFiles gives
            // no order guarantee, so which package is checked and fails first follows the file
            // system's listing.
            for (File file : _packages.listFiles()) {
                if (file.isFile())
                    continue;
                // Validate each package
                boolean status = validatePackage(file, exportDir, response);
                // return immediately if a package fails validation
                if (!status)
                    return response;
            }
            // Reached only when every package directory passed validatePackage.
            response.setStatus(Status.OK_STATUS);
        } finally {
            NullProgressMonitor nullProgressMonitor = new NullProgressMonitor();
            PlatformServices.getInstance().deleteAll(exportDir, nullProgressMonitor);
        }
        return response;
    }

    /**
     * Order of checks: unmarshal package.xml, base pack, library IUs, exposed software,
     * environmental policy, then the collected missing packs. Returns false with an ERROR status
     * on the response at the first failing step, and true otherwise.
     */
    private boolean validatePackage(File _package, File fileImport,
            APIImportPackagesValidationResponse response) {
        File packFile = new File(_package, "package.xml");
        DeliveryPackage dp;
        APIImportPackagesValidationPackage apiipvp = new APIImportPackagesValidationPackage();
        try {
            dp = DeliveryMarshaller.getInstance()
                    .unmarshalFromFile(DeliveryPackage.class, packFile, true);
        } catch (DeliverySerializationException e) {
            DeliveryLog.io().log(Level.SEVERE, "Validate Pacakges Import: Unable to unmarshall Delivery Package " + _package.getName(), e);
            response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, "Unable to unmarshall Delivery Package " + _package.getName(), e));
            return false;
        }
        apiipvp.setPackageId(dp.getId());
        // The entry is added before the checks run, so whatever they record stays visible in the
        // response even when a later step fails.
        response.getPackagesValidation().add(apiipvp);
        // One transaction per package is shared by the base-pack lookup and the library lookups,
        // including those made for the environmental policy.
        ModelTransaction ml = new ModelTransaction();
        validateBasePack(dp, apiipvp, ml);
        // check library packages installed
        boolean status = validateExposedIUs(dp.getIncludedIUs(), apiipvp, ml, response);
        if (!status) {
            // validateExposedIUs returns false only after setting its own status, so this generic
            // message is a fallback and never replaces a more specific one.
            if (response.getStatus() == null)
                response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, "Invalid exposed IUs for package " + _package.getName()));
            return false;
        }
        // check exposed software installed
        validateExposedSoftware(dp.getIncludedSoftware(), apiipvp);
        // check environmental policy
        status = validateEnvironmentalPolicy(dp.getPolicies().getEnvironmentalPolicy().getId(),
                dp.getId(), fileImport, apiipvp, ml, response);
        if (!status) {
            if (response.getStatus() == null)
                response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, "Invalid environmental policies on package " + _package.getName()));
            return false;
        }
        // Missing packs from the base pack, exposed software and policy extra software fail the
        // package here. Missing libraries are only listed and do not fail it at this point.
        if (apiipvp.getMissingPacks() != null && !apiipvp.getMissingPacks().isEmpty()) {
            response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, "Need to install packs before importing package " + _package.getName()));
            return false;
        }
        return true;

    }

    /**
     * Returns false when the policy file is absent, cannot be unmarshalled, or a library lookup
     * throws. Example: id "p1" resolves to environmental-policies/p1/environmental-policy.xml
     * under the work directory.
     */
    private boolean validateEnvironmentalPolicy(String id, String packageId, File fileImport,
            APIImportPackagesValidationPackage apiipvp, ModelTransaction ml,
            APIImportPackagesValidationResponse response) {
        File policyFile = new File(fileImport, "environmental-policies/" + id + "/environmental-policy.xml");
        if (!policyFile.isFile()) {
            DeliveryLog.io().log(Level.SEVERE, MessageFormat.format("Validate Packages Import: Unable to find Environmental Policy {0} for Package {1}", id, packageId));
            response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, MessageFormat.format("Validate Packages Import: Unable to find Environmental Policy {0} for Package {1}", id, packageId)));
            return false;
        }
        EnvironmentalPolicy policy;
        try {
            policy = DeliveryMarshaller.getInstance().unmarshalFromFile(EnvironmentalPolicy.class,
                    policyFile, true);
        } catch (DeliverySerializationException e) {
            DeliveryLog.io().log(Level.SEVERE, MessageFormat.format("Validate Packages Import: Unable to unmarshall Environmental Policy {0} for Package {1}", id, packageId));
            response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, MessageFormat.format("Validate Packages unmarshall: Unable to find Environmental Policy {0} for Package {1}", id, packageId)));
            return false;
        }

        // Extra software is optional in a policy; without it the policy adds no requirements.
        if (policy != null && policy.getExtraSoftware() != null) {

            boolean status = validateExposedIUs(policy.getExtraSoftware().getIncludedIUs(),
                    apiipvp, ml, response);
            if (!status)
                return false;
        }

        if (policy != null && policy.getExtraSoftware() != null) {
            validateExposedSoftware(policy.getExtraSoftware().getIncludedSoftware(), apiipvp);
        }
        return true;
    }

    /**
     * Every included software entry, whatever its source, is looked up by exact id and version;
     * misses accumulate in the entry's missing packs, and null or empty input does nothing.
     */
    private void validateExposedSoftware(
            SortedSet<DeliveryPackageIncludeExposedSoftware> softwareIncludes,
            APIImportPackagesValidationPackage apiipvp) {
        // check exposed software installed
        if (softwareIncludes == null || softwareIncludes.isEmpty())
            return;
        for (Iterator it = softwareIncludes.iterator(); it.hasNext();) {
            DeliveryPackageIncludeExposedSoftware ei = (DeliveryPackageIncludeExposedSoftware) it
                    .next();
            checkSoftwarePack(apiipvp, ei.getReference(), ei.getReferenceVersion());
        }

    }

    /**
     * Returns false only when reading a library throws. An unknown library, or an unknown version
     * of a known one, is recorded as a required library and the method still returns true.
     */
    private boolean validateExposedIUs(
            SortedSet<DeliveryPackageIncludeExposedIU> libraryIncludes,
            APIImportPackagesValidationPackage apiipvp, ModelTransaction ml,
            APIImportPackagesValidationResponse response) {
        // check exposed IUs
        if (libraryIncludes == null || libraryIncludes.isEmpty())
            return true;

        for (Iterator it = libraryIncludes.iterator(); it.hasNext();) {
            DeliveryPackageIncludeExposedIU iu = (DeliveryPackageIncludeExposedIU) it.next();
            // Only IUs sourced from a library are checked; IUs from any other source are skipped.
            if (iu.getFrom() != DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY)
                continue;
            String id = iu.getReference();
            String version = iu.getReferenceVersion();
            ThirdPartyLibrary library;
            try {
                library = ml.getComposite(ThirdPartyLibrary.class, id);
            } catch (Exception e) {
                DeliveryLog.io().log(Level.SEVERE, "Unable to read Third Party Library " + id, e);
                response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, "Unable to read Third Party Library " + id, e));
                return false;
            }
            // For an unknown library, the requirement set is created lazily on first use, and the
            // response status is set to "Missing libraries". If later steps pass, the caller's
            // final OK status replaces it.
            if (library == null) {
                SortedSet<APIImportPackagesValidationRequirement> missingLibraries = apiipvp.getRequiredLibraries();
                if (missingLibraries == null) {
                    missingLibraries = new TreeSet<APIImportPackagesValidationRequirement>();
                    apiipvp.setRequiredLibraries(missingLibraries);
                }
                missingLibraries.add(new APIImportPackagesValidationRequirement(id, version));
                response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, "Missing libraries"));
            } else {
                boolean exist = false;
                // The reference string is parsed as an OSGi Version, so "1.2" becomes 1.2.0. It is
                // then matched by equals against each stored version, and the loop scans them all.
                Version v = Version.parseVersion(version);
                for (Iterator it2 = library.getVersions().iterator(); it2.hasNext();) {
                    ThirdPartyLibraryVersion item = (ThirdPartyLibraryVersion) it2.next();
                    if (item.getVersion().equals(v))
                        exist = true;
                }

                // A known library lacking the version is recorded the same way, but the response
                // status is left unchanged.
                if (!exist) {
                    SortedSet<APIImportPackagesValidationRequirement> missingLibraries = apiipvp.getRequiredLibraries();
                    if (missingLibraries == null) {
                        missingLibraries = new TreeSet<APIImportPackagesValidationRequirement>();
                        apiipvp.setRequiredLibraries(missingLibraries);
                    }
                    missingLibraries
                            .add(new APIImportPackagesValidationRequirement(id, version));
                }
            }
        }
        return true;
    }

    /**
     * Branches on the primary pack id. "on-demand" needs no check. "eclipse-standard" checks only
     * the greatest secondary pack at its greatest version. Any other id is checked for presence by
     * id alone, and the branding parameter internal.version is used only as the reported version.
     */
    private void validateBasePack(DeliveryPackage dp, APIImportPackagesValidationPackage apiipvp,
            ModelTransaction ml) {
        DeliveryPackageReferencedPack baseRef = AdvancedTeamDelegationHelper
                .getPrimaryPack(dp, ml);
        if ("on-demand".equals(baseRef.getId())) {
            // no additional version checks to be performed
        } else if ("eclipse-standard".equals(baseRef.getId())) {
            // must check only the highest version of the secondary packs
            DeliveryPackageReferencedPack highestAddPack = AdvancedTeamDelegationHelper
                    .getSecondaryPacks(dp, ml).last();
            checkSoftwarePack(apiipvp, highestAddPack.getId(), highestAddPack.getVersions()
                    .getVersions().last().getId());
        } else {
            // MyEclipse check
            checkMyEclipseSoftwarePack(apiipvp, baseRef.getId(),
                    dp.getBranding().getParameters().get("internal.version"));
        }
    }

    /**
     * Looks the pack up in ModelCache by id and parsed version, so "2.0" is sought as 2.0.0. On a
     * miss the pair is added to the lazily created sorted missing-packs set.
     */
    private void checkSoftwarePack(APIImportPackagesValidationPackage apiipvp, String packId,
            String packVersion) {
        if (ModelCache.getInstance().getPackByIDVersion(packId, Version.parseVersion(packVersion)) == null) {
            SortedSet<APIImportPackagesValidationRequirement> missingPacks = apiipvp.getMissingPacks();
            if (missingPacks == null) {
                missingPacks = new TreeSet<APIImportPackagesValidationRequirement>();
                apiipvp.setMissingPacks(missingPacks);
            }
            missingPacks.add(new APIImportPackagesValidationRequirement(packId, packVersion));
        }
    }

    /**
     * Only the pack id is looked up; the version is carried into the requirement for reporting but
     * never compared.
     */
    private void checkMyEclipseSoftwarePack(APIImportPackagesValidationPackage apiipvp,
            String packId, String packVersion) {
        SoftwarePack pack = ModelCache.getInstance().getPackByID(packId);
        SortedSet<APIImportPackagesValidationRequirement> missingPacks = apiipvp.getMissingPacks();
        if (pack == null) {
            if (missingPacks == null) {
                missingPacks = new TreeSet<APIImportPackagesValidationRequirement>();
                apiipvp.setMissingPacks(missingPacks);
            }
            missingPacks.add(new APIImportPackagesValidationRequirement(packId, packVersion));
        }
    }

    /**
     * Streams each entry into dir and wraps any IOException, including rejected entries, in
     * DeliveryDataException; the zip stream is closed in finally, and close errors are ignored.
     */
    public static void unzipOnDir(InputStream is, File dir) throws DeliveryException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, 1024 * 1024));
        ZipEntry ze = null;
        // One 1 MiB buffer is reused for every entry, since unzipToFile only fills it and drains
        // it within a single entry.
        byte[] buf = new byte[1024 * 1024];
        try {
            String dirPath = dir.getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();
                File dest = new File(dir, name);
                // reject entries that would be written outside the target directory
                String destPath = dest.getCanonicalPath();
                // The separator is appended so a sibling such as "/w/abc-x" does not pass as
                // inside "/w/abc". An entry like "../x" canonicalises outside dir and is rejected,
                // while an entry naming dir itself is allowed.
                if (!destPath.equals(dirPath) && !destPath.startsWith(dirPath + File.separator))
                    throw new IOException("Zip entry outside of target directory: " + name);
                if (ze.isDirectory()) {
                    dest.mkdirs();
                } else {
                    File parent = dest.getParentFile();
                    // Parents are created here because a file entry can appear without, or before,
                    // the directory entry that holds it.
                    if (!parent.exists())
                        parent.mkdirs();
                    unzipToFile(ze, zis, buf, dest);
                }
            }
        } catch (IOException e) {
            throw new DeliveryDataException(e);
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * ZipInputStream.read returns -1 at the end of the current entry, so this copies exactly one
     * entry. The output stream is flushed and closed in finally, and the file then gets the
     * entry's timestamp.
     */
    public static void unzipToFile(ZipEntry ze, ZipInputStream zis, byte[] buf, File dest)
            throws FileNotFoundException, IOException {
        int read;
        FileOutputStream fos = new FileOutputStream(dest);
        BufferedOutputStream bos = new BufferedOutputStream(fos, 1024 * 1024);
        try {
            while ((read = zis.read(buf)) != -1) {
                bos.write(buf, 0, read);
            }
        } finally {
            bos.flush();
            bos.close();
        }
        dest.setLastModified(ze.getTime());
    }

    /**
     * Authorises the request only for API usage, checked against the caller's authentication key;
     * the request is passed on as a DeliveryWebServiceRequest.
     */
    @Override
    protected ClientAuthorization getAuthorization(APIImportPackagesValidationRequest request, AuthenticationKey authenticationKey) {
        return authenticationKey.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE,
                (DeliveryWebServiceRequest) request);
    }
}
