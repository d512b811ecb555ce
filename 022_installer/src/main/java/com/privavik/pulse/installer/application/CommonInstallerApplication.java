/*
 * Runs the installer as an Eclipse application. start reads launcher arguments, system properties
 * and the environment, and copies settings from them into system properties. It then builds a
 * sequence machine and a context provider, picks a UI container through the container extension
 * point, and runs the machine's sequences in that container. When the first two arguments are a
 * file path and a byte offset, a length-prefixed properties block is read from that file at that
 * offset to locate embedded payloads; a failed read swaps in the incomplete-download sequence.
 * Unattended mode is decided by prepareContainer and canRunUnattended, and the static restart flag
 * picks the exit code.
 */
package com.privavik.pulse.installer.application;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.common.internal.Activator;
import com.privavik.pulse.installer.common.rcptt.IRCPTTWorkbench;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.delegate.DelegatedRuntime;
import com.privavik.pulse.installer.exception.NoSuchContainerException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.machine.internal.SequenceMachineImpl;
import com.privavik.pulse.installer.machine.internal.UninstallOverrideSequenceHelper;
import com.privavik.pulse.installer.model.MContentControl;
import com.privavik.pulse.installer.model.MContentControlType;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse2.client.common.OnlineStatusService;
import com.privavik.pulse2.client.common.PulseBuild;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Passes itself to scopedContext as the root scope, through which prepareContainer reads the
 * installer instance context.
 */
@ContextConsumer(IInstallerInstanceContext.class)
public class CommonInstallerApplication implements IApplication,
        IContextScope {

    private static final String CONTAINER_UNATTENDED_ARGUMENT = "unattended.container";
    /**
     * System property key that receives the value following --userprefix.
     */
    private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";
    /**
     * Looked up first as a system property and then as an environment variable, and only when no
     * --unattended argument supplied the response file.
     */
    private static final String UNATTENDED_FILE_KEY = "ONEINSTALL_UNATTENDED_FILE";
    /**
     * Static, so setRestartOnCompletion can be called from anywhere during the run; start reads it
     * only after the sequences return, turning true into EXIT_RESTART.
     */
    private static boolean restartOnCompletion = false;

    public Object start(IApplicationContext context) throws Exception {
        System.setProperty("org.eclipse.swt.internal.carbon.smallFonts", "true");

        // When oneinstall.appname is set, Display.setAppName is called reflectively through the
        // SWT bundle's class loader; nothing happens when that bundle is absent.
        String appName = System.getProperty("oneinstall.appname");
        if (appName != null) {
            Bundle swtBundle = Platform.getBundle("org.eclipse.swt");
            if (swtBundle != null) {
                Class<?> cls = swtBundle.loadClass("org.eclipse.swt.widgets.Display");
                Method invoke = cls.getMethod("setAppName", String.class);
                invoke.invoke(null, appName);
            }
        }

        InstallLog
                .install()
                .log(Level.INFO,
                        "OneInstall version "
                                + PulseBuild
                                        .getVersion("com.privavik.pulse.installer.common"));

        String[] args = (String[]) context.getArguments().get(
                "application.args");

        // A pulse.delegate.callback value turns this process into a delegated runtime: the integer
        // is handed to DelegatedRuntime and start returns 0 without building any installer
        // context, container or sequence machine.
        String callback = System.getProperty("pulse.delegate.callback");
        if (callback != null) {
            new DelegatedRuntime(Integer.parseInt(callback)).run();
            return new Integer(0);
        }

        try {
            // Set when the embedded properties block cannot be read; later it replaces the primary
            // sequence with an incomplete-download sequence.
            boolean incompleteDownload = false;

            if (args != null && args.length >= 2) {
                // trailing offset argument
                if (!args[0].startsWith("-") && !args[1].startsWith("-")) {
                    String filePath = args[0];
                    long encodedOffset = Long.parseLong(args[1]);
                    InputStream in = new FileInputStream(filePath);
                    byte[] encodedProperties = null;
                    try {
                        // skip returning fewer bytes than the offset means the file is shorter
                        // than the launcher expects, which is treated as a truncated download
                        // rather than an error.
                        if (encodedOffset != in.skip(encodedOffset)) {
                            incompleteDownload = true;
                            InstallLog
                                    .install()
                                    .log(Level.INFO,
                                            "Incomplete download detected; file is not the right size");
                        } else {
                            DataInputStream data = new DataInputStream(in);
                            // The block is a 4-byte big-endian length followed by that many bytes
                            // of properties text; lengths outside 1..16384 are rejected before the
                            // buffer is allocated.
                            int len = data.readInt();
                            if (len <= 0 || len > 16 * 1024) {
                                throw new IOException(
                                        "Properties length is invalid; expected a value between 1 and "
                                                + (16 * 1024)
                                                + " but was " + len);
                            }
                            encodedProperties = new byte[len];
                            data.readFully(encodedProperties);
                        }
                    } catch (Throwable t) {
                        InstallLog
                                .install()
                                .log(Level.INFO,
                                        "Incomplete download detected; unable to parse properties",
                                        t);
                        incompleteDownload = true;
                    } finally {
                        in.close();
                    }
                    // encodedProperties is non-null here, because every path that leaves it null
                    // also sets incompleteDownload.
                    if (!incompleteDownload) {
                        Properties properties = new Properties();
                        properties.load(new ByteArrayInputStream(
                                encodedProperties));
                        // The artifact and bundled JRE sections are each optional and keyed by
                        // their offset entry. When a section is present, the installer file's
                        // absolute path and that section's offset and length entries become system
                        // properties.
                        if (properties.containsKey("pulse.artifact.bin.offset")) {
                            System.setProperty("pulse.artifact.bin.path",
                                    new File(filePath).getAbsolutePath());
                            mapToSystemProperties(properties,
                                    "pulse.artifact.bin.offset");
                            mapToSystemProperties(properties,
                                    "pulse.artifact.bin.length");
                        }
                        if (properties.containsKey("pulse.bundled.jre.offset")) {
                            System.setProperty("pulse.bundled.bin.path",
                                    new File(filePath).getAbsolutePath());
                            mapToSystemProperties(properties,
                                    "pulse.bundled.jre.offset");
                            mapToSystemProperties(properties,
                                    "pulse.bundled.jre.length");
                            mapToSystemProperties(properties,
                                    "pulse.bundled.jre.extracted.size");
                        }
                        // A readable block with no entries is also treated as an incomplete
                        // download.
                        if (properties.isEmpty()) {
                            InstallLog
                                    .install()
                                    .log(Level.INFO,
                                            "Incomplete download detected; unable to parse properties as no properties read");
                            incompleteDownload = true;
                        }
                    }
                }

                // check user prefix argument
                String userPrefix = null;
                // The loop stops at args.length - 1, so the value index is always in range; the
                // first --userprefix wins.
                for (int i = 0; i < args.length - 1; i++) {
                    if ("--userprefix".equals(args[i])) {
                        userPrefix = args[i + 1];
                        break;
                    }
                }
                if (userPrefix != null) {
                    System.setProperty(USER_PREFIX, userPrefix);
                }

                // check alternate swt argument
                String alternateSWT = null;
                // There is no break here, so the last --alternateswt wins.
                for (int i = 0; i < args.length - 1; i++) {
                    if ("--alternateswt".equals(args[i])) {
                        alternateSWT = args[i + 1];
                    }
                }
                if (alternateSWT != null) {
                    // need to replace the SWT implementation
                    Bundle bundle = Platform
                            .getBundle("org.eclipse.swt.win32.win32.x86");
                    if (bundle != null) {
                        File swtBundleFile = FileLocator
                                .getBundleFile(bundle);
                        PlatformServices.getInstance().copyFile(
                                new File(alternateSWT), swtBundleFile,
                                new NullProgressMonitor());
                        InstallLog
                                .install()
                                .log(Level.INFO,
                                        "Replaced SWT being used; copied from {0} to {1}",
                                        new Object[] { alternateSWT, swtBundleFile });
                    } else {
                        InstallLog
                                .install()
                                .log(Level.INFO,
                                        "Could not find SWT for replacement for Windows 32-bit");
                    }
                }
            }

            // --osxbundlelocation with no following value is ignored.
            for (int i = 0; i < args.length; i++) {
                if ("--osxbundlelocation".equals(args[i])) {
                    if (i + 1 < args.length) {
                        System.setProperty("pulse.osx.bundle.location",
                                args[i + 1]);
                    }
                }
            }

            OnlineStatusService.setWasRecentlyOnline(false);

            String unattendedFile = null;

            // look for unattended file first in the args
            for (int i = 0; i < args.length; i++) {
                if ("--unattended".equals(args[i])) {
                    if (i + 1 < args.length) {
                        // seems to be a valid option, take it
                        unattendedFile = args[i + 1];
                    }
                }
            }

            // if not found look in system properties
            if (unattendedFile == null)
                unattendedFile = System.getProperty(UNATTENDED_FILE_KEY);
            // if not found look in env
            if (unattendedFile == null)
                unattendedFile = System.getenv(UNATTENDED_FILE_KEY);

            // The sequence machine and the context provider built on it are shared by the
            // container and by whichever launcher runs the sequences below.
            ISequenceMachine sequenceMachine = new SequenceMachineImpl();
            IBaseContextProvider container = InstallerContextProvider
                    .createContext(sequenceMachine);

            // The container is chosen under the root scope and must be set on the provider before
            // its own scope can supply the instance context read next.
            IScopedContextProvider rootScoped = container.scopedContext(this);
            IContainer uiContainer = prepareContainer(rootScoped, unattendedFile);
            container.setContainer(uiContainer);

            IInstallerInstanceContext instanceContext = container
                    .scopedContext(uiContainer).getContext(
                            IInstallerInstanceContext.class);
            MInstallerInstance installerInstance = instanceContext
                    .getInstallerInstance();
            
            MContentControl contentControl = installerInstance.getRuntimeSettings().getContentControl();
            // Takes the expiry path when no content control exists, or when it is not REGISTERED
            // and the current time is past its expiration in milliseconds; a REGISTERED control
            // never expires here. Even then, an uninstall override of the primary sequence lets
            // the run continue. Otherwise the container shows the expiry notice and System.exit(0)
            // ends the JVM without running the finally block.
            if(contentControl == null || (contentControl.getContentControlType() != MContentControlType.REGISTERED && System.currentTimeMillis() > contentControl.getExpiration())) {
	            // check if the trial has expired
        		String uninstallSequence = UninstallOverrideSequenceHelper.getOverridedPrimarySequence();
        		if(!UninstallOverrideSequenceHelper.isOverrideUninstall(uninstallSequence, installerInstance)) {
		            uiContainer.notifyExpiredInstaller();
		            System.exit(0);
        		}
            }
            
            // The replacement sequence comes from the unattended settings in unattended mode and
            // from the installer instance otherwise.
            if (incompleteDownload) {
                if (uiContainer.isUnattended()) {
                    installerInstance
                            .setPrimarySequence(installerInstance
                                    .getUnattended()
                                    .getIncompleteDownloadSequence());
                } else {
                    installerInstance
                            .setPrimarySequence(installerInstance
                                    .getIncompleteDownloadSequence());
                }
            }

            // When its bundle and a contribution are present, the RCPTT workbench takes over
            // launching, but only in interactive mode; unattended runs always go straight to the
            // sequence machine.
            if (!uiContainer.isUnattended()) {
                IRCPTTWorkbench ircpttWorkbench = getRCPTTWorkbench();
                if (ircpttWorkbench != null) {
                    ircpttWorkbench.launchWorkbench(sequenceMachine,
                            container, uiContainer);

                } else
                    sequenceMachine.run(container, uiContainer);
            } else {
                sequenceMachine.run(container, uiContainer);
            }
        } catch (Exception e) {
            // Logged as fatal and rethrown, so the application framework still sees the failure.
            InstallLog.sequence()
                    .log(Level.SEVERE, "Fatal error running the installer", e);
            throw e;
        } finally {
            // Runs on success and failure alike, removing the temporary macOS VM directory if one
            // was recorded.
            deleteTempJVM();
        }
        return restartOnCompletion ? new Integer(
                IApplication.EXIT_RESTART.intValue()) : new Integer(0);
    }

    /**
     * Copies a key only when it is present, so an absent entry leaves any existing system property
     * untouched.
     */
    private void mapToSystemProperties(Properties properties, String key) {
        if (properties.containsKey(key)) {
            System.setProperty(key, properties.getProperty(key));
        }
    }

    /**
     * Deletes only the MacOS subdirectory of the folder named by pulse.osx.vm.tempdir. Nothing is
     * deleted when the property is unset or that subdirectory is missing.
     */
    private void deleteTempJVM() {
        String tempLoc = System.getProperty("pulse.osx.vm.tempdir");
        if (tempLoc == null)
            return;
        File temp = new File(tempLoc);
        File vmLoc = new File(temp, "MacOS");
        if (vmLoc.isDirectory())
            PlatformServices.getInstance().deleteAll(vmLoc,
                    new NullProgressMonitor());
    }

    public void stop() {
        // nothing for now
    }

    /**
     * Chooses the container id. Normally it is the installer instance's own container. In
     * unattended mode it is the response file's unattended.container if set, or else the container
     * from the unattended settings. The chosen container is then flagged unattended together with
     * the response file's absolute path.
     */
    private IContainer prepareContainer(IScopedContextProvider rootContext,
            String unattendedFile) throws Exception {
        IInstallerInstanceContext instanceContext = rootContext
                .getContext(IInstallerInstanceContext.class);
        MInstallerInstance installerInstance = instanceContext
                .getInstallerInstance();
        boolean unattended = canRunUnattended(installerInstance, unattendedFile);

        // read container name from the installer
        String containerName = installerInstance.getContainer();

        if (unattended) {
            // unattended overrides container name
            Properties unattendedProperties = loadUnattededProperties(unattendedFile);
            String container = unattendedProperties.getProperty("unattended.container");
            if (container != null) {
                // The pulse.remote.invocation container first starts a loopback listener for
                // progress from a remote process. Its port is published as a system property
                // before the listening job is scheduled.
                if ("pulse.remote.invocation".equals(container)) {
                    RemoteInstallerProgress remoteProgress = new RemoteInstallerProgress();
                    System.setProperty("oneinstall.remote.invocation.port",
                            String.valueOf(remoteProgress.getPort()));
                    remoteProgress.schedule();
                }
                containerName = container;
            } else {
                containerName = installerInstance.getUnattended()
                        .getContainer();
            }
        }

        IContainer result = getContainer(containerName);
        if (unattended) {
            result.setUnattended(unattended, new File(unattendedFile)
                    .getAbsoluteFile());
        }

        return result;
    }

    /**
     * Returns an empty Properties when the name is null, the file is missing or loading fails;
     * load errors are logged, not thrown.
     */
    protected Properties loadUnattededProperties(String unattendedFile) {
        Properties properties = new Properties();
        if (unattendedFile != null) {
            File file = new File(unattendedFile);
            if (file.exists()) {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        properties.load(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    InstallLog.io().log(Level.SEVERE,
                            "Can not load unatteded properties", e);
                }
            }
        }
        return properties;
    }

    /**
     * Returns a new instance of the class of the first container extension whose id equals the
     * name; when no extension matches, NoSuchContainerException is thrown.
     */
    private IContainer getContainer(String name)
            throws NoSuchContainerException, CoreException {
        IExtensionRegistry extReg = Platform.getExtensionRegistry();
        IConfigurationElement[] elements = extReg
                .getConfigurationElementsFor("com.privavik.pulse.installer.common.container");
        for (IConfigurationElement element : elements) {
            if (element.getAttribute("id").equals(name)) {
                return (IContainer) element
                        .createExecutableExtension("class");
            }
        }

        throw new NoSuchContainerException(name);
    }

    /**
     * Unattended mode needs all three of these: a non-empty response file name, that file
     * existing, and unattended settings with a container on the installer instance. Each failure
     * after the first is logged, and the run falls back to interactive mode.
     */
    private boolean canRunUnattended(MInstallerInstance installerInstance,
            String unattendedFile) {
        if (unattendedFile == null || unattendedFile.length() == 0) {
            // no response file given
            return false;
        }

        // so we have a response file, but does it exist and is it enabled?
        File unattendedFileF = new File(unattendedFile);
        if (!unattendedFileF.exists()) {
            InstallLog
                    .sequence()
                    .log(Level.SEVERE,
                            "Unattended response file [{0}] could not be found; running in interactive mode",
                            unattendedFile);
            return false;
        }

        if (installerInstance.getUnattended() == null
                || installerInstance.getUnattended().getContainer() == null) {
            InstallLog
                    .sequence()
                    .log(Level.SEVERE,
                            "Unattended response file [{0}] will not be used as this installer has not been enabled for unattended invocation; running in interactive mode",
                            unattendedFile);
            return false;
        }

        // yes, this installer has been tagged for unattended usage
        return true;
    }

    /**
     * Sets the static flag that start reads when it returns.
     */
    public static void setRestartOnCompletion(boolean restart) {
        restartOnCompletion = restart;
    }

    /**
     * Returns null when the RCPTT bundle is not installed. Otherwise the bundle is started
     * transiently, with a start failure only printed, and each rcpttworkbench contribution is
     * tried in turn. The first whose class loads from its contributing bundle and instantiates is
     * returned; failures are logged to the bundle log and the next contribution is tried.
     */
    public IRCPTTWorkbench getRCPTTWorkbench() {
        Bundle bundle = Platform
                .getBundle("com.privavik.pulse.tools.delivery.admin.rcptt");
        if (bundle == null)
            return null;

        try {
            bundle.start(Bundle.START_TRANSIENT);
        } catch (BundleException e) {
            e.printStackTrace();
        }

        IExtensionRegistry extReg = Platform.getExtensionRegistry();
        IConfigurationElement[] configurationElements = extReg.getExtensionPoint(
                "com.privavik.pulse.installer.common.rcpttworkbench")
                .getConfigurationElements();
        for (IConfigurationElement element : configurationElements) {
            IContributor contributor = element.getContributor();

            String className = element.getAttribute("class");

            try {
                Bundle contributorBundle = Platform.getBundle(contributor
                        .getName());
                Class<?> cls = contributorBundle.loadClass(className);
                return (IRCPTTWorkbench) cls.newInstance();
            } catch (Exception ex) {
                Activator.getDefault().getLog()
                        .log(new Status(IStatus.ERROR,
                                "com.privavik.pulse.installer.common",
                                "Can not instantiate a rcpttworkbench", ex));
            }
        }
        return null;
    }

}
