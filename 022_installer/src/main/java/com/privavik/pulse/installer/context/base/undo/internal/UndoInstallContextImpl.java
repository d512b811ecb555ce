/*
 * Records undo actions for an installation as a stack of entries kept in the shared context data,
 * and replays them in reverse to roll back. Each entry holds a file-undo runnable (files to
 * delete, or to restore from temporary backups) plus other undo runnables, such as artifact,
 * profile and directory removal. checkpoint() seals the current entry and pushes a fresh one, so
 * undoTo rolls back only what was registered after that checkpoint, while undo rolls back
 * everything. Failing undo steps are gathered into one MultiStatus. A single PulseTidy thread,
 * registered as a shutdown hook, spawns an external tidy program for directories listed with it.
 */
package com.privavik.pulse.installer.context.base.undo.internal;

import com.privavik.pulse.client.common.fileutil.DiskServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Bundle;

@SuppressWarnings({ "restriction", "unchecked" })
public class UndoInstallContextImpl extends TypedContext implements IUndoInstallContext {

	// Key under which the undo stack is stored in the context data, so every context sharing that
	// data object sees the same stack.
	private static final String UNDO_STACK = "undo-stacks";
	public static final String PULSE_INSTALL_PROFILE_PROPERTY = "pulse.install.profile";
	public static final String CLEANUP_EXE_FILENAME = "pulse-tidy.exe";
	private static final String UNINSTALL_JAR = "resources/pulse-tidy.jar";
	private static final String UNINSTALL_EXE = "resources/pulse-tidy.exe";
	

	// One instance for the whole JVM; it adds itself as a shutdown hook at most once.
	private static final PulseTidy pulseTidy = new PulseTidy();

	@Override
	public void init(IScopedContextProvider scopedProvider, IInstallerContextData data)
			throws TypedContextInitException {
		super.init(scopedProvider, data);
	}

	public IStatus validate() {
		return null;
	}

	// Tags the current top entry with a new token, then pushes an empty entry so later
	// registrations land above it. Example: with stack [A], checkpoint() sets A.checkpoint to c
	// and pushes B; a later undoTo(c) pops and undoes only B, leaving A.
	public UndoCheckpoint checkpoint() {
		UndoCheckpoint oldCheckpoint = new UndoCheckpoint();
		UndoStackEntry currentEntry = getCurrentUndoStackEntry();
		currentEntry.checkpoint = oldCheckpoint;
		
		currentEntry = new UndoStackEntry();
		getUndoStack().push(currentEntry);
		return oldCheckpoint;
	}

	// Creates the first entry on demand so the add methods never see an empty stack.
	protected UndoStackEntry getCurrentUndoStackEntry() {
		Stack<UndoStackEntry> stack = getUndoStack();
		if (stack.isEmpty()) {
			UndoStackEntry entry = new UndoStackEntry();
			stack.push(entry);
			return entry;
		}
		return stack.peek();
	}

	protected Stack<UndoStackEntry> getUndoStack() {
		Stack<UndoStackEntry> undoStack = (Stack<UndoStackEntry>) data.getData(UNDO_STACK);
		if (undoStack == null) {
			undoStack = new Stack<UndoStackEntry>();
			data.setData(UNDO_STACK, undoStack);
		}
		return undoStack;
	}

	// Pops entries from the top until it reaches the entry whose token is the same object as the
	// given checkpoint; that entry stays on the stack. If no entry matches, the whole stack is
	// popped and undone.
	@Override
	public IStatus undoTo(UndoCheckpoint checkpoint, IProgressMonitor monitor) {
		Stack<UndoStackEntry> undoStack = getUndoStack();
		if (undoStack.isEmpty()) {
			return Status.OK_STATUS;
		}

		List<UndoStackEntry> entries = new ArrayList<UndoStackEntry>();

		UndoStackEntry checkpointEntry;
		while (true) {
			checkpointEntry = undoStack.peek();
			// Reference comparison: a null checkpoint matches the top entry when that entry has no
			// token, so nothing is undone.
			if (checkpoint == checkpointEntry.checkpoint) {
				break;
			}
			entries.add(undoStack.pop());
			if (undoStack.isEmpty()) {
				break;
			}
		}

		if (checkpointEntry != null) {
			// Clearing the token makes this entry the current one again, so new registrations go
			// into it and the checkpoint can't be matched a second time.
			checkpointEntry.checkpoint = null;
		}

		// Entries were collected top first; reversing restores bottom-to-top order, which
		// getRunnablesForStack expects because it reverses again to run the newest first.
		Collections.reverse(entries);
		List<IUndoRunnable> runnables = getRunnablesForStack(entries);

		List<IStatus> failedStatuses = undoRunnables(monitor, runnables);
		if (!failedStatuses.isEmpty()) {
			// The second argument is the status code, not the severity; MultiStatus takes its
			// severity from the child statuses.
			return new MultiStatus("com.privavik.pulse.installer.common", IStatus.OK,
					failedStatuses.toArray(new IStatus[failedStatuses.size()]),
					"Could not undo certain operations", null);
		}
		return Status.OK_STATUS;
	}

	// Undoes every entry, newest first. The stack is cleared even when steps fail, so failed steps
	// are not retried by a later call.
	public IStatus undo(IProgressMonitor monitor) {
		List<IUndoRunnable> runnables = getRunnablesForStack(getUndoStack());
		List<IStatus> failedStatuses = undoRunnables(monitor, runnables);
		getUndoStack().clear();
		if (!failedStatuses.isEmpty()) {
			return new MultiStatus("com.privavik.pulse.installer.common", IStatus.OK,
					failedStatuses.toArray(new IStatus[failedStatuses.size()]),
					"Could not undo certain operations", null);
		}

		return Status.OK_STATUS;
	}

	// Each runnable gets a child monitor sized by its own work estimate. Non-OK results and thrown
	// Throwables are collected, so one failure doesn't stop the remaining runnables.
	protected List<IStatus> undoRunnables(IProgressMonitor monitor, List<IUndoRunnable> runnables) {
		SubMonitor sub = SubMonitor.convert(monitor, getOverallCost(runnables));
		List<IStatus> failedStatuses = new ArrayList<IStatus>();
		for (IUndoRunnable runnable : runnables) {
			try {
				IStatus status = runnable.run(sub.newChild(runnable.getWorkEstimate()));
				if (!status.isOK()) {
					failedStatuses.add(status);
				}
			} catch (Throwable t) {
				failedStatuses.add(
						new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", "Unexpected error cleaning up operations", t));
			}
		}
		return failedStatuses;
	}

	@Override
	public void cleanup(IProgressMonitor monitor) {
		List<IUndoRunnable> runnables = getRunnablesForStack(getUndoStack());
		SubMonitor sub = SubMonitor.convert(monitor, getOverallCost(runnables));
		for (IUndoRunnable runnable : runnables) {
			runnable.cleanup(sub.newChild(runnable.getWorkEstimate()));
		}
		// With the directory set empty, the shutdown hook's run returns without spawning anything.
		getPulseTidy().clear();
		getUndoStack().clear();
	}

	public void addFileToDelete(File file) {
		UndoStackEntry entry = getCurrentUndoStackEntry();
		entry.fileUndo.toDelete.add(file);
	}

	// The backup is taken at call time, so this must be called before the file is modified. The
	// temporary copy is deleted when the JVM exits.
	public void addFileToRestore(File modifiedFile) throws IOException {
		File backupFile = File.createTempFile("pulse-one", "backup");
		backupFile.deleteOnExit();
		copy(modifiedFile, backupFile);

		UndoStackEntry entry = getCurrentUndoStackEntry();
		entry.fileUndo.toRestore.put(modifiedFile, backupFile);
	}

	public void addArtifactsToDelete(IArtifactRepository repository, Collection<IArtifactDescriptor> addedDescriptors) {
		addUndoRunnable(new ArtifactsRemovalRunnable(repository, addedDescriptors));
	}

	public void addProfileToDelete(IProfile profile) {
		addUndoRunnable(new ProfileRemovalRunnable(profile));
	}

	public void addUndoRunnable(IUndoRunnable undoable) {
		UndoStackEntry entry = getCurrentUndoStackEntry();
		entry.otherUndos.add(undoable);
	}

	// True only when the summed work estimate is positive; runnables that estimate zero work don't
	// make undo possible.
	public boolean canUndo() {
		List<IUndoRunnable> allRunnables = getAllRunnables();
		int cost = getOverallCost(allRunnables);
		if (cost > 0) {
			return true;
		}
		return false;
	}

	private int getOverallCost(List<IUndoRunnable> allRunnables) {
		int cost = 0;
		for (IUndoRunnable runnable : allRunnables) {
			cost += runnable.getWorkEstimate();
		}
		return cost;
	}

	private List<IUndoRunnable> getAllRunnables() {
		return getRunnablesForStack(getUndoStack());
	}

	// Flattens the entries bottom to top, each entry's file undo before its other undos, then
	// reverses. Example: entries [A, B] give A.file, A.x, B.file, B.x, which become B.x, B.file,
	// A.x, A.file, so the latest entry runs first and, within an entry, the other undos run before
	// the file undo.
	protected List<IUndoRunnable> getRunnablesForStack(Collection<UndoStackEntry> stack) {
		List<IUndoRunnable> runnables = new ArrayList<IUndoRunnable>();
		for (UndoStackEntry entry : stack) {
			runnables.add(entry.fileUndo);
			runnables.addAll(entry.otherUndos);
		}
		Collections.reverse(runnables);
		return runnables;
	}

	// Returns without writing anything when the destination's parent directory doesn't exist.
	static void copy(File src, File dst) throws IOException {
		if (!dst.getParentFile().exists()) {
			return;
		}
		InputStream in = new BufferedInputStream(new FileInputStream(src));
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[32 * 1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.flush();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	// Building the runnable can throw CoreException; its status is returned instead of being
	// propagated.
	public IStatus addDirectoryToRestore(final File targetDirectory, IProgressMonitor monitor) {
		try {
			addUndoRunnable(new DirectoryRestoreRunnable(targetDirectory, monitor));
		} catch (CoreException e) {
			return e.getStatus();
		}
		return Status.OK_STATUS;
	}

	public static PulseTidy getPulseTidy() {
		return pulseTidy;
	}

	// Returns null on anything but Windows, and the caller then falls back to the jar. An existing
	// copy that can't be deleted, for instance because it is still running, is returned and reused
	// as it is.
	private static File prepareCleanupEXE(Bundle bundle) throws IOException {
		if (!"win32".equals(Platform.getOS())) {
			return null;
		}
		File targetDir = new File(System.getProperty("java.io.tmpdir"));
		File target = new File(targetDir, CLEANUP_EXE_FILENAME);
		if (target.exists()) {
			if (!target.delete()) {
				return target;
			}
		}
		copy(bundle.getEntry(UNINSTALL_EXE), target);
		target.deleteOnExit();
		return target;
	}
	
	private static void copy(URL input, File output) throws IOException {
		InputStream inputStream = new BufferedInputStream(input.openStream());
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(output));
			try {
				byte[] buf = new byte[8 * 1024];
				int len;
				while ((len = inputStream.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			inputStream.close();
		}

	}

	// Looks for the java launcher (java.exe on Windows) in each java.library.path entry and
	// returns its absolute path, or the bare name when none is found. The separator is escaped
	// because split takes a regular expression.
	private static String getJavaExe() {
		String libpath = System.getProperty("java.library.path");
		String parts[] = libpath.split("\\" + File.pathSeparatorChar);
		
		EnvironmentInfo info = P2Provider.service(EnvironmentInfo.class);
		String name = "java";
		if ("win32".equals(info.getOS())) {
			name += ".exe";
		}
		for (String part: parts) {
			File file = new File(part, name);
			if (file.exists()) {
				return file.getAbsolutePath();
			}
		}
		
		return name;
	}
	
	private final static class UndoStackEntry {
		public final FileUndoRunnable fileUndo = new FileUndoRunnable();
		public final List<IUndoRunnable> otherUndos = new ArrayList<IUndoRunnable>();
		/**
		 * Non-null only on an entry that was on top when checkpoint() was called and has not since
		 * been undone to.
		 */
		public UndoCheckpoint checkpoint = null;
	}

	public static final class PulseTidy extends Thread {
		/**
		 * Absolute paths, so the same directory added twice is passed to the tidy program once.
		 */
		private final Set<String> directories = new HashSet<String>();
		private boolean registered = false;
		private ArrayList<String> baseArgs;
		private File currentDir;

		private PulseTidy() {
		}

		/**
		 * Runs at JVM shutdown: the command is baseArgs followed by every listed directory. It
		 * does nothing when setup never produced baseArgs or when no directories are listed.
		 */
		@Override
		public void run() {
			if (baseArgs == null || directories.isEmpty()) {
				return;
			}
			List<String> args = new ArrayList<String>(baseArgs);
			args.addAll(directories);
			try {
				PlatformServices.getInstance().exec(currentDir, args);
			} catch (IOException e) {
				InstallLog.sequence().log(Level.WARNING, "Could not spawn cleanup of directories not undone by Java", e);
			}
		}

		/**
		 * The first call performs the one-time setup that extracts the tidy program and registers
		 * the hook.
		 */
		public void addDirectory(File directory) {
			registerIfNeeded();
			directories.add(directory.getAbsolutePath());
		}

		/**
		 * registered is set before the work, so a failed setup is logged once and never retried;
		 * the hook is added only when every step before it succeeds.
		 */
		private void registerIfNeeded() {
			if (registered) {
				return;
			}
			registered = true;
			DiskServices.initialize();
			PlatformServices.getInstance();
			try {
				Bundle bundle = CommonExecActivator.getDefault().getBundle();
				File cleanupEXE = prepareCleanupEXE(bundle);
				if (cleanupEXE != null) {
					cleanupEXE.deleteOnExit();
				}
				// Prefers the extracted Windows executable; otherwise the bundled jar is copied to
				// a temporary file and launched with java -jar, and the working directory is the
				// folder holding whichever file is used.
				baseArgs = new ArrayList<String>();
				if (cleanupEXE != null && cleanupEXE.exists()) {
					baseArgs.add(cleanupEXE.getAbsolutePath());
					currentDir = cleanupEXE.getParentFile();
				} else {
					URL input = bundle.getEntry(UNINSTALL_JAR);
					File output = File.createTempFile("pulse-tidy", ".jar");
					output.deleteOnExit();
					copy(input, output);
					baseArgs.add(getJavaExe());
					baseArgs.add("-jar");
					baseArgs.add(output.getAbsolutePath());
					currentDir = output.getParentFile();
				}
				Runtime.getRuntime().addShutdownHook(this);
			} catch (Exception e) {
				InstallLog.sequence().log(Level.WARNING, "Unable to setup for undo cleanup failure", e);
			}
		}

		/**
		 * Unlike addDirectory, this doesn't trigger setup, so these paths reach the tidy program
		 * only if addDirectory has run at some point.
		 */
		public void removeDirectores(Collection<File> parentsOfTargets) {
			for (File dir : parentsOfTargets) {
				directories.add(dir.getAbsolutePath());
			}
		}

		public void clear() {
			directories.clear();
		}
	}
}
