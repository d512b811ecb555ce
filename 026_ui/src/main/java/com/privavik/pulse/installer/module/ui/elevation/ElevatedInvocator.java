/*
 * Runs a list of installer processors in a separate runtime and serves that runtime's requests
 * over a socket until it reports a result. The constructor opens a local server socket and starts
 * the delegate. In debug mode the delegate is a Job in this JVM. During development it is a plain
 * java command. Otherwise it is an elevated copy of the Windows launcher. The constructor then
 * waits for the delegate to connect back and wraps the connection in object streams. runElevated
 * must follow: it sends the processor request, then answers data, progress and log requests,
 * sharing the caller's data map, until a result or a failure arrives. Because the instance
 * registers as an undo runnable, the undo context later calls run or cleanup to send the matching
 * termination message and close the socket.
 */
package com.privavik.pulse.installer.module.ui.elevation;

import com.privavik.pulse.client.common.fileutil.ElevationCanceledException;
import com.privavik.pulse.client.common.fileutil.ProcessSpawn;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.delegate.DelegatedProcessorsInvocation;
import com.privavik.pulse.installer.delegate.DelegatedRequest;
import com.privavik.pulse.installer.delegate.DelegatedRuntime;
import com.privavik.pulse.installer.delegate.FailedInvocationResult;
import com.privavik.pulse.installer.delegate.GetDataRequest;
import com.privavik.pulse.installer.delegate.LogRecordRequest;
import com.privavik.pulse.installer.delegate.SequenceResultRequest;
import com.privavik.pulse.installer.delegate.SetDataRequest;
import com.privavik.pulse.installer.delegate.SuccessTermination;
import com.privavik.pulse.installer.delegate.UndoTermination;
import com.privavik.pulse.installer.delegate.UpdateProgressRequest;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.IInstallerConstants;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.progress.IProgressRenderer;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.common.util.ProcessMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

@SuppressWarnings("restriction")
public class ElevatedInvocator implements IInstallerConstants, IUndoRunnable {

	public static final String PROP_SETTINGS_DIR = "pulse.settings.directory";
	public static final String PROP_INSTALLER_DIR = "pulse.installer.directory";
	/**
	 * The flag also controls log relaying: createRequest sets relay to its negation, so a delegate
	 * inside this JVM does not echo records back to this process.
	 */
	protected static boolean DEBUG_IN_PROCESS = false; // true to exercise delegation layer outside of external process

	protected List<Processor> processors;
	protected IProgressMonitor monitor;
	protected IProgressRenderer elevatedProgressPage;
	protected ObjectOutputStream out;
	protected ObjectInputStream in;
	protected Socket connection;
	/**
	 * This is the caller's map, shared with the delegate: GET_DATA reads from it and SET_DATA
	 * writes into it while runElevated runs.
	 */
	protected Map<String, Object> data;
	private Dictionary<String, String> filter;
	private final String primaryBundle;

	public ElevatedInvocator(List<Processor> processors, IProgressMonitor monitor, IProgressRenderer elevatedProgressPage, Map<String, Object> data, Dictionary<String, String> filter, String primaryBundle, IUndoInstallContext undo) throws IOException,
				ElevationCanceledException {
		this.processors = processors;
		this.monitor = monitor;
		this.primaryBundle = primaryBundle;
		// Total work is 1000 units; each positive PROGRESS_UPDATE from the delegate adds its
		// worked count to this monitor.
		this.monitor.beginTask("", 1000);
		this.elevatedProgressPage = elevatedProgressPage;
		this.data = data;
		this.filter = filter;
		// The server socket lives only until one delegate connects. The finally closes it even if
		// spawning fails or accept times out, so no second connection can be accepted.
		ServerSocket serverSocket = new ServerSocket();
		try {
			// Port 0 lets the operating system pick a free port, which is then passed to the
			// delegate through its callback setting.
			serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 0x7f, 0, 0, 0x01 }), 0));
			// 5 * 60 * 1000 = 300000 ms; if no delegate connects within five minutes, accept
			// throws and the constructor fails.
			serverSocket.setSoTimeout(5 * 60 * 1000);
			if (DEBUG_IN_PROCESS) {
				spawnInProcessRuntime(serverSocket.getLocalPort());
			} else {
				spawnDelegatedRuntime(serverSocket.getLocalPort());
			}
			connection = serverSocket.accept();
		} finally {
			serverSocket.close();
		}
		// The output stream is created and flushed before the input stream because
		// ObjectInputStream's constructor blocks until it reads the peer's stream header. If both
		// sides opened input first, neither would ever receive a header.
		out = new ObjectOutputStream(new BufferedOutputStream(connection.getOutputStream(), 64 * 1024));
		out.flush();
		in = new ObjectInputStream(new BufferedInputStream(connection.getInputStream(), 64 * 1024));

		// Registration happens only after the connection exists, so a constructor that throws
		// leaves nothing in the undo context.
		undo.addUndoRunnable(this);
	}

	/**
	 * Blocks reading requests until the delegate sends a sequence result, which is returned, or a
	 * failed invocation, whose throwable is rethrown. GET_DATA is answered with the stored value
	 * itself; every other handled request is answered with the Integer 0 acknowledgement from
	 * sendOK.
	 */
	public SequenceResult runElevated() throws Throwable {
		out.writeObject(createRequest(processors));
		out.flush();

		while (true) {
			DelegatedRequest req = (DelegatedRequest) in.readObject();
			switch (req.getType()) {
			case GET_DATA:
				Object obj = data.get(((GetDataRequest) req).getDataKey());
				try {
					out.writeObject(obj);
					out.flush();
				} catch (Exception e) {
					// The exception is logged with the value's class and rethrown, ending the
					// request loop.
					InstallLog.io().log(Level.SEVERE, "Unable to serialize " + obj.getClass().getName(), e); // $NON-NLS-1$
					throw e;
				}
				break;
			case SET_DATA:
				SetDataRequest sdReq = (SetDataRequest) req;
				data.put(sdReq.getDataKey(), sdReq.getData());
				sendOK();
				break;
			case PROGRESS_UPDATE:
				// The acknowledgement goes out before the monitor update, so the delegate can
				// continue without waiting for local progress handling.
				sendOK();
				updateProgress((UpdateProgressRequest) req);
				break;
			case RESULT_FAILED_INVOCATION:
				// The delegate gets its acknowledgement before its throwable is rethrown here as
				// the result of runElevated.
				sendOK();
				throw ((FailedInvocationResult) req).getThrowable();
			case RESULT_SEQUENCE_RESULT:
				sendOK();
				return ((SequenceResultRequest) req).getResult();
			case LOG_RECORD_REQUEST:
				// The relayed record goes to the root logger, so it passes through this process's
				// configured handlers.
				Logger.getLogger("") //$NON-NLS-1$
						.log(((LogRecordRequest) req).getLogRecord());
				sendOK();
				break;
			}
		}
	}

	/**
	 * Zero or negative worked counts are ignored; for example worked = 0 changes nothing, while
	 * worked = 25 advances the monitor by 25 of its 1000 units.
	 */
	private void updateProgress(UpdateProgressRequest progress) {
		if (progress.getWorked() > 0) {
			monitor.worked(progress.getWorked());
		}
	}

	private void sendOK() throws Exception {
		out.writeObject(new Integer(0));
		out.flush();
	}

	/**
	 * Builds one reference per processor, in list order. Each reference merges redirects by id:
	 * module-level redirects first, then the processor's own, so a processor redirect replaces a
	 * module redirect with the same id. Example: module {a, b} plus processor {b2 with id b} gives
	 * [a, b2], ordered by id because of the TreeMap.
	 */
	private DelegatedProcessorsInvocation createRequest(List<Processor> processors) {
		List<DelegatedProcessorsInvocation.ProcessorReference> refs = new ArrayList<DelegatedProcessorsInvocation.ProcessorReference>();
		for (Processor p : processors) {
			DelegatedProcessorsInvocation.ProcessorReference ref = new DelegatedProcessorsInvocation.ProcessorReference();
			ref.setProcessorID(p.getProcessorID());
			Map<String, MOnRedirect> consolidatedRedirects = new TreeMap<String, MOnRedirect>();
			addRedirects(consolidatedRedirects, p.getModule().getOnRedirects());
			addRedirects(consolidatedRedirects, p.getOnRedirects());
			ref.setRedirects(consolidatedRedirects.values().toArray(new MOnRedirect[consolidatedRedirects.size()]));
			// Each reference gets an empty key-scope array rather than null.
			ref.setKeyScopes(new String[0]);
			refs.add(ref);
		}
		DelegatedProcessorsInvocation dpi = new DelegatedProcessorsInvocation();
		dpi.setProcessors(refs.toArray(new DelegatedProcessorsInvocation.ProcessorReference[refs.size()]));
		dpi.setFilter(filter);
		dpi.setRelayLogs(!DEBUG_IN_PROCESS);
		dpi.setPrimaryBundle(primaryBundle);
		return dpi;
	}

	/**
	 * A null set adds nothing; entries with an id already present overwrite it.
	 */
	private void addRedirects(Map<String, MOnRedirect> consolidatedRedirects, SortedSet<MOnRedirect> onRedirects) {
		if (onRedirects == null)
			return;
		for (MOnRedirect red : onRedirects) {
			consolidatedRedirects.put(red.getId(), red);
		}
	}

	private void spawnInProcessRuntime(final int serverPort) {
		// The Job runs asynchronously, so the constructor continues to accept while
		// DelegatedRuntime connects to the given port.
		Job job = new Job("process runtime") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				new DelegatedRuntime(serverPort).run();
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * Takes the java-command path when osgi.dev is set and no alternate launcher is configured;
	 * otherwise it requires a launcher ending in .exe. That path writes a sibling -elevated.ini
	 * and starts the sibling -elevated.exe with elevation.
	 */
	private void spawnDelegatedRuntime(final int serverPort) throws IOException, ElevationCanceledException {
		File exe = null;
		String altLauncherExe = System.getProperty("alternate.launcher.executable"); //$NON-NLS-1$ 
		if (System.getProperty("osgi.dev") != null && altLauncherExe == null) { //$NON-NLS-1$ 
			// probably running from Eclipse
			List<String> command = new ArrayList<String>();
			if (Platform.getOS().equals("win32")) //$NON-NLS-1$ 
				command.add(System.getProperty("java.home") + "\\bin\\javaw.exe"); //$NON-NLS-1$ 
			else
				command.add(System.getProperty("java.home") + "/bin/java"); //$NON-NLS-1$ 
			// On macosx the data model flag follows the OS architecture, and SWT requires the
			// first thread.
			if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
				if ("x86_64".equals(Platform.getOSArch())) { //$NON-NLS-1$
					command.add("-d64");
				} else {
					command.add("-d32");
				}
				command.add("-XstartOnFirstThread"); //$NON-NLS-1$
				command.add("-Dorg.eclipse.swt.internal.carbon.smallFonts"); //$NON-NLS-1$
			}
			command.add("-Xms40m"); //$NON-NLS-1$
			command.add("-Xmx256m");//$NON-NLS-1$
			command.add("-D" + PROP_SETTINGS_DIR + "=" + System.getProperty(PROP_SETTINGS_DIR)); //$NON-NLS-1$ //$NON-NLS-2$
			command.add("-D" + PROP_INSTALLER_DIR + "=" + System.getProperty(PROP_INSTALLER_DIR)); //$NON-NLS-1$ //$NON-NLS-2$
			// The callback carries the server socket's port so the child knows where to connect.
			command.add("-Dpulse.delegate.callback=" + serverPort); //$NON-NLS-1$

			String binPath = System.getProperty("pulse.artifact.bin.path"); //$NON-NLS-1$
			if (binPath != null) {
				File binFile = new File(binPath);
				// A relative artifact path is resolved against the OSGi configuration directory,
				// so the child, whose working directory may differ, gets an absolute path. The
				// offset defaults to "0", and the length is passed only when set.
				if (!binFile.isAbsolute()) {
					binFile = new File(getOSGiConfigurationLocation(), binFile.getPath()).getAbsoluteFile();
				}
				command.add("-Dpulse.artifact.bin.path=" + binFile.getAbsolutePath()); //$NON-NLS-1$
				String offset = System.getProperty("pulse.artifact.bin.offset", "0"); //$NON-NLS-1$ //$NON-NLS-2$
				command.add("-Dpulse.artifact.bin.offset=" + offset); //$NON-NLS-1$
				String length = System.getProperty("pulse.artifact.bin.length"); //$NON-NLS-1$
				if (length != null) {
					command.add("-Dpulse.artifact.bin.length=" + length); //$NON-NLS-1$ 
				}
			}
			command.add("-jar"); //$NON-NLS-1$
			command.add(System.getProperty("java.class.path")); //$NON-NLS-1$
			// eclipse.commands holds one argument per line; each non-blank line is trimmed and
			// appended after the -jar class path.
			BufferedReader rd = new BufferedReader(new StringReader(System.getProperty("eclipse.commands"))); //$NON-NLS-1$
			String line;
			while ((line = rd.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0)
					command.add(line);
			}
			InstallLog.sequence().log(Level.INFO, "Invoking external runtime: " + command); //$NON-NLS-1$
			ProcessMonitor.exec(exe, command.toArray(new String[command.size()]));
		} else {
			File launcherExe;
			if (altLauncherExe != null) {
				launcherExe = new File(altLauncherExe);
			} else {
				launcherExe = new File(System.getProperty("eclipse.launcher")); //$NON-NLS-1$ 
			}
			String launcherName = launcherExe.getName();
			if (!launcherName.endsWith(".exe")) //$NON-NLS-1$ 
				throw new IllegalStateException("Only available on Windows"); //$NON-NLS-1$ 
			// Strips the four-character ".exe"; for example "setup.exe" yields setup-elevated.exe,
			// setup.ini and setup-elevated.ini in the same directory.
			launcherName = launcherName.substring(0, launcherName.length() - 4);
			File elevatedLauncher = new File(launcherExe.getParentFile(), launcherName + "-elevated.exe"); //$NON-NLS-1$ 
			File launcherSettings = new File(launcherExe.getParentFile(), launcherName + ".ini"); //$NON-NLS-1$ 
			File elevatedSettings = new File(launcherExe.getParentFile(), launcherName + "-elevated.ini"); //$NON-NLS-1$ 
			// copy [launcher].ini to [launcher]-elevated.ini adding elevation options

			BufferedReader rd = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(launcherSettings)), "UTF-8")); //$NON-NLS-1$
			try {
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(elevatedSettings)), "UTF-8")); //$NON-NLS-1$
				try {
					// -vm and the current java.home are written before the copied lines so the
					// elevated launcher uses the same JVM as this process.
					pw.println("-vm"); //$NON-NLS-1$
					if (Platform.getOS().equals("win32")) //$NON-NLS-1$ 
						pw.println(System.getProperty("java.home") + "\\bin\\javaw.exe"); //$NON-NLS-1$ 
					else
						pw.println(System.getProperty("java.home") + "/bin/java"); //$NON-NLS-1$ 
					String line;
					boolean vmargsFound = false;
					while ((line = rd.readLine()) != null) {
						if ("-vmargs".equals(line)) { //$NON-NLS-1$
							vmargsFound = true;
						}
						pw.println(line);
					}
					// Lines after -vmargs are read as JVM arguments, so the marker is added when
					// the source ini lacks it; otherwise the -D lines below would not reach the
					// JVM.
					if (!vmargsFound) {
						pw.println("-vmargs"); //$NON-NLS-1$
					}
					pw.println("-Dpulse.delegate.callback=" + serverPort); //$NON-NLS-1$

					// pass through existing pulse properties defined by the launcher that need to be retained
					String binPath = System.getProperty("pulse.artifact.bin.path"); //$NON-NLS-1$
					if (binPath != null) {
						File binFile = new File(binPath);
						if (!binFile.isAbsolute()) {
							binFile = new File(getOSGiConfigurationLocation(), binFile.getPath()).getAbsoluteFile();
						}
						pw.println("-Dpulse.artifact.bin.path=" + binFile.getAbsolutePath()); //$NON-NLS-1$				
						String offset = System.getProperty("pulse.artifact.bin.offset", "0"); //$NON-NLS-1$ //$NON-NLS-2$
						pw.println("-Dpulse.artifact.bin.offset=" + offset); //$NON-NLS-1$
						String length = System.getProperty("pulse.artifact.bin.length"); //$NON-NLS-1$
						if (length != null) {
							pw.println("-Dpulse.artifact.bin.length=" + length); //$NON-NLS-1$ 
						}
					}
				} finally {
					pw.close();
				}
			} finally {
				rd.close();
			}
			// The launcher's directory is passed to execElevated as its first argument, with no
			// extra arguments because the settings travel in the ini file.
			exe = elevatedLauncher.getParentFile();
			InstallLog.sequence().log(Level.INFO, "Invoking elevated runtime: " + elevatedLauncher.getAbsolutePath()); //$NON-NLS-1$
			ProcessSpawn.execElevated(exe, -1L, elevatedLauncher.getAbsolutePath(), new String[0]);
		}
	}

	/**
	 * Only a file: configuration URL can become a directory here; any other protocol throws
	 * IllegalStateException.
	 */
	private File getOSGiConfigurationLocation() {
		URL url = Platform.getConfigurationLocation().getURL();
		if (!"file".equals(url.getProtocol())) {
			throw new IllegalStateException("Only file-based configuration locations are supported");
		}
		return new File(url.getFile());
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		// signal end to delegate
		try {
			out.writeObject(new UndoTermination());
			out.flush();
		} catch (Exception e) {
			InstallLog.io().log(Level.WARNING, "Unable to cleanup undo context", e); //$NON-NLS-1$
		}
		// close connection
		try {
			connection.close();
		} catch (Exception e) {
			InstallLog.io().log(Level.WARNING, "Unable to cleanup undo context", e); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	@Override
	public void cleanup(IProgressMonitor monitor) {
		// signal end to delegate
		try {
			out.writeObject(new SuccessTermination());
			out.flush();
		} catch (Exception e) {
			InstallLog.io().log(Level.WARNING, "Unable to cleanup undo context", e); //$NON-NLS-1$
		}
		// close connection
		try {
			connection.close();
		} catch (Exception e) {
			InstallLog.io().log(Level.WARNING, "Unable to cleanup undo context", e); //$NON-NLS-1$
		}
	}

	@Override
	public int getWorkEstimate() {
		return 50;
	}

}
