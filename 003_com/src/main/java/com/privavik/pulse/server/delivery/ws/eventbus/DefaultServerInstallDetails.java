/*
 * Locates server installation paths. The data-files directory comes from ModelTransaction, the
 * install directory is derived from the control file named by a system property, and
 * Windows-service status combines operating-system detection with a second system property.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.server.delivery.api.ServerInstallDetails;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public class DefaultServerInstallDetails implements ServerInstallDetails {

    public DefaultServerInstallDetails() {
    }

    public File getDataFilesDirectory() {
        return ModelTransaction.getDataDirectory();
    }

    public File getServerInstallDirectory() {
        // For example, pulse.control.file set to a/b/pulse.ctl gives a/b/server. A missing
        // property, or a control path with no parent directory, fails at once with
        // IllegalStateException.
        String controlFile = System.getProperty("pulse.control.file");
        if (controlFile == null) {
            throw new IllegalStateException(
                "Unable to determine base installation directory for server; misconfiguration? (not set)");
        }
        File controlLocation = new File(controlFile);
        if (controlLocation.getParentFile() == null) {
            throw new IllegalStateException(
                "Unable to determine base installation directory for server; misconfiguration? (no parent)");
        }
        return new File(controlLocation.getParentFile(), "server");
    }

    public boolean isInstalledAsWindowsService() {
        // Both conditions must hold: the OS is win32 and the property is exactly the string true.
        // Any other value, or no value, gives false.
        return Platform.OS_WIN32.equals(Platform.getOS())
               && "true".equals(System.getProperty("server.installation.asService"));
    }
}
