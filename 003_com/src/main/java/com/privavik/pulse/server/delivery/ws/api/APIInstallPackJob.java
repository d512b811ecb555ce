/*
 * Installs a software pack from an installer file whose zip payload sits at an offset given in the
 * file's own text header, running as a background job. doRun reads pack.xml from that payload to
 * check or fill in the pack id and version. It then asks a validation service whether the pack can
 * be added, extracts the payload into a temporary ".incoming" directory under the data directory,
 * and asks a finalize service to deploy it. The two inner service subclasses tie those services to
 * this job: one applies the overwrite flag, the other points at this job's temp and target paths.
 * packID and packVersion are shared state: they may start null and are filled in before any later
 * step reads them.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.ws.pack.FinalizeSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.pack.FinalizeSoftwarePackAdditionResponse;
import com.privavik.pulse.common.delivery.ws.pack.ValidateSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.pack.ValidateSoftwarePackAdditionResponse;
import com.privavik.pulse.server.delivery.ws.TargetedReportingJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.pack.FinalizeSoftwarePackAdditionService;
import com.privavik.pulse.server.delivery.ws.pack.ValidateSoftwarePackAdditionService;
import com.privavik.pulse.tools.installer.IBuildLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Version;

/**
 * One job runs one install request; every field is set by the constructor, and only packID and
 * packVersion can change later, in doRun.
 */
public class APIInstallPackJob extends TargetedReportingJob implements IBuildLog {

    /**
     * May be null; doRun then takes it from the installer's pack.xml.
     */
    private String packID;
    private String requestID;
    /**
     * May be null; doRun then takes it from the installer's pack.xml.
     */
    private Version packVersion;
    private File installerFile;
    /**
     * When true, doRun's finally block deletes the installer after success and after failure
     * alike.
     */
    private boolean removeInstallerFile;
    /**
     * Read by ValidatePackAddition.checkAlreadyExists to let an already installed pack be
     * installed again.
     */
    private boolean overwrite;

    public APIInstallPackJob(String requestID, String packID, Version packVersion, File installerFile, boolean removeInstallerFile,
                             boolean overwrite) {
        // String concatenation turns a null id or version into the text "null", e.g. "pack install
        // null version null".
        super("pack install " + packID + " version " + packVersion, requestID);
        this.packID = packID;
        this.packVersion = packVersion;
        this.installerFile = installerFile;
        this.requestID = requestID;
        this.removeInstallerFile = removeInstallerFile;
        this.overwrite = overwrite;
    }

    @Override
    protected void setupInitialAlert(Alert alert) {
        // The identifier is keyed on the request id, so it stays stable even when id and version
        // are only learned from pack.xml later.
        alert.setIdentifier(new BackgroundTaskIdentifier("pack-build", requestID));
        // Falls back to the request id when either the id or the version is missing.
        if (packID == null || packVersion == null) {
            alert.setStatus(new Status( IStatus.INFO, Activator.PLUGIN_ID, "Installing " + requestID + "..."));
        } else {
            alert.setStatus(new Status( IStatus.INFO, Activator.PLUGIN_ID, "Installing " + packID + " " + packVersion
                    + "..."));
        }
    }

    /**
     * Steps run in a fixed order: read pack.xml, reconcile id and version, validate, extract,
     * finalize. Each failure logs a message and returns an ERROR status, and success returns INFO
     * rather than OK.
     */
    @Override
    protected IStatus doRun(IProgressMonitor monitor) {
       
        String taskName;
        if (packID == null || packVersion == null) {
            taskName = "Installing " + requestID;
        } else {
            taskName = "Installling pack " + packID + " version " + packVersion;
        }
        // The 100 ticks are split as 5 for reading pack.xml, 5 after validation, 70 for extraction
        // and 20 for finalize.
        SubMonitor mon = SubMonitor.convert(monitor, taskName, 100);
        try {
            // Check details here
            SoftwarePackVersion verifyPackVersion = getPackXml(installerFile, new SubProgressMonitor(mon, 5));
            // A given id must equal pack.xml's id exactly; a null id is adopted from it. Example:
            // packID "a" with pack.xml id "b" returns an error before validation runs.
            if(packID != null){
                if (!verifyPackVersion.getId().equals(packID)) {
                    message("The id " + packID + " doesn't match the installer pack.xml id. Expected id: " + verifyPackVersion.getId());
                    return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The id " + packID + " doesn't match the installer pack.xml id. Expected id: " + verifyPackVersion.getId());
                }
            }else{
                packID = verifyPackVersion.getId();
            }
            
            // Compared with Version.equals, so a requested 1.0.0 against a pack.xml version of
            // 1.0.1 returns an error.
            if(packVersion != null){
                if (!verifyPackVersion.getVersion().equals(packVersion)) {
                    message(MessageFormat.format("Unable to install pack {0}, the version {1} does not match the installer pack.xml version. Expected version: {2}", packID, packVersion, verifyPackVersion.getVersion()));
                    return new Status(IStatus.ERROR, Activator.PLUGIN_ID, MessageFormat.format("Unable to install pack {0}, the version {1} does not match the installer pack.xml version. Expected version: {2}", packID, packVersion, verifyPackVersion.getVersion()));
                }
            }else{
                packVersion = verifyPackVersion.getVersion();
            }
            // Validate this is an installable pack
            message("Validate install of {0} version {1}", packID, packVersion);

            ValidateSoftwarePackAdditionRequest validateRequest = new ValidateSoftwarePackAdditionRequest();
            validateRequest.setPackID(packID);
            validateRequest.setPackVersion(packVersion.toString());
            // The disk space requested is the installer file's size in bytes, not the size after
            // extraction.
            validateRequest.setRequiredDiskspace(installerFile.length());
            validateRequest.setRequirements(verifyPackVersion.getRequirements());

            // The inner subclass is used so that the overwrite flag is applied in
            // checkAlreadyExists.
            ValidateSoftwarePackAdditionResponse validateResponse = new ValidatePackAddition().invoke(validateRequest);
            SortedSet errorMissingRequirements = validateResponse.getErrorMissingRequirements();
            // Missing requirements are checked before the success flag, so each missing dependency
            // is listed by title, or by id when it has no title.
            if (errorMissingRequirements != null && !errorMissingRequirements.isEmpty()) {
                message("Unable to install pack " + packID + " version " + packVersion + " due missing requeriments:");
                for (SoftwarePackDependency dependency : (SortedSet<SoftwarePackDependency>) errorMissingRequirements) {
                    if (dependency.getTitle() != null) {
                        message(dependency.getTitle());                        
                    } else {
                        message(dependency.getId());
                    }       
                }
                return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to install pack " + packID + " version " + packVersion + " due missing requeriments");
            }

            // Any other failure gets a hint that the pack may already be installed. The hint is
            // replaced by the service's own message when its status matches ERROR.
            if (!validateResponse.isSuccess()) {
                String extra = ", Is it already installed?";
                if (validateResponse.getStatus() != null && validateResponse.getStatus().matches(IStatus.ERROR)) {
                    extra = " status: " + validateResponse.getStatus().getMessage();
                }
                message(" Unable to install pack " + packID + " version " + packVersion + extra);
                return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to install pack " + packID + " version " + packVersion + extra);
            }

            mon.worked(5);

            // Start releasing install
            message("Started install of {0} version {1}", packID, packVersion);

            // Extract phase
            File deliveryDir = getTempInstallDirectory(packID, packVersion.toString());
            // Extraction goes into the ".incoming" directory, the same path that
            // FinalizePackInstall reports to its base service as the temp directory.
            deliveryDir.mkdirs();
            try {
                // Extraction accounts for 70 of the 100 ticks.
                extractSourcePackDetails(installerFile, deliveryDir, new SubProgressMonitor(mon, 70));

                // Final: pack deployment
                FinalizePackInstall finalService = new FinalizePackInstall();
                FinalizeSoftwarePackAdditionRequest finalRequest = new FinalizeSoftwarePackAdditionRequest();
                // The finalize request reuses the exact id and version strings sent for
                // validation, so both services see the same values.
                finalRequest.setPackID(validateRequest.getPackID());
                finalRequest.setPackVersion(validateRequest.getPackVersion());
                FinalizeSoftwarePackAdditionResponse finalResponse = finalService.invoke(finalRequest);
                mon.worked(20);

                // A non-OK finalize status has its attached exception logged and passed into the
                // returned status.
                if (!finalResponse.getStatus().isOK()) {
                    DeliveryLog.io().log(Level.SEVERE, "Unable to install pack " + packID + " version " + packVersion, finalResponse.getStatus().getException());
                    message("Unable to install pack " + packID + " version " + packVersion);
                    return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to install pack " + packID + " version " + packVersion, finalResponse.getStatus().getException());
                    
                }
            } catch (Exception e) {
                // Any exception during extraction or finalize removes the whole temp directory, so
                // no partial extraction is left behind.
                PlatformServices.getInstance().deleteAll(deliveryDir, new NullProgressMonitor());
                DeliveryLog.io().log(Level.SEVERE, "Unable to install pack " + packID + " version " + packVersion, e);
                return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to install pack " + packID + " version " + packVersion, e);
            }

            message("Pack " + packID + " " + packVersion + " successfully installed");
            return new Status(IStatus.INFO, Activator.PLUGIN_ID, "Pack " + packID + " " + packVersion + " successfully installed");
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE, "Unable to install pack " + packID + " version " + packVersion, e);
            message("Unable to install Pack " + packID + " " + packVersion);
            return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to install Pack " + packID + " " + packVersion, e);
        } finally {
            // Runs on every return path, including the early returns for an id or version
            // mismatch.
            if (removeInstallerFile) {
                installerFile.delete();
            }
            mon.done();
        }
    }

    /**
     * Final location is <data dir>/packs/<id>/v<version>; e.g. id "foo" with version "1.2.0" gives
     * packs/foo/v1.2.0.
     */
    public File getInstallDirectory(String packId, String versionString) {
        return new File(ModelTransaction.getDataDirectory(), "packs/" + packId + "/v" + versionString);
    }

    /**
     * Same path with ".incoming" appended, e.g. packs/foo/v1.2.0.incoming. It serves as the
     * extraction target and as the finalize service's temp directory.
     */
    public File getTempInstallDirectory(String packId, String versionString) {
        return new File(ModelTransaction.getDataDirectory(), "packs/" + packId + "/v" + versionString + ".incoming");
    }
    
    /**
     * A non-static inner class, so checkAlreadyExists can read the enclosing job's overwrite
     * field.
     */
    private class ValidatePackAddition extends ValidateSoftwarePackAdditionService {

        private static final long serialVersionUID = -4967910223596263140L;

        public ValidatePackAddition() {
            super();
        }

        /**
         * Publicly visible for internal use.
         */
        @Override
        public ValidateSoftwarePackAdditionResponse invoke(ValidateSoftwarePackAdditionRequest request) throws Exception {
            return super.invoke(request);
        }

        /**
         * Returning true means the pack counts as already present. A pack is present when its
         * directory holds a pack.xml. Without overwrite it returns true. With overwrite it drops
         * an empty ".repair" file in the pack directory and returns false, so the install goes on.
         * If creating the flag throws, it sets an ERROR status with code 1 and returns true.
         */
        @Override
        protected boolean checkAlreadyExists(File packDirectory, ValidateSoftwarePackAdditionResponse response) {
            if (packDirectory.exists() && new File(packDirectory, "pack.xml").exists()) {
                if(APIInstallPackJob.this.overwrite == false){
                    return true;    
                }
                //if we need to overwrite a pack, we create flag to repair. 
                //if we couldn't create the flag file we return true because the repair can't continue.
                try {
                    // createNewFile returns false without throwing when the flag already exists,
                    // so a flag left from an earlier attempt still lets the install go on.
                    new File(packDirectory, ".repair").createNewFile();
                } catch (Exception e) {
                    response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 1,
                            "Unable to install software pack; unable to create repair flag file.", e));
                    return true;
                }         
            }
            return false;
        }
    }

    /**
     * Sends the base service's temp and target directory lookups to this job's two path methods,
     * so finalize finds the files that extractSourcePackDetails wrote.
     */
    private class FinalizePackInstall extends FinalizeSoftwarePackAdditionService {

        private static final long serialVersionUID = 2162331710561311870L;

        public FinalizePackInstall() {
            super();
        }

        /**
         * Publicly visible for internal use.
         */
        @Override
        public FinalizeSoftwarePackAdditionResponse invoke(FinalizeSoftwarePackAdditionRequest request) throws Exception {
            return super.invoke(request);
        }

        @Override
        protected File getSoftwarePackTempDirectory(String packId, String versionString) {
            return APIInstallPackJob.this.getTempInstallDirectory(packId, versionString);
        }

        @Override
        protected File getSoftwarePackTargetDirectory(String packId, String versionString) {
            return APIInstallPackJob.this.getInstallDirectory(packId, versionString);
        }
    }

    /**
     * Finds the embedded zip the same way getPackXml does, then unpacks every entry under
     * targetDir. Progress is 10 for the header, 10 for the properties and 80 for the payload.
     */
    private void extractSourcePackDetails(File source, File targetDir, IProgressMonitor monitor) throws IOException {
        SubMonitor subMonitor = SubMonitor.convert(monitor);
        subMonitor.beginTask("Extract installer file", 100);
        
        try{
            // open input file and scan its lines until we can determine the offset of the binary data
            BufferedReader reader = new BufferedReader(new FileReader(source));
            String propSkip = null;
            try {
                String s = null;
                // The installer is read as text from its start. The first line starting with
                // "propspad=" gives, once trimmed, a byte count; e.g. "propspad=4096" means the
                // properties block begins 4096 bytes in.
                while ((s = reader.readLine()) != null) {
                    if (s.startsWith("propspad=")) {
                        propSkip = s.substring("propspad=".length()).trim();
                        break;
                    }
                }
            } finally {
                reader.close();
            }
            if (propSkip == null) {
                throw new IOException("Could not find propspad in the source installer .run file");
            }
    
            subMonitor.worked(10);
    
            // scan properties for the actual binary offset
            InputStream propsIs = new FileInputStream(source);
            long length = -1;
            long offset = -1;
            try {
                // A non-numeric propspad value throws NumberFormatException, which is unchecked,
                // passes out of this method and reaches doRun's catch blocks.
                propsIs.skip(Integer.parseInt(propSkip));
                BufferedReader propsReader = new BufferedReader(new InputStreamReader(propsIs));
                String s = null;
                while ((s = propsReader.readLine()) != null) {
                    // The loop stops once both keys have non-negative values. Only offset is used
                    // after this; length is only checked for presence.
                    if (s.startsWith("pulse.artifact.bin.length=")) {
                        length = Long.parseLong(s.substring("pulse.artifact.bin.length=".length()));
                    }
                    if (s.startsWith("pulse.artifact.bin.offset=")) {
                        offset = Long.parseLong(s.substring("pulse.artifact.bin.offset=".length()));
                    }
                    if (length >= 0 && offset >= 0) {
                        break;
                    }
                }
            } finally {
                propsIs.close();
            }
    
            if (length == -1 || offset == -1) {
                throw new IOException("Could not find artifact.bin's length or offset in the source installer .run file");
            }
            
            subMonitor.worked(10);
    
            // read source file, extract binary data and unzip its content locally
            InputStream is = new FileInputStream(source);
            try {
                // A fresh stream is opened, so offset counts from the start of the file; e.g.
                // offset 20000 puts the zip at byte 20000.
                is.skip(offset);
                ZipInputStream zis = new ZipInputStream(new ProgressReportingInputStream(is, new SubProgressMonitor(subMonitor, 80)));
                ZipEntry entry;
                // A single 1 MiB buffer is shared by every entry's copy.
                byte[] buffer = new byte[1048576];
                // The trailing separator stops a sibling such as "x.incoming2" from passing as a
                // prefix match for "x.incoming".
                String targetPath = targetDir.getCanonicalPath() + File.separator;
                while ((entry = zis.getNextEntry()) != null) {
                    // Canonical paths resolve ".." segments, so an entry named "../other" resolves
                    // outside targetDir and fails the prefix check below.
                    File fEntry = new File(targetDir, entry.getName());
                    // reject entries that would be written outside the target directory
                    if (!fEntry.getCanonicalPath().startsWith(targetPath)) {
                        throw new IOException("Invalid entry in installer: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        fEntry.mkdirs();
                    } else {
                        // Parent directories are created here because an archive need not contain
                        // explicit directory entries.
                        fEntry.getParentFile().mkdirs();
                        unzipToFile(entry, zis, buffer, fEntry);
                    }
                }
            } finally {
                is.close();
            }
        }finally{
            // The caller's monitor is marked done whether extraction succeeds or throws.
            monitor.done();
        }
    }

    /**
     * Parses the header the same way as extractSourcePackDetails, then scans zip entries for one
     * named exactly "pack.xml", so "sub/pack.xml" does not match. It unmarshals that entry into a
     * SoftwarePackVersion. Any exception in this phase is rethrown as an IOException with one
     * common message.
     */
    private SoftwarePackVersion getPackXml(File source, SubProgressMonitor monitor) throws IOException {
        SoftwarePackVersion version = null;
        monitor.beginTask("Get pack.xml", 100);
        try{
            // open input file and scan its lines until we can determine the offset of the binary data
            BufferedReader reader = new BufferedReader(new FileReader(source));
            String propSkip = null;
            try {
                String s = null;
                while ((s = reader.readLine()) != null) {
                    if (s.startsWith("propspad=")) {
                        propSkip = s.substring("propspad=".length()).trim();
                        break;
                    }
                }
            } finally {
                reader.close();
            }
            if (propSkip == null) {
                throw new IOException("Could not find propspad in the source installer .run file");
            }
    
            monitor.worked(20);
    
            // scan properties for the actual binary offset
            InputStream propsIs = new FileInputStream(source);
            long length = -1;
            long offset = -1;
            try {
                propsIs.skip(Integer.parseInt(propSkip));
                BufferedReader propsReader = new BufferedReader(new InputStreamReader(propsIs));
                String s = null;
                while ((s = propsReader.readLine()) != null) {
                    if (s.startsWith("pulse.artifact.bin.length=")) {
                        length = Long.parseLong(s.substring("pulse.artifact.bin.length=".length()));
                    }
                    if (s.startsWith("pulse.artifact.bin.offset=")) {
                        offset = Long.parseLong(s.substring("pulse.artifact.bin.offset=".length()));
                    }
                    if (length >= 0 && offset >= 0) {
                        break;
                    }
                }
            } finally {
                propsIs.close();
            }
    
            if (length == -1 || offset == -1) {
                throw new IOException("Could not find artifact.bin's length or offset in the source installer .run file");
            }
            
            monitor.worked(20);
    
            // read source file and locate pack.xml inside the binary data
            InputStream is = new FileInputStream(source);
            ZipInputStream zis = null;
            try {
                is.skip(offset);
                zis = new ZipInputStream(new ProgressReportingInputStream(is, new SubProgressMonitor(monitor, 60)));
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (!entry.getName().equals("pack.xml")) {
                        continue;
                    }
                    break;
                }
                // entry is null only when the archive ran out without a match.
                if(entry == null){
                    throw new IOException("Could not find pack.xml on the specified installer");   
                }
                // ZipInputStream is positioned at the matched entry, so the unmarshaller reads
                // only pack.xml's bytes.
                version = DeliveryMarshaller.getInstance().unmarshalFromInputStream(SoftwarePackVersion.class, zis, false);
            }catch(Exception e){
                throw new IOException("Could not find pack.xml on the specified installer", e);
            }finally {
                is.close();
                if(zis != null){
                    zis.close();
                }
            }
        }finally{
            monitor.done();
        }
        
        return version;
    }

    /**
     * Copies the current entry's bytes from zis into fEntry, replacing any existing file, then
     * sets the file's modified time to the entry's time.
     */
    public static void unzipToFile(ZipEntry entry, ZipInputStream zis, byte[] buffer, File fEntry)
        throws FileNotFoundException, IOException {
        FileOutputStream fileInput = new FileOutputStream(fEntry);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileInput, 1048576); 

        int len;
        try {
            // On a ZipInputStream, read returns -1 at the end of the current entry, not at the end
            // of the archive.
            while ((len = zis.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, len);
            }
        } finally {
            // The nested finally closes the file stream even when flushing or closing the buffered
            // stream throws.
            try {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } finally {
                fileInput.close();
            }
        }
        fEntry.setLastModified(entry.getTime());
    }

    /**
     * Reports each byte read as one unit of work. Placed under ZipInputStream, it counts
     * compressed bytes; e.g. a 4096-byte read reports worked(4096). FilterInputStream.read(byte[])
     * calls the three-argument form, so it is counted too, while skip is not counted.
     */
    public static class ProgressReportingInputStream extends FilterInputStream {

        protected IProgressMonitor monitor;

        public ProgressReportingInputStream(InputStream in, IProgressMonitor monitor) {
            super(in);
            this.monitor = monitor;
        }

        @Override
        public int read() throws IOException {
            final int read = in.read();
            // End of stream (-1) reports nothing.
            if (read >= 0) {
                this.monitor.worked(1);
            }
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            final int read = in.read(b, off, len);
            // Reads returning 0 or -1 report no work.
            if (read > 0) {
                this.monitor.worked(read);
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            // Closes only the wrapped stream; the monitor is not marked done here.
            this.in.close();
        }
    }
}
