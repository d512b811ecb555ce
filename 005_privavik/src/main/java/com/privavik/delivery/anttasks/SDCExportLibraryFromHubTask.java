/*
 * Ant task that downloads a third-party library, limited to a chosen set of versions, from the
 * delivery service as a zip file in a work directory. execute requires a logged-in client and
 * validates tplId and workDir, then exportThirdPartyLibrary sends the request, fails if any
 * requested version was not found, and streams the response into "<tplId>.zip". Unlike the pack
 * tasks it makes a single synchronous call with no retry or event listening.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.ws.library.export.ExportThirdPartyLibraryRequest;
import com.privavik.pulse.common.delivery.ws.library.export.ExportThirdPartyLibraryResponse;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.osgi.framework.Version;

public class SDCExportLibraryFromHubTask extends Task {

    String tplId;
    File workDir;
    /**
     * Parsed from the comma-separated versions attribute; stays null when the attribute is never
     * set, and that null is passed to the request.
     */
    Set<Version> versions;

    @Override
    public void execute() throws BuildException {
        try {
            if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
                System.out.println();
                System.out.println("You must use the SDCLoginTask prior to using this task"); //$NON-NLS-1$
                System.out.println();
                throw new BuildException("Login is required"); //$NON-NLS-1$
            }

            validateArguments();
            exportThirdPartyLibrary();
        } catch (BuildException e) {
            e.printStackTrace();
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new BuildException("Low-level failure occurred removing library task", t);
        }

    }

    private void validateArguments() throws BuildException {
        if (tplId == null) {
            throw new BuildException("Third party ID not defined");
        }
        
        // workDir must be given and must already be a directory; no default is applied here.
        if (workDir == null) {
            throw new BuildException("Work directory not defined");
        }
        if (!workDir.isDirectory()) {
            FileNotFoundException x 
              = new FileNotFoundException(workDir.getPath() + " (workdir)");
            x.fillInStackTrace();
            throw new BuildException(x);
          }
    }

    public void exportThirdPartyLibrary() throws BuildException, DeliveryException, IOException {
        System.out.println("Exporting third pary library"); //$NON-NLS-1$

        ExportThirdPartyLibraryRequest request = new ExportThirdPartyLibraryRequest();
        request.setId(tplId);
        request.setVersions(getVersions());

        ExportThirdPartyLibraryResponse response = 
                DeliveryWebServiceClient.getInstance().invoke(request);

        if (response == null) {
            throw new BuildException("Export failed: invalid export response"); //$NON-NLS-1$
        }

        // Any version the server reports as missing aborts the export before anything is written;
        // asking for 1.0.0 and 9.9.9 when only 1.0.0 exists would list "9.9.9, " in the message.
        if (response.getMismatchedVersions() != null && !response.getMismatchedVersions().isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("The following requested versions were not found for library " + tplId + ": "); //$NON-NLS-1$
            for (Version mismatchedVersion : response.getMismatchedVersions()) {
                builder.append(mismatchedVersion + ", "); //$NON-NLS-1$
            }
            throw new BuildException(builder.toString());
        }

        // Only reached when every requested version was found.
        File exportedFile = getDownloadTPLFile(response, tplId);
        System.out.println("Export third party library successfully, file location: " + exportedFile.getPath());
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public File getWorkDir() {
        return workDir;
    }

    public void setWorkDir(File workDir) {
        this.workDir = workDir;
    }

    public Set<Version> getVersions() {
        return versions;
    }

    /**
     * Splits on commas and trims each token: "1.0, 2.1.3" yields {1.0.0, 2.1.3}. Empty tokens such
     * as in "1.0,,2.0" are skipped, duplicates collapse in the set, and a malformed token throws
     * IllegalArgumentException when Ant sets the attribute.
     */
    public void setVersions(String versionsParam) {
        versions = new HashSet<>();
        StringTokenizer stringTokenizer = new StringTokenizer(versionsParam, ","); //$NON-NLS-1$

        while (stringTokenizer.hasMoreTokens()) {
            versions.add(new Version(stringTokenizer.nextToken().trim()));
        }
    }

    /**
     * Writes the response stream to workDir/<id>.zip, replacing any existing file, and returns
     * that file; both streams are closed even on failure, and IOExceptions are rewrapped as
     * BuildException.
     */
    private File getDownloadTPLFile(final ExportThirdPartyLibraryResponse result, final String id) throws IOException {
        workDir.mkdirs();

        final String fileName = id + ".zip"; //$NON-NLS-1$
        final File downloadedFile = new File(workDir.getAbsolutePath(), fileName);
        try {
          final InputStream iStream = result.getStream();
          // A response without a stream is reported as an error before any output file is opened.
          if (iStream == null) {
            throw new BuildException("InputStream error");
          }
          try {
            final FileOutputStream oStream = new FileOutputStream(downloadedFile.getAbsolutePath());
            if (!downloadedFile.exists()) {
              downloadedFile.createNewFile();
            }
            try {
              StreamServices.copy(iStream, oStream);
              oStream.flush();
            } finally {
              oStream.close();
            }
          } finally {
            iStream.close();
          }
        } catch (IOException e) {
          throw new BuildException("input stream error.", e);
        }

        return downloadedFile;
    }

}
