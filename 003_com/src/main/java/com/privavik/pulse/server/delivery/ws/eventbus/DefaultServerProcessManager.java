/*
 * Installs and starts external processes for the server. spawnProcess validates the request,
 * launches the executable through spawnProcessInternal, and wraps the result in a
 * RespawningProcess when monitoring and restart are requested. Each handle returned by
 * spawnProcessInternal is registered with a JVM shutdown hook, which tries to stop every tracked
 * process when the JVM exits. On Mac OS X, a launched program that has already exited after one
 * second is treated as having handed off to a nearby PID. That PID is found by matching the
 * executable path through Sigar. Install requests are validated the same way and then passed to
 * DeliveryInstallProcessHandler.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.server.delivery.api.InstallProcessRequest;
import com.privavik.pulse.server.delivery.api.ServerProcessManager;
import com.privavik.pulse.server.delivery.api.SpawnProcessRequest;
import com.privavik.pulse.server.delivery.api.SpawnedProcess;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.hyperic.sigar.ProcExe;
import org.hyperic.sigar.Sigar;

public class DefaultServerProcessManager implements ServerProcessManager {

    /**
     * Shutdown-hook thread that holds the hooks of spawned processes. registerProcess gives each
     * hook a reference back to this handler.
     */
    public static final class ProcessCleanupShutdownHandler extends Thread {
        private List<SpawnedProcessHook> processes = new ArrayList<SpawnedProcessHook>();

        public synchronized void run() {
            // Loops over a copy of the list, so a stopProcess that calls back into clearProcess on
            // this thread cannot change the list being iterated. A failure to stop one process
            // does not stop the loop from reaching the rest.
            for (SpawnedProcessHook item : new ArrayList<SpawnedProcessHook>(
                processes)) {
                try {
                    item.stopProcess();
                } catch (Exception e) {
                    // best effort.
                }
            }
        }

        public synchronized void registerProcess(SpawnedProcessHook process) {
            processes.add(process);
            process.setShutdownHook(this);
        }

        public synchronized void clearProcess(SpawnedProcessHook process) {
            processes.remove(process);
        }
    }

    /**
     * Each manager owns one handler, and the constructor registers it with the JVM runtime.
     * Creating several managers therefore installs several hooks.
     */
    private ProcessCleanupShutdownHandler shutdownHandlerHook = new ProcessCleanupShutdownHandler();

    public DefaultServerProcessManager() {
        Runtime.getRuntime().addShutdownHook(shutdownHandlerHook);
    }

    ProcessCleanupShutdownHandler getShutdownHandlerHook() {
        return shutdownHandlerHook;
    }

    public void installProcess(InstallProcessRequest request,
            IProgressMonitor monitor) throws CoreException {
        // An invalid request becomes a CoreException carrying the validation status itself, before
        // any handler is created.
        IStatus status = request.validate();
        if (!status.isOK()) {
            throw new CoreException(status);
        }

        DeliveryInstallProcessHandler deliveryInstallProcessHandler = new DeliveryInstallProcessHandler();
        deliveryInstallProcessHandler.installProcess(request, monitor);
    }

    public SpawnedProcess spawnProcess(SpawnProcessRequest request)
        throws CoreException {
        IStatus status = request.validate();
        if (!status.isOK()) {
            throw new CoreException(status);
        }

        SpawnedProcess proc = spawnProcessInternal(request);

        // The process is already started at this point; the respawning wrapper is given both the
        // request and that started process.
        if (request.isMonitorAndRestart()) {
            proc = new RespawningProcess(request, proc);
        }

        return proc;
    }

    @SuppressWarnings("restriction")
    SpawnedProcess spawnProcessInternal(SpawnProcessRequest request) throws CoreException {
        File executable;
        try {
            // The canonical path resolves symbolic links and relative parts. The Mac OS X check
            // later compares candidate executables against this same path.
            executable = request.getCommand().getCanonicalFile();
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR,
                Activator.PLUGIN_ID,
                "Unable to determine canonical path to executable", e));
        }

        File workingLocation = request.getWorkingDirectory();
        // Without an explicit working directory, the process runs in the folder that contains the
        // executable.
        if (workingLocation == null) {
            workingLocation = executable.getParentFile();
        }
        List<String> commandAndArgs = new ArrayList<String>();
        commandAndArgs.add(executable.getAbsolutePath());
        if (request.getArguments() != null)
            commandAndArgs.addAll(request.getArguments());
        ProcessBuilder pb = new ProcessBuilder(commandAndArgs);
        pb.directory(workingLocation);
        // Merges stderr into stdout so that a single stream carries all of the output.
        pb.redirectErrorStream(true);
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR,
                Activator.PLUGIN_ID, "Unable to invoke requested process", e));
        }

        // On Mac OS X some launched applications hand off to a new
        // process with a different PID. If the started process has
        // already exited, look at the next few PIDs for one running
        // the same executable and track that one instead.
        try {
            // This one-second wait runs on every platform, not only Mac OS X, so a spawn usually
            // takes at least a second. An interrupted sleep is ignored.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        if (Platform.OS_MACOSX.equals(Platform.getOS())) {
            boolean exited = false;
            try {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // so the next line is reached only after the process has exited.
                p.exitValue();
                exited = true;
            } catch (IllegalThreadStateException e) {
            }

            if (exited) {
                try {
                    // Reads the JDK process object's private pid field by reflection. Any failure
                    // in this block, such as a missing field, becomes a CoreException.
                    Field f = p.getClass().getDeclaredField("pid");
                    f.setAccessible(true);
                    int pidValue = ((Integer) f.get(p)).intValue();
                    Sigar sigarInstance = new Sigar();
                    try {
                        // Probes PIDs pid+1 through pid+5; for example, a launcher with PID 500
                        // leads to checks of 501 to 505. The first process whose executable
                        // canonically equals the requested one is tracked, and lookup errors for
                        // single PIDs are skipped.
                        for (int i = 1; i < 6; i++) {
                            try {
                                ProcExe procExe = sigarInstance
                                    .getProcExe(pidValue + i);
                                if (procExe != null) {
                                    if (new File(procExe.getName())
                                        .getCanonicalFile().equals(executable)) {
                                        // This handle tracks the found PID directly instead of a
                                        // Process object, and it is not given the request's output
                                        // target.
                                        MacOSXSpawnedProcess processMonitor = new MacOSXSpawnedProcess(
                                            request.getProcessName(),
                                            commandAndArgs, workingLocation,
                                            pidValue + i);
                                        processMonitor.start();
                                        shutdownHandlerHook
                                            .registerProcess(processMonitor);
                                        return processMonitor;
                                    }
                                }
                            } catch (Exception e) {
                                // not worried about these.
                            }
                        }
                    } finally {
                        // Sigar is closed whether or not a matching PID was found.
                        sigarInstance.close();
                    }
                } catch (Exception e) {
                    throw new CoreException(new Status(IStatus.ERROR,
                        Activator.PLUGIN_ID,
                        "Unable to detect if PID changed on Mac OS X", e));
                }
            }
        }

        // Reached on other platforms, when the Mac process is still running, or when no matching
        // PID was found; the original Process object is tracked in these cases.
        JavaSpawnedProcess processMonitor = new JavaSpawnedProcess(
            request.getProcessName(), commandAndArgs, workingLocation,
            request.getOutputTo(), p);
        processMonitor.start();
        shutdownHandlerHook.registerProcess(processMonitor);
        return processMonitor;
    }
}
