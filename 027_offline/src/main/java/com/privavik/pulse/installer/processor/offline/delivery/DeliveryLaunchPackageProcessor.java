/*
 * Launches an installed delivery package and watches the spawned process briefly for an early
 * exit. The executable is resolved from the profile for the current OS. On Linux, the command is
 * prefixed with nohup when that binary is present.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2ProfileContext;
import com.privavik.pulse.installer.processor.offline.perform.LaunchProfileProcessor;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextConsumer({IDeliveryPackageP2ProfileContext.class})
public class DeliveryLaunchPackageProcessor extends LaunchProfileProcessor {

    private static final String NOHUP_PATH = "/usr/bin/nohup";

    @Override
    protected String getExecutableFilename(IProfile profile,SubMonitor monitor) {
        try {
            // Any failure while resolving the name becomes a RuntimeException that carries only
            // the profile ID.
            return DeliveryPackageProfileShortcuts.getExecutableFilename(profile,Platform.getOS(),true,monitor);
        } catch(Exception e) {
            throw new RuntimeException("Cant get executable file name for :" + profile.getProfileId());
        }
    }


    @Override
    protected void handleProcess(IProcessSpawn process) {
        long s = System.currentTimeMillis();
        // Polls every 200 ms for up to 5 seconds, about 25 checks. If the process is still running
        // when the window ends, the method returns normally.
        while(System.currentTimeMillis() - s < 5000) {
            try {
                // exitValue throws IllegalThreadStateException while the process runs. Once the
                // process has exited, code 0 on macOS returns. Any other code, or any exit on
                // another OS, throws ProcessLaunchFailedException with that code.
                int rv = process.exitValue();
                if(rv == 0 && Platform.OS_MACOSX.equals(Platform.getOS())) {
                    return;
                }

                throw new ProcessLaunchFailedException(rv);
            } catch(IllegalThreadStateException e) {
                // process is still running
            }


            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {

                // An interrupt stops the polling and the method returns without throwing.
                break;
            }
        }

    }

    @Override
    protected void addBaseCommand(List<String> args, File executable) {
        if(Platform.OS_LINUX.equals(Platform.getOS()) && new File(NOHUP_PATH).isFile()) {
            // on Linux launch through nohup when it is available
            args.add(NOHUP_PATH);
        }
        // Example on Linux with nohup present: args receives /usr/bin/nohup, then the executable's
        // absolute path.
        args.add(executable.getAbsolutePath());
    }


}
