package com.privavik.pulse.server.delivery.ws.pack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.common.delivery.ws.pack.ValidateSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.pack.ValidateSoftwarePackAdditionResponse;
import com.privavik.pulse.server.delivery.ws.SoftwarePackInstallWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Web service that tells whether a software pack version can be added: it is not installed yet,
 * this server's version is one the pack accepts, the packs it requires are installed at versions
 * in their ranges, and the incoming directory's disk has the space the pack needs. Missing packs
 * are listed in the response; the other refusals carry an error status.
 */
public class ValidateSoftwarePackAdditionService
        extends
        SoftwarePackInstallWebService<ValidateSoftwarePackAdditionRequest, ValidateSoftwarePackAdditionResponse> {

    private static final long serialVersionUID = -3411907326115240711L;

    public ValidateSoftwarePackAdditionService() {
        super(ValidateSoftwarePackAdditionRequest.class);
    }

    @Override
    protected ValidateSoftwarePackAdditionResponse invoke(ValidateSoftwarePackAdditionRequest request)
            throws Exception {
        ValidateSoftwarePackAdditionResponse response = new ValidateSoftwarePackAdditionResponse();
        response.setStatus(Status.OK_STATUS);
        File targetDirectory = getSoftwarePackTargetDirectory(request.getPackID(), request.getPackVersion());
        if (checkAlreadyExists(targetDirectory, response)) {
            response.setSuccess(false);
            return response;
        }

        SoftwarePackVersionRequirements requirements = request.getRequirements();
        Version serverVersion = Activator.getServerVersion();
        if (requirements != null && requirements.getServerVersion() != null
                && !requirements.getServerVersion().isIncluded(serverVersion)) {
            response.setSuccess(false);
            response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 5, "Software Pack ["
                    + request.getPackID() + "] requires a server of version " + requirements.getServerVersion()
                    + "; this server is " + serverVersion, null));
            return response;
        }

        SortedSet<SoftwarePackDependency> missing = getMissingPacks(requirements);
        if (!missing.isEmpty()) {
            response.setSuccess(false);
            response.setErrorMissingRequirements(missing);
            return response;
        }

        File incoming = getSoftwarePackTempDirectory(request.getPackID(), request.getPackVersion());
        while (!incoming.exists()) {
            incoming = incoming.getParentFile();
        }
        if (incoming.getUsableSpace() < request.getRequiredDiskspace()) {
            response.setSuccess(false);
            response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 6, "Software Pack ["
                    + request.getPackID() + "] needs " + request.getRequiredDiskspace() + " bytes; only "
                    + incoming.getUsableSpace() + " are free", null));
        }
        return response;
    }

    /**
     * True when the pack version is already installed, which refuses the addition. An overwriting
     * install decides otherwise and may set the response's status.
     */
    protected boolean checkAlreadyExists(File packDirectory, ValidateSoftwarePackAdditionResponse response) {
        return packDirectory.exists();
    }

    /**
     * Plain text, as the pack installers read it: "OK", or "ERROR|<code>", a newline, the message
     * and a newline, then one line per missing pack (its id and range).
     */
    @Override
    public void marshalUTF8(Object object, Writer writer) {
        ValidateSoftwarePackAdditionResponse response = (ValidateSoftwarePackAdditionResponse) object;
        PrintWriter pw = new PrintWriter(writer);
        if (response.isSuccess()) {
            pw.print("OK");
        } else {
            IStatus status = response.getStatus();
            boolean error = status != null && status.matches(IStatus.ERROR);
            pw.print("ERROR|");
            pw.println(error ? status.getCode() : 0);
            pw.println(error ? status.getMessage() : "Software Pack cannot be added");
            if (response.getErrorMissingRequirements() != null) {
                for (SoftwarePackDependency dependency : response.getErrorMissingRequirements()) {
                    pw.println(dependency.getId() + " " + (dependency.getRange() == null ? "" : dependency.getRange()));
                }
            }
        }
        pw.flush();
    }

    /**
     * The required packs of which no version in the required range is installed.
     */
    private SortedSet<SoftwarePackDependency> getMissingPacks(SoftwarePackVersionRequirements requirements)
            throws Exception {
        SortedSet<SoftwarePackDependency> missing = new TreeSet<SoftwarePackDependency>();
        if (requirements == null || requirements.getPacks() == null) {
            return missing;
        }
        ModelTransaction transaction = ModelService.getInstance().beginTransaction();
        try {
            for (SoftwarePackDependency dependency : requirements.getPacks()) {
                SoftwarePack pack = transaction.getComposite(SoftwarePack.class, dependency.getId());
                boolean found = false;
                if (pack != null) {
                    for (SoftwarePackVersion version : pack.getVersions()) {
                        if (dependency.getRange() == null || dependency.getRange().isIncluded(version.getVersion())) {
                            found = true;
                        }
                    }
                }
                if (!found) {
                    missing.add(dependency);
                }
            }
        } finally {
            transaction.unlock();
        }
        return missing;
    }
}
