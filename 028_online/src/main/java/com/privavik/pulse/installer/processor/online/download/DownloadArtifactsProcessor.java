/*
 * Downloads the artifacts of a p2 provisioning plan, built from the profile and download operands
 * in the context, by running the engine with a download phase set. Each pass of a loop resets
 * progress, wraps a child monitor in a local cancellation monitor and performs the plan. A nested
 * status code can jump to the "missing-online-content" sequence. After an error the error is
 * recorded and a download-error branch is offered; the loop repeats if that branch answers
 * "retry", and it also reruns after a pause ends. While running, the processor listens to the
 * download monitor for remaining size, remaining time and network-failure notices and shows them
 * on the progress visualization. Pause, resume and cancel reach the download workers and the local
 * monitor, and a shared mutex wakes the waiting loop when the pause state changes.
 */
package com.privavik.pulse.installer.processor.online.download;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.annotation.PropertyConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.IPausable;
import com.privavik.pulse.installer.machine.IPauseListener;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ICancelSupportProcessor;
import com.privavik.pulse.installer.processor.IProgressAwareProcessor;
import com.privavik.pulse.installer.processor.IProgressVisualization;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.download.IDownloadRemainingListener;
import com.privavik.pulse2.client.common.download.PulseDownloadMonitor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;

@ContextConsumer({ IProfileP2Context.class, IUndoInstallContext.class,
		IProfileDownloadOperandsContext.class,
		IInstallerInstanceContext.class, IConfigurationContext.class,
		IInstallerDataSourceContext.class })
@ConfigurationConsumer(DownloadArtifactsKeys.class)
@Branches(required = { DownloadArtifactsProcessor.DownloadErrorBranch.class,
		DownloadArtifactsProcessor.InvestigateStallBranch.class })
@ProcessorOn(optional = "missing-online-content")
@PropertyConsumer({
		"com.privavik.pulse.launcher.fetching.required.artifacts.label",
		"com.privavik.pulse.launcher.determining.repositories.label",
		"com.privavik.pulse.launcher.optimizing.algorithm.label",
		"com.privavik.pulse.client.download.disable.pack200",
		"com.privavik.pulse.client.download.ignore.mirrors.for.hosts",
		"com.privavik.pulse.client.download.skip.ip.expansion.for.hosts",
		"com.privavik.pulse.common.running.privatelabel",
		"com.privavik.pulse.client.download.skip.servers",
		"com.privavik.pulse.client.communications.concurrent.threads",
		"com.privavik.pulse.client.download.use.intelligent.network.fallback",
		"com.privavik.pulse.client.download.maximum.attempts",
		"com.privavik.pulse.launcher.fetching.software.label",
		"com.privavik.pulse.launcher.optimizing.mirrors.label",
		"com.privavik.pulse.launcher.remains.phase.label",
		"com.privavik.pulse.launcher.cleaning.after.transfers.label",
		"com.privavik.pulse.launcher.fetching.complete.label",
		"com.privavik.pulse.client.composite.sites.to.check",
		"com.privavik.pulse.client.mirrors.exclude.global",
		"com.privavik.pulse.client.communications.concurrent.threads",
		"com.privavik.pulse.client.download.rolling.average.samples",
		"com.privavik.pulse.client.download.rolling.average.interval",
		"com.privavik.pulse.client.download.stall.timeout",
		"com.privavik.pulse.client.download.time.before.switch",
		"com.privavik.pulse.client.connect.time.before.switch",
		"com.privavik.pulse.client.unavailable.host.memory.timeout",
		"com.privavik.pulse.client.download.support.midfile.resume" })
public class DownloadArtifactsProcessor extends ProcessorWithFatalErrorHandling
		implements IProgressAwareProcessor, IDownloadRemainingListener,
		ICancelSupportProcessor {

	// Set through setProgressCallback and may stay null, so every use checks it first.
	private IProgressVisualization progressVisualization;
	// Forces two decimals, so 1.5 megabytes shows as "1.50".
	private DecimalFormat remainingFormat = new DecimalFormat("####0.00");
	// Replaced on every pass of the download loop; branch and cancelAll cancel whichever one is
	// current, which stops the running engine.perform.
	private LocalCancellationMonitor monitor;
	// Lock shared by waitForResume, branch and InvestigateStallListener; notifyAll on it wakes the
	// paused loop.
	private Object mutex = new Object();
	// Last failure state shown, so repeated notices with the same value change nothing.
	private boolean areFailuresOccuring = false;
	// Guarded by mutex so the pause listener is added once, however many times branch runs.
	private boolean stallListenerAdded = false;

	// Weight reported for this processor; runWithErrorHandling splits its own monitor into 2003
	// units independently of it.
	public int getTotalWork() {
		return 3500;
	}

	protected IClientBlueprintMeta getBlueprintToApply()
			throws UnmodifiableScopeException {
		return getContextProvider().getContext(IProfileP2Context.class)
				.getBlueprintForProfile();
	}
	
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor delegateMonitor)
			throws Exception {
		// Setting the system property oneinstall.debug.force.download.failure to true makes every
		// run throw here, before any listener is registered or monitor created.
		if (Boolean.getBoolean("oneinstall.debug.force.download.failure"))
			throw new Exception("Debug exception");
		// 2003 units per pass: 1609 go to the engine through the child monitor, and
		// useRemainingWork later rescales whatever is left to 10 steps.
		SubMonitor subMonitor = SubMonitor.convert(delegateMonitor, 2003);
		IEngine engine = P2Provider.service(IEngine.class);

		IProfileP2Context profileP2Context = getContextProvider().getContext(
				IProfileP2Context.class);
		IUndoInstallContext rollbackContext = getContextProvider().getContext(
				IUndoInstallContext.class);
		IInstallerDataSourceContext installerDataSourceContext = getContextProvider().getContext(IInstallerDataSourceContext.class);
		// Registered before the try so the finally always removes it; from here the download
		// monitor may call setRemainingSize and setNetworkFailuresOccuring.
		PulseDownloadMonitor.addDownloadRemainingListener(this);
		try {
			IProfile profile = profileP2Context.getProfile();
			Operand[] operands = getContextProvider().getContext(
					IProfileDownloadOperandsContext.class).getOperands();
			logOperands(operands);
			ProvisioningContext context = profileP2Context
					.getProvisioningContext();
			// The plan is built once and reused by every pass of the loop.
			IProvisioningPlan plan = new ProvisioningPlan(profile, operands,
					context);
			IStatus status;
			// Since && binds tighter than ||, the loop repeats when waitForResume saw a pause, or
			// when an error was retried; the last two calls always return true and only add their
			// side effects on a retry. A pass that ends while paused reruns after resume without
			// offering the error branch.
			do {
				// reset progress
				subMonitor.setWorkRemaining(2003);
				// A fresh monitor each pass, so a cancel set by branch during one pass does not
				// carry into the rerun.
				monitor = new LocalCancellationMonitor(subMonitor
						.newChild(1609));
				status = engine.perform(plan, new DownloadArtifactsPhaseSet(
						rollbackContext, installerDataSourceContext, getContextProvider().getContext(
								IInstallerInstanceContext.class)), monitor);
				// status code signalling installer content missing online
				if (containsStatusCode(status, 91487)) {
					// Returning here leaves the loop at once; the finally still hides details and
					// removes the listener.
					try {
						SequenceResult transitionToOutOfDate = createJumpResult("missing-online-content");
						InstallLog.sequence().log(
								Level.WARNING,
								"Installer is out of date; certain installer content could not be found online: "
										+ status.toString(),
								status.getException());
						return transitionToOutOfDate;
					} catch (IllegalArgumentException e) {
						// not configured - continue the regular action
					}
				}
			} while (waitForResume()
					|| (status.matches(IStatus.ERROR) && shouldRetry(status,
							subMonitor))
					&& clearNotFoundRepositories(plan, context)
					&& resetProgress(subMonitor));

			// Reached when an error was not retried, either declined in the branch or because the
			// monitor was canceled.
			if (status.matches(IStatus.ERROR))
				throw new CoreException(status);
		} finally {
			// Runs on success, jump and exception alike.
			if (progressVisualization != null)
				progressVisualization.hideDetails();
			PulseDownloadMonitor.removeDownloadRemainingListener(this);
		}
		
		// Only reached on success, after the listener is removed.
		useRemainingWork(subMonitor);
		subMonitor.done();
		return SequenceResult.createNext();
	}

	// Writes a heading and one operand per line to the install log at INFO; a null array logs only
	// the heading.
	private void logOperands(Operand[] operands) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		printWriter.println("Download plan to be performed:");
		if (operands != null) {
			for (Operand operand : operands) {
				printWriter.println(operand);
			}
		}
		InstallLog.install().log(Level.INFO, writer.toString());
	}

	// Rescales to 10 units and spends them over about 250 ms, 10 sleeps of 25 ms; an interrupt is
	// swallowed and stepping continues.
	protected void useRemainingWork(SubMonitor subMonitor) {
		subMonitor.setWorkRemaining(10);
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
			subMonitor.worked(1);
		}
		subMonitor.done();
	}

	// Depth-first over the status and its multi-status children, so a matching code nested several
	// levels deep still returns true.
	private boolean containsStatusCode(IStatus status, int code) {
		if (status.getCode() == code)
			return true;
		if (!status.isMultiStatus())
			return false;
		for (IStatus child : status.getChildren()) {
			if (containsStatusCode(child, code))
				return true;
		}
		return false;
	}

	// Returns false at once when not paused. Otherwise it blocks on mutex until isPaused is false,
	// woken by the notifyAll of InvestigateStallListener; an interrupt ends the wait early. It
	// then returns true so the loop performs the plan again.
	private boolean waitForResume() {
		boolean paused = isPaused();
		if (!paused)
			return false;
		synchronized (mutex) {
			while (isPaused()) {
				try {
					mutex.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return true;
	}

	public SequenceResult branch(IBranch branch) {
		// Cancelling the local monitor makes the running engine.perform stop, so the loop can act
		// on the branch outcome. The pause listener is added on the first call only.
		monitor.setCanceled(true);
		// Removes the stall notification, since the branch now handles the stall or error.
		if (progressVisualization != null)
			progressVisualization.hideNotification();
		synchronized (mutex) {
			if (!stallListenerAdded) {
				addPauseListener(new InvestigateStallListener());
				stallListenerAdded = true;
			}
		}
		// The base class produces the result; shouldRetry inspects it for a retry answer.
		return super.branch(branch);
	}

	// Always true so it can sit at the end of the loop condition chain.
	private boolean resetProgress(SubMonitor subMonitor) {
		subMonitor.setWorkRemaining(2003);
		return true;
	}

	// Takes the artifact repositories of the provisioning context, or all known ones if the
	// context or its list is null, and clears the manager's not-found record for each before the
	// next pass. Always returns true for the loop condition.
	private boolean clearNotFoundRepositories(IProvisioningPlan plan,
			ProvisioningContext context) {
		IArtifactRepositoryManager arm = P2Provider
				.service(IArtifactRepositoryManager.class);
		URI[] repositories;
		if (context == null
				|| (repositories = P2Accessor
						.ProvisioningContext_getArtifactRepositories(context)) == null)
			repositories = arm.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
		// Requires the service to be an AbstractRepositoryManager; another implementation would
		// fail this cast with ClassCastException.
		AbstractRepositoryManager repositoryManager = (AbstractRepositoryManager) arm;
		for (URI repo : repositories)
			P2Accessor.AbstractRepositoryManager_clearNotFound(
					repositoryManager, repo);
		return true;
	}

	// Records the status, failure point and generic description before deciding, so they remain
	// even when no retry follows. A retry happens only when the branch result is a JUMP to
	// RETURN_TO_PARENT with extra data "retry", and then the description is cleared.
	private boolean shouldRetry(IStatus status, IProgressMonitor monitor) {
		IUnexpectedErrorContext unexpectedErrorContext = getContextProvider()
				.getContext(IUnexpectedErrorContext.class);
		unexpectedErrorContext.addError(status);
		unexpectedErrorContext
				.setFailurePoint(getClass().getSimpleName());
		unexpectedErrorContext
				.setSimpleErrorDescription(getContextProvider()
						.getContext(IConfigurationContext.class).get(
								DownloadArtifactsKeys.ERROR_DESCRIPTION));
		// The parameter here is the SubMonitor, not the monitor field; the local flag set by
		// branch does not reach it, so only a cancel of the delegate stops the branch from being
		// offered.
		if (monitor.isCanceled())
			return false;
		SequenceResult result = branch(new DownloadErrorBranch());
		if (result.getType() == SequenceResult.SequenceResultType.JUMP
				&& result.getSequenceIdentifier() == ISequenceIdentifier.RETURN_TO_PARENT
				&& "retry".equals(result.getExtraData())) {
			getContextProvider().getContext(IUnexpectedErrorContext.class)
					.setSimpleErrorDescription(null);
			return true; // retry
		}
		return false;
	}

	public void setProgressCallback(IProgressVisualization progressVisualization) {
		this.progressVisualization = progressVisualization;
	}

	// Splits the duration into hours, minutes and seconds. Example: 3725 s gives hours 1, minutes
	// 2, seconds 5, shown as "1:02" in hours units; 150 s shows 3 minutes after rounding up; 45 s
	// shows "45" seconds; 0 shows the unknown text with empty units. Exactly 3600 s keeps hours at
	// 0 and shows 60 minutes.
	public void setRemainingSize(long sizeInBytes, long durationInSeconds) {
		long seconds = durationInSeconds;
		int hours = 0;
		if (seconds > 3600) {
			hours = (int) seconds / 3600;
			seconds -= (long) hours * 3600;
		}
		int minutes = (int) seconds / 60;
		seconds -= (long) minutes * 60;
		IConfigurationContext configContext = getContextProvider().getContext(
				IConfigurationContext.class);
		StringBuffer timeLeft = new StringBuffer();
		String units = "";
		if (hours > 0) {
			timeLeft.append(hours);
			timeLeft.append(":");
			if (minutes < 10)
				timeLeft.append("0");
			timeLeft.append(minutes);
			units = configContext.get(DownloadArtifactsKeys.REMAINING_HOURS);
		} else if (minutes > 0) {
			// round up to the next minute, at most 60
			timeLeft.append(Math.min(60, minutes + 1));
			units = configContext.get(DownloadArtifactsKeys.REMAINING_MINUTES);
		} else if (seconds > 0) {
			timeLeft.append(seconds);
			units = configContext.get(DownloadArtifactsKeys.REMAINING_SECONDS);
		} else {
			timeLeft.append(configContext
					.get(DownloadArtifactsKeys.REMAINING_UNKNOWN));
		}
		// Below 1024 bytes the pattern is empty, so details show blank; otherwise it gets the
		// formatted megabytes, time text and units in that order, e.g. 5242880 bytes as "5.00".
		double megaBytes = ((double) sizeInBytes) / 1024 / 1024;
		String message;
		if (sizeInBytes < 1024)
			message = ""; //$NON-NLS-1$
		else
			message = configContext
					.get(DownloadArtifactsKeys.PROGRESS_MESSAGE);
		if (progressVisualization != null)
			progressVisualization.showDetails(MessageFormat.format(message,
					remainingFormat.format(megaBytes), timeLeft, units));
	}

	// Acts only when the value changes. The stall notification's button runs
	// InvestigateStallRunnable. The new state is stored only while a visualization exists, so
	// without one each call still counts as a change.
	public void setNetworkFailuresOccuring(boolean areFailuresOccuring) {
		if (areFailuresOccuring == this.areFailuresOccuring)
			return;
		if (progressVisualization != null) {
			if (areFailuresOccuring) {
				progressVisualization.showNotification(
						DownloadArtifactsKeys.STALLING_IMAGE,
						DownloadArtifactsKeys.STALLING_MESSAGE,
						DownloadArtifactsKeys.STALLING_BUTTON_IMAGE,
						DownloadArtifactsKeys.STALLING_BUTTON_TOOLTIP,
						new InvestigateStallRunnable(), getContextProvider());
			} else {
				progressVisualization.hideNotification();
			}
			this.areFailuresOccuring = areFailuresOccuring;
		}
	}

	// Ignores defaultLabel and always returns the configured progress label.
	public String getLabelForProgress(String defaultLabel) {
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(DownloadArtifactsKeys.PROGRESS_LABEL);
	}

	// Always returns true: an IOException cause gets the I/O description, any other status the
	// generic one.
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext errorDescriptionContext) {
		if (status.getException() instanceof IOException) {
			errorDescriptionContext
					.setSimpleErrorDescription(getContextProvider()
							.getContext(IConfigurationContext.class).get(
									DownloadArtifactsKeys.IO_ERROR_DESCRIPTION));
			return true;
		} else {
			// fall back to generic message overriding
			errorDescriptionContext
					.setSimpleErrorDescription(getContextProvider()
							.getContext(IConfigurationContext.class).get(
									DownloadArtifactsKeys.ERROR_DESCRIPTION));
			return true;
		}
	}

	// Besides the base pause state, pauses or resumes every worker of the download monitor.
	public void setPaused(boolean paused) {
		super.setPaused(paused);
		if (paused)
			PulseDownloadMonitor.pauseAllWorkers();
		else
			PulseDownloadMonitor.resumeAllWorkers();
	}
	
	// Calls the base setPaused rather than this override, so workers are not told to resume;
	// cancelling the current local monitor stops the running engine pass.
	public void cancelAll() {
		super.setPaused(false);
		monitor.setCanceled(true);
	}

	// Marker branch passed to branch from shouldRetry; it exposes the outer processor's context
	// provider.
	@BranchID("download-error")
	public class DownloadErrorBranch implements IBranch {
		public IScopedContextProvider getContextProvider() {
			return DownloadArtifactsProcessor.this.getContextProvider();
		}
	}

	// Marker branch passed to branch by InvestigateStallRunnable; it exposes the outer processor's
	// context provider.
	@BranchID("investigate-stall")
	public class InvestigateStallBranch implements IBranch {
		public IScopedContextProvider getContextProvider() {
			return DownloadArtifactsProcessor.this.getContextProvider();
		}
	}

	// On any pause change, wakes every thread waiting on mutex, which lets waitForResume re-check
	// isPaused.
	public class InvestigateStallListener implements IPauseListener {
		public void pauseUpdated(IPausable object, boolean pause) {
			synchronized (mutex) {
				mutex.notifyAll();
			}
		}
	}

	// Run from the stall notification button: sets the stalling error description, then branches,
	// which cancels the current engine pass.
	private final class InvestigateStallRunnable implements Runnable {
		public void run() {
			getContextProvider()
					.getContext(IUnexpectedErrorContext.class)
					.setSimpleErrorDescription(
							getContextProvider()
									.getContext(IConfigurationContext.class)
									.get(DownloadArtifactsKeys.STALLING_ERROR_DESCRIPTION));
			branch(new InvestigateStallBranch());
		}
	}

	// Forwards progress calls to the delegate but keeps its own cancel flag; setCanceled never
	// reaches the delegate, so the surrounding SubMonitor is not canceled.
	public class LocalCancellationMonitor implements IProgressMonitor {

		private final IProgressMonitor delegate;
		private boolean canceled;

		public void beginTask(String name, int totalWork) {
			delegate.beginTask(name, totalWork);
		}

		public void done() {
			delegate.done();
		}

		public void internalWorked(double work) {
			delegate.internalWorked(work);
		}

		public void setTaskName(String name) {
			delegate.setTaskName(name);
		}

		public void subTask(String name) {
			delegate.subTask(name);
		}

		public void worked(int work) {
			delegate.worked(work);
		}

		public LocalCancellationMonitor(IProgressMonitor delegate) {
			this.delegate = delegate;
		}

		/**
		 * True if either the local flag or the delegate is canceled.
		 */
		public boolean isCanceled() {
			return canceled || delegate.isCanceled();
		}

		public void setCanceled(boolean value) {
			this.canceled = value;
		}
	}
}
