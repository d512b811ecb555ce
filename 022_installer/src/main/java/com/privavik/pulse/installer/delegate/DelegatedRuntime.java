/*
 * Runs a batch of installer processors on behalf of a caller that listens on a loopback socket,
 * and reports the outcome back to it. run connects to the caller and reads a
 * DelegatedProcessorsInvocation. It points deserialization at the primary bundle's class loader,
 * loads the listed processors from the extension registry and runs them against a context whose
 * data lives in the caller. It then sends the result and waits for a Termination that decides
 * between undo and cleanup. RemoteDataMap, the ProgressReporter job and the log Handler all talk
 * to the caller over the same stream. Each exchange is one write followed by one reply read under
 * this object's lock, so these threads cannot interleave on the stream.
 */
package com.privavik.pulse.installer.delegate;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.common.internal.Activator;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.IOnIdentifier;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IProgressAwareProcessor;
import com.privavik.pulse.installer.processor.IProgressVisualization;
import com.privavik.pulse.installer.processor.Processor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

@ContextConsumer(IUndoInstallContext.class)
public class DelegatedRuntime extends Handler implements
		IProgressVisualization, IContextScope {

	private int callbackPort;
	private DelegatedProcessorsInvocation request;
	private IBaseContextProvider context;
	private ObjectOutputStream out;
	private ObjectInputStreamWithLoader in;
	private Socket connection;

	public DelegatedRuntime(int callbackPort) {
		this.callbackPort = callbackPort;
	}

	public void run() {
		boolean completed = false;
		try {
			try {
				byte[] ipByte = new byte[] { 127, 0, 0, 0 };
				ipByte[ipByte.length - 1] = 1;			
				connection = new Socket(InetAddress.getByAddress(ipByte),callbackPort);
				// The output header is flushed before the input stream is created, because the
				// ObjectInputStream constructor blocks until it reads the peer's header; if both
				// ends waited on input first, neither would proceed.
				out = new ObjectOutputStream(new BufferedOutputStream(
						connection.getOutputStream(), 65536));
				out.flush();
				in = new ObjectInputStreamWithLoader(
						new BufferedInputStream(connection.getInputStream(),
								65536));
				// The first message is always the invocation, and it is read before setLoader is
				// called.
				request = (DelegatedProcessorsInvocation) in.readObject();

				// make the plugin for our code available as the loader for
				// deserialization
				Bundle coreBundle = Platform.getBundle(request
						.getPrimaryBundle());
				// The class named in the bundle's Bundle-Activator header is loaded only to reach
				// the bundle's class loader, which then resolves all later objects read from the
				// caller.
				String activatorClassName = coreBundle.getHeaders()
						.get(Constants.BUNDLE_ACTIVATOR);
				ClassLoader coreLoader = coreBundle.loadClass(
						activatorClassName).getClassLoader();
				in.setLoader(coreLoader);
			} catch (Exception e) {
				// don't know how to handle this error; let invoker deal with
				// it
				e.printStackTrace();
				// Returning here still runs the outer finally, which closes the socket (a failed
				// close, including one on a never-opened socket, is swallowed); context is still
				// null, so no undo is attempted.
				return;
			}

			// When logs are relayed, the first ConsoleHandler on the root logger is raised to
			// SEVERE so only severe records still print locally, while this runtime receives INFO
			// and above through publish.
			if (request.isRelayLogs()) {
				Logger rootLogger = Logger.getLogger(""); //$NON-NLS-1$
				for (Handler h : rootLogger.getHandlers()) {
					if (h instanceof ConsoleHandler) {
						h.setLevel(Level.SEVERE);
						break;
					}
				}
				rootLogger.addHandler(this);
				setLevel(Level.INFO);
			}

			InstallLog.sequence().log(
					Level.WARNING,
					"Received delegate invocation request for "
							+ request.getProcessors().length + " processors");

			try {
				
				// The job's first run is 100 ms from now; each run reschedules itself until done
				// is called.
				ProgressReporter progressReporter = new ProgressReporter();
				progressReporter.schedule(100);
				try {
					// The context reads and writes its data through RemoteDataMap, so values come
					// from and go to the caller's runtime.
					context = InstallerContextProvider.createContextForData(
							new DelegatedMachine(request.getFilter()),
							new RemoteDataMap());
					// The undo context is scoped to this runtime with no key scopes; the same
					// lookup is repeated in the finally block.
					IUndoInstallContext undoContext = context.scopedContext(
							this, new String[0]).getContext(
							IUndoInstallContext.class);
					DelegatedRequest outcome;
					try {
						SequenceResult result = runProcessors(progressReporter);
						// A jump to a redirect whose id is "fatal-error" is undone locally right
						// away, but the result is still reported as a normal
						// SequenceResultRequest.
						if (result.getSequenceIdentifier() instanceof MOnRedirect
								&& "fatal-error".equals(((MOnRedirect)result.getSequenceIdentifier()).getId())) {
							undoContext.undo(new NullProgressMonitor());
						}
						outcome = new SequenceResultRequest(result);
					} catch (Throwable e) {
						// Any Throwable, Errors included, triggers an undo and is sent back as a
						// FailedInvocationResult.
						undoContext.undo(new NullProgressMonitor());
						e.printStackTrace();
						outcome = new FailedInvocationResult(e);
					}

					// waiting for ack; the result is sent and the ack read under one lock, so the
					// progress job and the log relay cannot read the stream in between
					Termination termination;
					synchronized (this) {
						// sendRequest already consumes the caller's direct reply to the outcome
						// and discards it, so the next object on the stream is the Termination.
						sendRequest(outcome);
						termination = (Termination) in.readObject();
					}
					// This is set only after the Termination has arrived, so the undo in the
					// finally block runs only if the exchange never completed.
					completed = true;
					// now do undo or cleanup based on the result
					if (termination instanceof UndoTermination) {
						undoContext.undo(new NullProgressMonitor());
					} else {
						undoContext.cleanup(new NullProgressMonitor());
					}
				} finally {
					// done only sets a flag, so the job may still send one last update before it
					// stops rescheduling.
					progressReporter.done();
				}
			} catch (Exception e) {
				// Covers failures outside the processor run, such as context creation or the
				// result exchange; the caller gets a FailedInvocationResult if the stream still
				// works, and a failed send is ignored.
				e.printStackTrace();
				// also report the init error
				try {
					sendRequest(new FailedInvocationResult(e));
				} catch (Exception inner) {
				}
			}
		} finally {
			try {
				connection.close();
			} catch (Exception e) {
			}
			// Rolls back when run ended early after the context existed, for example when the
			// Termination could not be read.
			if (!completed && context != null) {
				IUndoInstallContext undoContext = context.scopedContext(
						this, new String[0]).getContext(
						IUndoInstallContext.class);
				undoContext.undo(new NullProgressMonitor());				
			}
		}
	}

	private SequenceResult runProcessors(IProgressMonitor mainMonitor)
			throws Exception {
		// With an empty processor list the loop never runs, and the caller receives this BREAK
		// result.
		SequenceResult sequenceResult = SequenceResult.createBreak();
		int totalWork = 0;
		// Every processor is loaded and its work summed before any runs, so an unknown ID fails
		// before any processor has done work.
		List<Processor> processors = new ArrayList<Processor>(request
				.getProcessors().length);
		for (DelegatedProcessorsInvocation.ProcessorReference ref : request
				.getProcessors()) {
			Processor processor = loadProcessor(ref);
			totalWork += processor.getTotalWork();
			processors.add(processor);
		}

		// The ProgressReporter receives beginTask with totalWork through the SubMonitor, and that
		// sets its total.
		SubMonitor monitor = SubMonitor.convert(mainMonitor, totalWork);
		InstallLog.sequence().log(
				Level.INFO,
				"Running up to [{0}] processors; total work [{1}]",
				new Object[] { processors.size(), totalWork });
		for (Processor processor : processors) {
			String label = processor.getLabelForProgress(null);
			updateProgressLabel(label);
			if (monitor.isCanceled())
				break;
			int workSize = processor.getTotalWork();
			InstallLog.sequence().log(Level.INFO,
					"Running processor [{0}]; work [{1}] of [{2}]",
					new Object[] { processor.getProcessorID(), workSize, totalWork });
			// Afterwards totalWork holds only the work of processors not yet started. For example,
			// with works 10, 20 and 30, running the second leaves 60 - 10 - 20 = 30; BACK and JUMP
			// use that figure to fill the bar.
			totalWork -= workSize;
			sequenceResult = runProcessor(monitor, processor, workSize);
			// A null result counts as NEXT, so the loop moves on to the following processor.
			if (sequenceResult == null) {
				InstallLog
						.sequence()
						.log(Level.WARNING,
								"Processor [{0}] returned null result; assuming all OK",
								processor.getProcessorID());
				sequenceResult = SequenceResult.createNext();
			}

			// BREAK stops with the bar where it is, BACK fills the remaining progress and stops,
			// JUMP skips the remaining processors, and NEXT continues.
			if (sequenceResult.getType().equals(SequenceResult.SequenceResultType.BREAK)) {
				break;
			} else if (sequenceResult.getType().equals(SequenceResult.SequenceResultType.BACK)) {
				// finish the update of the progress meter before we dispose
				// it in the finally block
				useRemainingWork(totalWork, monitor);
				break;
			} else if (sequenceResult.getType().equals(
					SequenceResult.SequenceResultType.JUMP)) {
				ISequenceIdentifier identifier = sequenceResult
						.getSequenceIdentifier();
				InstallLog.sequence().log(Level.INFO,
						"Skipping remaining processors; received jump to {0}",
						identifier);
				// For an on-identifier jump, the processors of the matching on-redirect run in
				// place of the skipped ones. The first non-null, non-NEXT result replaces the jump
				// result; otherwise the JUMP is returned.
				if (identifier instanceof IOnIdentifier) {
					List<Processor> readProcessors = getOnProcessors(
							((IOnIdentifier) identifier).getOnIdentifier(),
							processor);
					if (monitor.isCanceled())
						break;
					if (readProcessors != null) {
						int totalReadWork = 0;
						for (Processor readProcessor : readProcessors)
							totalReadWork += readProcessor.getTotalWork();
						// The monitor is resized to the redirect processors' combined work, so
						// they fill the rest of the bar.
						monitor.setWorkRemaining(totalReadWork);
						for (Processor readProcessor : readProcessors) {
							if (monitor.isCanceled())
								break;
							InstallLog.sequence().log(Level.INFO,
									"Running processor [{0}]",
									readProcessor.getProcessorID());
							SequenceResult readResult = runProcessor(monitor,
									readProcessor, readProcessor.getTotalWork());
							if (readResult != null
									&& readResult.getType() != SequenceResult.SequenceResultType.NEXT) {
								sequenceResult = readResult;
								break;

							}
						}
						// The redirect processors used up the bar, so the filler animation in
						// useRemainingWork is skipped; without a matching redirect the skipped
						// work is still filled.
						totalWork = 0;
					}
				}
				useRemainingWork(totalWork, monitor);
				break;
			}
		}
		InstallLog.sequence().log(Level.INFO,
				"Finished running available processors", processors.size());
		return sequenceResult;
	}

	/**
	 * Returns null when the processor has no on-redirect with this identifier or that redirect
	 * lists no processors. Each listed processor is loaded through a fresh reference with no
	 * redirects and no key scopes.
	 */
	private List<Processor> getOnProcessors(String redirectID,
			Processor processor) throws Exception {
		MOnRedirect redirect = null;
		for (MOnRedirect r : processor.getOnRedirects()) {
			if (r.getOnIdentifier().equals(redirectID)) {
				redirect = r;
				break;
			}
		}
		if (redirect == null) {
			return null;
		}
		ArrayList<MProcessor> processors = redirect.getProcessors();
		if (processors == null) {
			return null;
		}

		List<Processor> readProcessors = new ArrayList<Processor>();
		for (MProcessor p : processors) {
			DelegatedProcessorsInvocation.ProcessorReference ref = new DelegatedProcessorsInvocation.ProcessorReference();
			ref.setProcessorID(p.getId());
			ref.setRedirects(new MOnRedirect[0]);
			ref.setKeyScopes(new String[0]);
			readProcessors.add(loadProcessor(ref));
		}

		return readProcessors;
	}

	/**
	 * A progress-aware processor gets this runtime as its progress callback only while it runs.
	 * Its child monitor consumes workSize ticks of the parent.
	 */
	private SequenceResult runProcessor(SubMonitor monitor,
			Processor processor, int workSize) {
		IProgressAwareProcessor progressAwareProcessor = null;
		if (processor instanceof IProgressAwareProcessor) {
			progressAwareProcessor = (IProgressAwareProcessor) processor;
			progressAwareProcessor.setProgressCallback(this);
		}
		SequenceResult sequenceResult = processor
				.run(monitor.newChild(workSize));
		if (progressAwareProcessor != null) {
			progressAwareProcessor.setProgressCallback(null);
		}
		return sequenceResult;
	}

	/**
	 * For remaining work above zero, the monitor is reset to 10 ticks, advanced one tick every 25
	 * ms (about 250 ms in all) and marked done, so the caller's bar visibly finishes.
	 */
	protected void useRemainingWork(int totalWork, SubMonitor monitor) {
		if (totalWork > 0) {
			monitor.setWorkRemaining(10);
			for (int i = 0; i < 10; i++) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
				}
				monitor.worked(1);
			}
			monitor.done();
		}
	}

	/**
	 * Writes one message, flushes and blocks for exactly one reply, which it returns. The main
	 * thread, the progress job, the log handler and RemoteDataMap all share this, and the lock
	 * keeps each request paired with its reply.
	 */
	synchronized protected Object sendRequest(DelegatedRequest requestMessage)
			throws Exception {
		out.writeObject(requestMessage);
		out.flush();
		return in.readObject();
	}

	/**
	 * Scans the processor extension point for the first entry whose id matches the reference,
	 * skipping entries whose filter attribute does not match the request's filter dictionary.
	 */
	protected Processor loadProcessor(
			DelegatedProcessorsInvocation.ProcessorReference processorReference)
			throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] configs = registry
				.getConfigurationElementsFor("com.privavik.pulse.installer.common.processor"); //$NON-NLS-1$
		for (IConfigurationElement configuration : configs) {
			String filterExpression = configuration.getAttribute("filter"); //$NON-NLS-1$
			if (filterExpression == null
					|| matchesFilter(request.getFilter(), filterExpression)) {
				if (configuration.getAttribute("id").equals( //$NON-NLS-1$
						processorReference.getProcessorID())) {
					Processor processor = (Processor) configuration
							.createExecutableExtension("class");
					// Initialization gets a context scoped to the processor and its key scopes,
					// its ID, and its redirects in a TreeSet, which orders them and drops
					// duplicates by their natural ordering.
					processor
							.init(context.scopedContext(processor, processorReference.getKeyScopes()), processorReference
									.getProcessorID(),
									new TreeSet<MOnRedirect>(Arrays
											.asList(processorReference
													.getRedirects())));
					processor.setModule(new DelegateModule());
					return processor;
				}
			}
		}
		// No matching entry, or one excluded by its filter, ends the whole run with this
		// exception.
		throw new IllegalArgumentException(
				"Could not find process with ID "
						+ processorReference.getProcessorID());
	}

	/**
	 * Parses the expression through the Activator's createFilter and matches it against the
	 * dictionary.
	 */
	private boolean matchesFilter(Dictionary<String,String> properties,
			String filterExpression) {
		return Activator.getDefault().createFilter(filterExpression)
				.match(properties);
	}

	/**
	 * Labels, notifications and details have no display in this runtime, so these callbacks do
	 * nothing.
	 */
	@Override
	public void updateProgressLabel(String text) {
	}

	@Override
	public void showNotification(ImageKey iconKey, TextKey messageKey,
			ImageKey actionIconKey, TextKey actionLabelKey, Runnable onAction,
			IScopedContextProvider scopedContext) {
	}

	@Override
	public void hideNotification() {
	}

	@Override
	public void showDetails(String details) {
	}

	@Override
	public void hideDetails() {
	}

	/**
	 * Each relayed log record waits for the caller's reply. A failure goes to System.err, because
	 * logging it would re-enter this root handler.
	 */
	@Override
	public synchronized void publish(LogRecord message) {
		try {
			sendRequest(new LogRecordRequest(message));
		} catch (Exception e) {
			System.err.println("Unable to relay log message: " + e);
		}
	}

	public void flush() {
	}

	public void close() throws SecurityException {
	}

	/**
	 * Turns progress into per-mille ticks and sends only the increase. Every 100 ms it computes
	 * worked / total * 1000 under the runtime's lock. For example, total 200 and worked 50 give
	 * 250 ticks; with 100 already sent, it sends 150.
	 */
	public class ProgressReporter extends Job implements IProgressMonitor {

		private double worked = 0;
		/**
		 * The total stays 1000 until beginTask supplies the real amount of work.
		 */
		private double total = 1000;
		private int lastTicks = 0;
		private boolean done = false;

		public ProgressReporter() {
			super("progress");
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			synchronized (DelegatedRuntime.this) {
				int ticks = (int) (worked / total * 1000);
				int diff = ticks - lastTicks;
				if (diff > 0) {
					lastTicks = ticks;
					try {
						sendRequest(new UpdateProgressRequest(diff));
					} catch (Exception e) {
						System.err.println("Unable to report progress: " + e);
					}
				}
			}
			// Reschedules itself every 100 ms until done has been called.
			if (!done)
				schedule(100);
			return Status.OK_STATUS;
		}

		@Override
		public void beginTask(String name, int totalWork) {
			total = totalWork;
		}

		@Override
		public void done() {
			done = true;
		}

		/**
		 * The SubMonitor reports fractional work here, so the counters are doubles.
		 */
		public void internalWorked(double work) {
			worked += work;
		}

		@Override
		public boolean isCanceled() {
			return false;
		}

		@Override
		public void setCanceled(boolean canceled) {
		}

		@Override
		public void setTaskName(String name) {
		}

		@Override
		public void subTask(String name) {
		}

		public void worked(int work) {
			worked += work;
		}

	}

	/**
	 * Makes context data look like a Map, but only get, put and remove work: size reports -1,
	 * isEmpty false, and every other operation throws.
	 */
	public class RemoteDataMap implements Map<String, Object> {

		/**
		 * Holds values already fetched or written, so each key is requested from the caller at
		 * most once.
		 */
		private Map<String, Object> cache = new HashMap<String, Object>();

		public int size() {
			return -1;
		}

		public boolean isEmpty() {
			return false;
		}

		public boolean containsKey(Object key) {
			throw new IllegalStateException(
					"Not supported in delegated runtimes");
		}

		public boolean containsValue(Object value) {
			throw new IllegalStateException(
					"Not supported in delegated runtimes");
		}

		/**
		 * On a cache miss the value is fetched from the caller and cached, null answers included,
		 * so later gets stay local. Keys with the undo-context prefix are never fetched and return
		 * null until put. Keys must be Strings because of the cast.
		 */
		public Object get(Object key) {
			String str = (String) key;

			if (!cache.containsKey(str)
					&& !str.startsWith("com.privavik.pulse.installer.context.base.iundoinstallcontext")) { //$NON-NLS-1$
				try {
					Object val = sendRequest(new GetDataRequest(str));
					cache.put(str, val);
					return val;
				} catch (Exception e) {
					throw new IllegalStateException(
							"Unable to receive " + key + " from remote runtime", e);
				}
			}
			return cache.get(key);
		}

		/**
		 * The value is cached first; keys other than the undo-context prefix are also sent to the
		 * caller. It always returns null rather than the previous value.
		 */
		public Object put(String key, Object value) {
			try {
				cache.put(key, value);
				if (!key.startsWith("com.privavik.pulse.installer.context.base.iundoinstallcontext")) { //$NON-NLS-1$
					sendRequest(new SetDataRequest(key, value));
				}
				return null;
			} catch (Exception e) {
				throw new IllegalStateException(
						"Unable to set " + key + " to remote runtime", e);
			}
		}

		/**
		 * Unlike put, this sends a null value to the caller for every key, undo-context keys
		 * included, and always returns null.
		 */
		public Object remove(Object key) {
			try {
				cache.remove(key);
				sendRequest(new SetDataRequest((String) key, null));
				return null;
			} catch (Exception e) {
				throw new IllegalStateException(
						"Unable to set " + key + " to remote runtime", e);
			}
		}

		public void putAll(Map<? extends String, ? extends Object> t) {
			throw new IllegalStateException(
					"Not supported in delegated runtimes");
		}

		public void clear() {
			throw new IllegalStateException(
					"Not supported in delegated runtimes");
		}

		public Set<String> keySet() {
			throw new IllegalStateException(
					"Not supported in delegated runtimes");
		}

		public Collection<Object> values() {
			throw new IllegalStateException(
					"Not supported in delegated runtimes");
		}

		public Set<java.util.Map.Entry<String, Object>> entrySet() {
			throw new IllegalStateException(
					"Not supported in delegated runtimes");
		}

	}

}
