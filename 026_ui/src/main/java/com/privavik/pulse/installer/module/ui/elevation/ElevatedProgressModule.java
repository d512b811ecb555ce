/*
 * Provides a progress module whose page runs its processors in a separate runtime instead of in
 * the page's own job. The page's job gathers the sequence filter, the raw data map, the subclass's
 * primary bundle and the undo context, then hands them to ElevatedInvocator and stores its
 * SequenceResult. A canceled elevation becomes a jump to "elevation-canceled". Any other throwable
 * is recorded in the unexpected-error context and becomes a jump to "fatal-error". In every case
 * the wizard is then advanced on the UI thread.
 */
package com.privavik.pulse.installer.module.ui.elevation;

import com.privavik.pulse.client.common.fileutil.ElevationCanceledException;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.IRawDataContextProvider;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.machine.IPausable;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressPage;
import com.privavik.pulse.installer.module.ui.progress.GenericProgressPage;
import com.privavik.pulse.installer.processor.Processor;

import java.util.Dictionary;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The two required jump names are exactly the ones run can produce, and both consumed contexts are
 * looked up there.
 */
@ContextConsumer({ IUnexpectedErrorContext.class, IUndoInstallContext.class })
@ModuleOn(required = { "elevation-canceled", "fatal-error" })
public abstract class ElevatedProgressModule extends AbstractProgressModule {

	protected ElevatedProgressModule(TextKey titleMessageID, TextKey subtitleMessageID, TextKey descriptionMessageID) {
		super(titleMessageID, subtitleMessageID, descriptionMessageID);
	}
	
	@Override
	protected AbstractProgressPage createProgressPage() {
		return new ElevatedProgressPage(titleMessageID, subtitleMessageID, descriptionMessageID);
	}

	// The returned name is forwarded to the delegate as the request's primary bundle.
	public abstract String getPrimaryBundle();

	public class ElevatedProgressPage extends GenericProgressPage {

		public ElevatedProgressPage(TextKey titleMessageID, TextKey subtitleMessageID, TextKey descriptionMessageID) {
			super(titleMessageID, subtitleMessageID, descriptionMessageID);
		}

		@Override
		public void startProcessors(IPausable pausable, List<Processor> processors) {
			ElevatedProgressJob elevatedProgressJob = new ElevatedProgressJob(pausable, processors, createProgressMonitor());
			// Starts after a 250 ms delay and is kept in progressJob like any other progress job.
			elevatedProgressJob.schedule(250);
			progressJob = elevatedProgressJob;
		}

		public class ElevatedProgressJob extends AbstractProgressJob {

			private List<Processor> processors;
			private GenericProgressMonitor monitorToUse;

			public ElevatedProgressJob(IPausable pausable, List<Processor> processors, GenericProgressMonitor monitorToUse) {
				super("elevated-progress");
				this.processors = processors;
				this.monitorToUse = monitorToUse;
			}

			/**
			 * Pause and cancel requests are ignored here; the delegate keeps running until it
			 * reports back.
			 */
			@Override
			public void pauseUpdated(IPausable source, boolean paused) {
			}

			@Override
			protected void cancelAndWait() {
			}

			@Override
			protected IStatus run(IProgressMonitor safeMonitor) {
				// dispatch to elevated call using serialization protocol
				Dictionary<String, String> filter = getContextProvider().getSequenceMachine().getFilterDictionary();
				Map<String, Object> data = ((IRawDataContextProvider) getContextProvider()).getData();
				try {
					// The delegate's SET_DATA requests write into the map obtained above, and
					// progress goes to monitorToUse.
					ElevatedInvocator invocator = new ElevatedInvocator(processors, monitorToUse, ElevatedProgressPage.this, data, filter, getPrimaryBundle(), ElevatedProgressModule.this.getContextProvider().getContext(IUndoInstallContext.class));
					result = invocator.runElevated();
				} catch (ElevationCanceledException e) {
					result = createJumpResult("elevation-canceled");
				} catch (Throwable e) {
					getContextProvider().getContext(IUnexpectedErrorContext.class).addError(new Status(IStatus.ERROR, "com.privavik.pulse.installer.module.ui", "An error occurred while spawning the elevated process", e));
					result = createJumpResult("fatal-error");
				}

				// move to next page unless the progress bar has been disposed
				if (!progressBar.isDisposed()) {
					progressBar.getDisplay().asyncExec(new Runnable() {
						public void run() {
							getContainer().goForward();
						}
					});
				}
				return Status.OK_STATUS;
			}

		}

	}

}
