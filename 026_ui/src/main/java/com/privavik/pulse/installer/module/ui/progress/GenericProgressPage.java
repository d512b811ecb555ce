/*
 * Runs a list of installer processors on a background Eclipse job and mirrors their progress on an
 * SWT page made of a subtitle, a progress label, a details label, a progress bar and a
 * notification panel. startProcessors pairs a GenericProgressJob with a GenericProgressMonitor;
 * the job runs each processor through runProgressWithCancelBlocking, which waits out pauses,
 * passes this page to the processor as its cancel-block and progress callback, and gives it a
 * SubMonitor child. The result field holds the latest outcome: BREAK, BACK and JUMP end the loop,
 * and an on-identifier JUMP first runs the matching on-processors. runningProcessor, canCancel,
 * result and progressJob are shared between the job thread, the UI thread and cancelling callers,
 * so every widget change is posted through Display asyncExec or syncExec. createBodyContents must
 * run before startProcessors, because the monitor reads the progress bar's display in its
 * constructor.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.exception.UndeclaredTypedContextException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.IPausable;
import com.privavik.pulse.installer.machine.IPauseListener;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.model.IOnIdentifier;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.SequenceResult.SequenceResultType;
import com.privavik.pulse.installer.processor.IBlockedCallback;
import com.privavik.pulse.installer.processor.ICancelBlockingProcessor;
import com.privavik.pulse.installer.processor.ICancelSupportProcessor;
import com.privavik.pulse.installer.processor.IProgressAwareProcessor;
import com.privavik.pulse.installer.processor.IProgressVisualization;
import com.privavik.pulse.installer.processor.Processor;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Declares IImagesContext as consumed because ShowNotificationRunnable looks it up to resolve the
 * notification images.
 */
@ContextConsumer({IImagesContext.class})
public class GenericProgressPage
	extends AbstractProgressPage
	implements IBlockedCallback, IProgressVisualization, IProgressRenderer
{

	// Created in createBodyContents; GenericProgressMonitor takes its Display in its constructor,
	// so the bar must exist before createProgressMonitor is called.
	protected ProgressBar progressBar;

	// Resolved through IConfigurationContext in createBodyContents; the text becomes the initial
	// progress label and the default handed to each processor's getLabelForProgress.
	protected TextKey descriptionMessageID;
	protected TextKey subtitleMessageID;

	// Set by startProcessors and reset to null at the end of the job's run, so it is null before
	// the job starts and after it finishes.
	protected AbstractProgressJob progressJob;

	// Written by the job thread just before each processor or on-processor runs, and read from
	// other threads by cancelAndWait, pauseUpdated and getRunningProcessor.
	protected Processor runningProcessor;

	// Cleared by cancelAndWait, recomputed from ICancelBlockingProcessor.isCancelBlocked before
	// such a processor runs, and flipped through updateBlockCancel(boolean); blocksShellClose
	// returns its negation.
	public boolean canCancel = true;

	protected TransLabel progressLabel;
	protected TransLabel remainingLabel;
	// Holds the resolved description text so each processor can derive its own label from it.
	private String primaryProgressMessage;

	private TransNotification notification;

	// Sums the declared work of the given processors; for processors with 10, 20 and 5 units this
	// returns 35, and for an empty list it returns 0.
	private int getTotalWork(List<Processor> processors)
	{
		int total = 0;
		for (Processor processor : processors)
		{
			total += processor.getTotalWork();
		}
		return total;
	}

	// May be called from any thread; the change is queued on the default display's UI thread, and
	// nothing happens if the label has been disposed by the time it runs.
	public void updateProgressLabel(final String labelForProgress)
	{
		Display.getDefault().asyncExec(new Runnable()
		{

			@Override
			public void run()
			{
				if (progressLabel.isDisposed())
				{
					return;
				}

				// we have to be careful to actually have different text and not just not number updated
				// because of the bug below causing the layouting to actually not happen properly
				if (!progressLabel.getText().equals(labelForProgress))
				{
					progressLabel.setText(labelForProgress);
					// this is necessary since the label size is not the data key for our layout but its parent's
					// and the parent does not note when we change the label text therefore refusing to layout
					progressLabel.getParent().layout(true);
				}
			}

		});
	}

	// Refreshes the container's buttons on its UI thread so that a new canCancel value shows; it
	// returns without doing anything when the container has no display or the display is disposed.
	public void updateBlockCancel()
	{
		Display containerDisplay = getContainer().getContainerDisplay();
		if (containerDisplay == null || containerDisplay.isDisposed())
		{
			// it looks like the container's been disposed
			return;
		}
		containerDisplay.asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				getContainer().updateButtons();
			}
		});
	}

	// Only titleMessageID is passed on to the superclass; the other two keys are stored here and
	// resolved once the body is built.
	public GenericProgressPage(TextKey titleMessageID, TextKey subtitleMessageID, TextKey messageID)
	{
		super(titleMessageID);
		this.subtitleMessageID = subtitleMessageID;
		this.descriptionMessageID = messageID;
	}

	@Override
	protected void createBodyContents(Composite parent)
	{
		// Assumes the parent already uses a GridLayout; any other layout makes this cast throw
		// ClassCastException.
		final GridLayout parentLayout = (GridLayout) parent.getLayout();

		parentLayout.makeColumnsEqualWidth = false;
		parentLayout.marginBottom = 0;
		parentLayout.verticalSpacing = 6;

		String labelText = getContextProvider().getContext(IConfigurationContext.class)
				.get(subtitleMessageID);
		TransLabel instructionText = getToolkit().createDirectLabel(parent, labelText, branding.isFlatTheme());
		instructionText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		getToolkit().adjustForFullWidth(instructionText);

		// Two-column row: the progress label sits at its natural width on the left and
		// remainingLabel takes the rest, right-aligned.
		TransComposite textHolder = new TransComposite("labels",
				(ITransBrandingProvider) getContextProvider().getContext(IShellBrandingContext.class), parent,
				branding.isFlatTheme());

		textHolder.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true));
		getToolkit().adjustForFullWidth(textHolder);
		final GridLayout textHolderLayout = new GridLayout(2, false);
		textHolderLayout.marginHeight = 0;
		textHolderLayout.marginWidth = 0;
		textHolderLayout.horizontalSpacing = 0;
		textHolder.setLayout(textHolderLayout);

		primaryProgressMessage = getContextProvider()
				.getContext(IConfigurationContext.class).get(descriptionMessageID);
		progressLabel = getToolkit().createDirectLabel(textHolder, primaryProgressMessage, branding.isFlatTheme());
		// The label does not grab horizontal space, so its width follows its text; this is why
		// updateProgressLabel lays out the parent after a text change.
		GridData progressLabelData = new GridData(SWT.LEFT, SWT.FILL, false, false);
		progressLabel.setLayoutData(progressLabelData);

		// Starts empty; showDetails fills it later.
		remainingLabel = getToolkit().createDirectLabel(textHolder, "", branding.isFlatTheme());
		remainingLabel.setAlignment(SWT.RIGHT);
		GridData remainingLabelData = new GridData(SWT.FILL, SWT.FILL, true, false);
		remainingLabel.setLayoutData(remainingLabelData);

		// The bar goes below the label row and above the notification panel, following the order
		// in which the children are created.
		progressBar = getToolkit().createProgressBar(parent);

		GridData progressBarData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		progressBar.setLayoutData(progressBarData);

		this.notification = getToolkit().createDirectNotification("notification", parent, branding.isFlatTheme());
		// Grabs both directions, so the notification panel takes up whatever vertical space is
		// left.
		GridData notificationData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.notification.setLayoutData(notificationData);
	}

	// The monitor is built first, which requires progressBar; the job starts after a 250 ms delay,
	// and it registered itself as a pause listener on pauseParent when it was constructed.
	@Override
	public void startProcessors(IPausable pauseParent, List<Processor> processors)
	{
		GenericProgressJob progressJob = new GenericProgressJob(pauseParent, processors, createProgressMonitor());
		progressJob.schedule(250);
		this.progressJob = progressJob;
	}

	protected GenericProgressMonitor createProgressMonitor()
	{
		return new GenericProgressMonitor();
	}

	// Blocks the caller while the UI update runs through syncExec, then for up to 30 seconds while
	// the job winds down; canCancel is set to false first, so the cancel button turns disabled
	// before the wait.
	@Override
	public void cancelAndWait()
	{
		getContainer().getContainerDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				canCancel = false;
				getContainer().updateButtons(); // just to make sure canCancel influences every shell change
				final IConfigurationContext configurationContext = getContextProvider()
						.getContext(IConfigurationContext.class);
				String messageToDisplay = configurationContext.get(ShellCloseKeys.CLOSE_IN_PROGRESS_MESSAGE);
				progressLabel.setText(messageToDisplay);
			}
		});

		// Copied into a local because the job thread sets the field to null when its run ends.
		AbstractProgressJob progressJob = this.progressJob;
		if (progressJob != null)
		{
			progressJob.cancelAndWait();
		}
	}

	public boolean canCancel()
	{
		return canCancel;
	}

	// Updates the state only when it really changes. Example: with canCancel true, a call with
	// cancelBlocked true sets canCancel to false and refreshes the buttons, and a repeated call
	// with true returns at the equality check.
	@Override
	public void updateBlockCancel(boolean cancelBlocked)
	{
		if (cancelBlocked == !canCancel)
		{
			return;
		}
		canCancel = !cancelBlocked;
		updateBlockCancel();
	}

	// Reports true whenever cancelling is currently blocked, whether by a processor or by a cancel
	// already in progress.
	@Override
	public boolean blocksShellClose()
	{
		return !canCancel;
	}

	// A BREAK result that the module maps to a content page goes straight to that page; every
	// other case, including a BREAK without a content page, uses the superclass handling.
	@Override
	public SequenceResult goForward()
	{
		if (result.getType().equals(SequenceResultType.BREAK))
		{
			Object pageForBreak = getContainer().getModule().getPageForBreak(result);
			if (pageForBreak instanceof IContentPage)
			{
				return SequenceResult.createNext((IContentPage) pageForBreak);
			}
			// else fall-thru and let the usual handler do its thing
		}
		return super.goForward();
	}

	// Eclipse Job that also receives pause changes; subclasses supply a cancel that blocks until
	// the work stops.
	protected abstract static class AbstractProgressJob
		extends Job
		implements IPauseListener
	{
		public AbstractProgressJob(String name)
		{
			super(name);
		}

		protected abstract void cancelAndWait();
	}

	// Runs the processor list once, in order, on a background job thread, coordinating with
	// cancelling callers through cancelWait and with pause changes through pauseMutex.
	protected final class GenericProgressJob
		extends AbstractProgressJob
	{
		/**
		 * 30 * 1000 ms, so cancelAndWait gives up after 30 seconds.
		 */
		private static final long CANCEL_AND_WAIT_TIMEOUT = 30 * 1000;

		private List<Processor> processors;

		private final GenericProgressMonitor monitorToUse;
		/**
		 * Guards done, and is the object cancelAndWait waits on; run's finally block sets done
		 * while holding it.
		 */
		private final Object cancelWait = new Object();
		private boolean done = false;

		/**
		 * runProgressWithCancelBlocking waits on this while paused, and pauseUpdated notifies it
		 * on resume.
		 */
		private final Object pauseMutex = new Object();
		private IPausable pauseParent;

		public GenericProgressJob(IPausable pauseParent, List<Processor> processors,
				GenericProgressMonitor monitorToUse)
		{
			super("progress");

			// Marks the job as a system job rather than one started by the user.
			setSystem(true);
			setUser(false);

			this.pauseParent = pauseParent;
			// The registration lasts until the outer finally in run removes it.
			this.pauseParent.addPauseListener(this);
			this.processors = processors;
			this.monitorToUse = monitorToUse;
		}

		/**
		 * Holds cancelWait for the whole wait; wait releases the lock so that run's finally block
		 * can set done and notify.
		 */
		@Override
		protected void cancelAndWait()
		{
			synchronized (cancelWait)
			{
				InstallLog.sequence().log(Level.WARNING, "Progress has been canceled; notifying workers");

				// Marks the monitor canceled and clears the parent pause, so a processor blocked
				// in pauseIfNeeded returns and sees isCanceled as true.
				monitorToUse.setCanceled(true);
				monitorToUse.setPaused(false);

				if (done) // we've actually completed
				{
					return;
				}
				// Takes a snapshot so the loop below can tell when the job has moved past this
				// processor.
				Processor processorToCancel = runningProcessor;

                // A branched running processor makes this return at once, without calling
                // cancelAll and without waiting.
                if (processorToCancel != null && processorToCancel.isBranched()) {
                    return;
                }
				if (runningProcessor instanceof ICancelSupportProcessor)
				{
					// use the same layer to relay
					ICancelSupportProcessor processor = (ICancelSupportProcessor) runningProcessor;
					processor.cancelAll();
				}

				// we need to make sure that we don't exit until the given processor
				// we were running in originally is done
				final long startCancel = System.currentTimeMillis();
				// Stops when the job finishes, when runningProcessor changes, or when 30 s have
				// passed. The 100 ms timed wait polls, because run only notifies once it is done;
				// a processor that takes 2.5 s to react costs about 25 wake-ups.
				while (!done && runningProcessor == processorToCancel)
				{
					if (System.currentTimeMillis() - startCancel >= CANCEL_AND_WAIT_TIMEOUT)
					{
						// waited too long; stop waiting
						return;
					}

					try
					{
						cancelWait.wait(100);
					}
					catch (InterruptedException e)
					{
						// interrupt caught; just carry on
						// since the while will catch whether we really should
					}
				}
			}
		}

		@Override
		protected IStatus run(IProgressMonitor monitor)
		{
			// unregister the pause listener at the very end
			try
			{
				// Decides whether the finally block moves the container forward. It becomes true
				// only after the loop exits normally or a fatal-error jump is found, and
				// cancellation forces it back to false.
				boolean workAllowed = false;
				// Starts as the work of all processors and drops by each processor's share before
				// that processor runs. Example: 10, 20 and 5 units give 35; running the first
				// leaves 25, which a BACK result would flush.
				int workLeft = 0;
				for (Processor processor : processors)
				{
					workLeft += processor.getTotalWork();
				}

				// Simple class name of the current processor, used only in the fallback error
				// status; it is still null if the failure happens before the first processor.
				String currentProcessor = null;
				try
				{
					// The converted monitor spans the whole list; each processor then gets a child
					// sized to its own total work.
					SubMonitor subMonitor = SubMonitor.convert(monitorToUse, getTitle(), workLeft); // everything is
																									// worked

					InstallLog.sequence().log(Level.INFO, "Running up to [{0}] processors; total work [{1}]",
							new Object[] { processors.size(), workLeft });

					List<Processor> processorList = processors;
		            for(int current=0; current < processorList.size(); current++) {
		                Processor processor = processorList.get(current);
	                    // The label switches to this processor's text before cancellation is
	                    // checked, so it can change even on the iteration that breaks.
	                    updateProgressLabel(processor.getLabelForProgress(primaryProgressMessage));
	                    currentProcessor = processor.getClass().getSimpleName();

		                // check if we should still work
		                if (monitorToUse.isCanceled())
		                {
		                    break;
		                }

		                // give the remaining work to the progress bar
		                int workForProcessor = processor.getTotalWork();
		                InstallLog.sequence().log(Level.INFO, "Running processor [{0}]; work [{1}] of [{2}]",
		                        new Object[] { processor.getProcessorID(), workForProcessor, workLeft });
		                workLeft -= workForProcessor;

		                // run the processor
		                runningProcessor = processor;
		                result = runProgressWithCancelBlocking(subMonitor, processor, workForProcessor);

		                // A null result is treated as NEXT, and the loop goes on.
		                if (result == null)
		                {
		                    InstallLog.sequence().log(Level.WARNING,
		                            "Processor [{0}] returned null result; assuming all OK", processor.getProcessorID());
		                    result = SequenceResult.createNext();
		                }

		                // BREAK stops the loop without flushing the bar; goForward later looks for
		                // a page for this result.
		                if (result.getType().equals(SequenceResultType.BREAK))
		                {
		                    break;
		                }
		                else if (result.getType().equals(SequenceResultType.BACK))
		                {
		                    // flush the remaining progress bar work
		                    useRemainingWork(workLeft, subMonitor);
		                    break;
		                }
		                else if (result.getType() == SequenceResultType.JUMP)
		                {
		                    // skip to where we should continue
		                    ISequenceIdentifier sequenceIdentifier = result.getSequenceIdentifier();
		                    InstallLog.sequence().log(Level.INFO, "Skipping remaining processors; received jump to {0}",
		                            sequenceIdentifier);
		                    // Only on-identifier jumps run more processors here; any other jump
		                    // just flushes the bar and leaves result for the container to act on.
		                    if (sequenceIdentifier instanceof IOnIdentifier)
		                    {
		                        IOnIdentifier onID = (IOnIdentifier) sequenceIdentifier;

		                        // Looks first for on-processors the processor itself defines, then
		                        // for module-level ones.
		                        List<Processor> onProcessors = processor.getOnProcessors(onID.getOnIdentifier());
		                        if (onProcessors == null)
		                        {
		                            onProcessors = processor.getModule().getOnProcessors(onID.getOnIdentifier());
		                        }

		                        if (monitorToUse.isCanceled())
		                        {
		                            break;
		                        }

		                        if (onProcessors != null)
		                        {
		                            // Rescales what is left of the bar to the on-processors'
		                            // total; with 8 and 4 units the remaining bar is shared 12
		                            // ways.
		                            subMonitor.setWorkRemaining(getTotalWork(onProcessors));

		                            // run the onProcessors ourselves so they have the full
		                            // benefit of cancelSupport
		                            for (Processor onProcessor : onProcessors)
		                            {
		                                if (monitorToUse.isCanceled())
		                                {
		                                    break;
		                                }
		                                InstallLog.sequence().log(Level.INFO, "Running processor [{0}]",
		                                        onProcessor.getProcessorID());
		                                runningProcessor = onProcessor;
											// Runs through the same pause and cancel-block
											// handling as the main processors, with each
											// on-processor getting its own total work.
											SequenceResult onResult = runProgressWithCancelBlocking(subMonitor, onProcessor,
												onProcessor.getTotalWork());
		                                // a null result counts as NEXT, as for the main processors
		                                if (onResult != null && onResult.getType() != SequenceResultType.NEXT)
		                                {
		                                    // The first non-NEXT on-result replaces result; this
		                                    // break leaves only the inner loop, and the break
		                                    // after useRemainingWork ends the outer one.
		                                    result = onResult;
		                                    break;
		                                }
		                            }
		                            // The on-processors used up the bar, so the flush below is
		                            // skipped.
		                            workLeft = 0;
		                        }
		                    }
		                    // Reached with workLeft still above zero when no on-processors were
		                    // found or the identifier is not an on-identifier, which fills the bar
		                    // before leaving.
		                    useRemainingWork(workLeft, subMonitor);
		                    break;
		                }
		            }
		            InstallLog.sequence().log(Level.INFO, "Finished running available processors",
		                    processors.size());
		            workAllowed = true;
		        }
		        catch (SequenceTerminated terminate)
		        {
		            workAllowed = false;
		            getContainer().cleanup();
		        }
				catch (Exception e)
				{
					// we don't have a great deal of options here since there's no one to give feedback to
					// so just log what we can and bail out of here
					InstallLog.sequence().log(Level.WARNING, "Fatal error while processing procssor", e);

					// A CoreException keeps its own status; any other exception is wrapped in an
					// ERROR status that names the processor class.
					IStatus cause;
					if (e instanceof CoreException)
					{
						CoreException coreException = (CoreException) e;
						cause = coreException.getStatus();
					}
					else
					{
						cause = new Status(IStatus.ERROR, "com.privavik.pulse.installer.module.ui",
								"Unexpected error processing " + currentProcessor, e);
					}
					try
					{
						// The catch below covers the case where this page cannot get the error
						// context, so the error is then only logged.
						IUnexpectedErrorContext unexpectedErrorContext = getContextProvider()
								.getContext(IUnexpectedErrorContext.class);
						unexpectedErrorContext.addError(cause);
						unexpectedErrorContext.setFailurePoint("GeneralHandling");
						unexpectedErrorContext.setSimpleErrorDescription(cause.getMessage());
					}
					catch (UndeclaredTypedContextException undeclared)
					{
						// can't even store the error in the context
						InstallLog.sequence().log(Level.WARNING,
								"Could not add error to IUnexpectedErrorContext as it was not consumed");
					}
					// last chance: we are checking to see if we have a fatal error page
					try
					{
						// If a fatal-error target exists, result becomes a jump to it and the
						// finally block advances the container; the catch below covers the case
						// where it does not exist.
						result = createJumpResult("fatal-error");
						workAllowed = true;
					}
					catch (IllegalArgumentException iae)
					{
						// was not present
						workAllowed = false;
						try
						{
							// syncExec keeps the job thread blocked until the dialog is closed; if
							// finding the log fails, the message shown leaves out the path.
							final String logLocation = InstallLog.getLocationAndFlush().getAbsolutePath();
							Display.getDefault().syncExec(
									new DisplayErrorRunnable(
											"Fatal Unexpected Error",
											"An error occurred that could not be correctly handled; the details have been written to "
													+ "the installer log at:\n\n" + logLocation));
						}
						catch (IOException ioe)
						{
							Display.getDefault().syncExec(
									new DisplayErrorRunnable(
											"Fatal Unexpected Error",
											"An error occurred that could not be correctly handled; the details have been written to "
													+ "the installer log."));
						}
					}
				}
				finally
				{
					// Setting done under the lock keeps it consistent with cancelAndWait's checks;
					// a canceled run wakes the waiting canceller and never advances the container.
					synchronized (cancelWait)
					{
						done = true;
						if (monitorToUse.isCanceled())
						{
							cancelWait.notify();
							workAllowed = false;
						}
					}

					// The forward step is queued on the bar's UI thread, and only if the bar still
					// exists.
					if (workAllowed && !progressBar.isDisposed())
					{
						progressBar.getDisplay().asyncExec(new Runnable()
						{
							public void run()
							{
								getContainer().goForward();
							}
						});
					}
				}
				// Always returns OK; failures are reported through the error context or a dialog,
				// not through the job status.
				progressJob = null;
				return Status.OK_STATUS;
			}
			finally
			{
				// Removes the listener even when the body above throws.
				this.pauseParent.removePauseListener(this);
			}
		}

		/**
		 * Shows a modal error dialog on the container's shell; run only through syncExec from the
		 * job thread.
		 */
		private final class DisplayErrorRunnable
			implements Runnable
		{
			private final String title;
			private final String message;

			private DisplayErrorRunnable(String title, String message)
			{
				this.title = title;
				this.message = message;
			}

			public void run()
			{
				MessageDialog.openError(getContainer().getShell(), title, message); //$NON-NLS-1$
			}
		}

		/**
		 * Fills the rest of the bar visibly: it resets the remaining work to 10 ticks and adds one
		 * every 25 ms, about 250 ms in all, then marks the monitor done. When workLeft is zero or
		 * less, nothing happens.
		 */
		protected void useRemainingWork(int workLeft, SubMonitor subMonitor)
		{
			// use the remaining amount of work and force the progress bar to
			// flush its state
			if (workLeft > 0)
			{
				subMonitor.setWorkRemaining(10);
				for (int i = 0; i < 10; i++)
				{
					try
					{
						Thread.sleep(25);
					}
					catch (InterruptedException e)
					{
						// ignore
					}
					subMonitor.worked(1);
				}
				subMonitor.done();
			}
		}

		private SequenceResult runProgressWithCancelBlocking(SubMonitor subMonitor,
				Processor runWithProgress, int workForProcessor)
		{
			// if we're told to pause we wait until we get told otherwise
			synchronized (pauseMutex)
			{
				// The 100 ms timed wait checks the pause state again even if a notify from
				// pauseUpdated came before this thread started waiting.
				while (this.pauseParent.isPaused())
				{
					try
					{
						pauseMutex.wait(100);
					}
					catch (InterruptedException e)
					{
						// ignore the interruption; the loop checks the pause state again
					}
				}
			}
			// Uses runningProcessor rather than the parameter, so callers must assign
			// runningProcessor to this processor first, as both call sites in run do.
			runningProcessor.setPaused(this.pauseParent.isPaused());

			// check if it needs to block cancel
			ICancelBlockingProcessor cancelBlockingProcessor = null;
			// Only cancel-blocking processors recompute canCancel; for any other processor,
			// canCancel keeps the value it already had.
			if (runWithProgress instanceof ICancelBlockingProcessor)
			{
				cancelBlockingProcessor = (ICancelBlockingProcessor) runWithProgress;
				boolean originalCanCancel = canCancel;
				canCancel = !cancelBlockingProcessor.isCancelBlocked();
				if (originalCanCancel != canCancel)
				{
					updateBlockCancel();
				}
				// Lets the processor change its blocking while it runs, through
				// updateBlockCancel(boolean).
				cancelBlockingProcessor.setBlockedCallback(GenericProgressPage.this);
			}

			// check if the processor knows how to handle progress
			IProgressAwareProcessor progressAwareProcessor = null;
			if (runWithProgress instanceof IProgressAwareProcessor)
			{
				progressAwareProcessor = (IProgressAwareProcessor) runWithProgress;
				progressAwareProcessor.setProgressCallback(GenericProgressPage.this);
			}

			// run the action
			SequenceResult toReturn =
					runWithProgress.run(subMonitor.newChild(workForProcessor));

			// clear callbacks we've set
			if (cancelBlockingProcessor != null)
			{
				// Callbacks are detached after a normal return, so a finished processor no longer
				// reaches this page.
				cancelBlockingProcessor.setBlockedCallback(null);
			}
			if (progressAwareProcessor != null)
			{
				progressAwareProcessor.setProgressCallback(null);
			}

			return toReturn;
		}

		/*
		 * @see com.privavik.pulse.installer.machine.IPauseListener#pauseUpdated(com.privavik.pulse.installer
		 * .machine .IPausable, boolean)
		 */
		@Override
		public void pauseUpdated(IPausable source, boolean paused)
		{
			if (runningProcessor != null)
			{
				runningProcessor.setPaused(paused);
			}
			monitorToUse.setPaused(paused);
			if (!paused)
			{
				synchronized (pauseMutex)
				{
					pauseMutex.notify();
				}
			}
		}
	}

	// Progress monitor that shows work on progressBar through asyncExec, and holds the calling
	// worker thread in pauseIfNeeded while a pause is active.
	protected class GenericProgressMonitor
		implements IProgressMonitor
	{
		protected Display display;
		/**
		 * Kept as a double and cut to an int for display; 0.4 then 0.7 gives 1.1, shown as 1.
		 */
		protected double worked = 0;
		private boolean canceled = false;
		private boolean pausedByParent;

		public GenericProgressMonitor()
		{
			display = progressBar.getDisplay();
		}

		public void setPaused(boolean paused)
		{
			this.pausedByParent = paused;
		}

		/**
		 * Does nothing once the display is disposed or the monitor is canceled; otherwise it waits
		 * out any pause, then resets the bar to the range 0 to totalWork.
		 */
		public void beginTask(String name, final int totalWork)
		{
			if (display.isDisposed())
				return;

			if (canceled)
				return;

			pauseIfNeeded();

			// we don't have a good way right now to tell when a processor
			// has finished saying "I'm done".
			display.asyncExec(new Runnable()
			{
				public void run()
				{
					progressBar.setMinimum(0);
					progressBar.setSelection(0);
					progressBar.setMaximum(totalWork);
				}
			});
		}

		/**
		 * Does nothing, so the bar keeps its last selection.
		 */
		public void done()
		{
		}

		/**
		 * Waits out any pause, then adds the work even when canceled, so that setCanceled shows
		 * the real amount; the UI update checks again for disposal because it runs later.
		 */
		public synchronized void internalWorked(final double work)
		{
			if (display.isDisposed())
				return;

			pauseIfNeeded();

			worked += work;
			if (canceled)
				return;

			display.asyncExec(new Runnable()
			{
				public void run()
				{
					if (progressBar.isDisposed()) // in case we happen to disappear after ever being pushed onto calling
													// thread
						return;
					progressBar.setSelection((int) worked);
				}
			});
		}

		public void setTaskName(String name)
		{
			// we don't show the task name right now
		}

		public synchronized void subTask(String name)
		{
			// we don't show the sub task name
		}

		public synchronized void worked(int work)
		{
			internalWorked(work);
		}

		/**
		 * Callers that poll for cancellation are held here during a pause, which stops processors
		 * at their next check.
		 */
		public boolean isCanceled()
		{
			pauseIfNeeded();

			return canceled;
		}

		/**
		 * The flag takes effect at once; the bar is then switched to the paused state and redrawn
		 * with the current amount of work on the UI thread.
		 */
		public void setCanceled(boolean value)
		{
			canceled = value;

			// this update to the progress bar can happen asynchronously
			// in case the caller decides to do something very intensive
			display.asyncExec(new Runnable()
			{
				public void run()
				{
					if (progressBar.isDisposed())
						return;
					if (canceled)
					{
						progressBar.setState(SWT.PAUSED);
					}
					int selection = (int) worked;
					progressBar.setSelection(selection);
				}
			});
		}

		/**
		 * Sleeps in 50 ms steps while either pause flag is set and ignores any exception from the
		 * sleep; cancelAndWait clears only pausedByParent.
		 */
		private void pauseIfNeeded()
		{
			while (pausedByUserInterface || pausedByParent)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/*
	 * @see com.privavik.pulse.installer.processor.IProgressVisualization#getRunningProcessor()
	 */
	@Override
	public Processor getRunningProcessor()
	{
		// Returns the processor the job thread started last, which may already have finished.
		return runningProcessor;
	}

	// May be called from any thread; hiding is queued on the notification's UI thread unless the
	// panel is already disposed.
	public void hideNotification()
	{
		if (!notification.isDisposed())
		{
			notification.getDisplay().asyncExec(new HideNotificationRunnable());
		}
	}

	private final class HideNotificationRunnable
		implements Runnable
	{

		@Override
		public void run()
		{
			notification.setVisible(false);
		}
	}

	// Only the keys are captured here; text and images are resolved later on the UI thread by
	// ShowNotificationRunnable.
	public void showNotification(ImageKey imageKey, TextKey messageKey, ImageKey buttonImageKey,
			TextKey buttonToolTipKey, Runnable runnable, IScopedContextProvider contextProvider)
	{
		if (!notification.isDisposed())
		{
			notification.getDisplay().asyncExec(
					new ShowNotificationRunnable(imageKey, messageKey, buttonImageKey, buttonToolTipKey, runnable,
							contextProvider));
		}
	}

	private final class ShowNotificationRunnable
		implements Runnable
	{
		private final Runnable buttonRunnable;
		private final ImageKey imageKey;
		private final TextKey messageKey;
		private final ImageKey buttonImageKey;
		private final TextKey buttonToolTipKey;
		private final IScopedContextProvider provider;

		public ShowNotificationRunnable(ImageKey imageKey, TextKey messageKey, ImageKey buttonImageKey,
				TextKey buttonToolTipKey, Runnable buttonRunnable, IScopedContextProvider provider)
		{
			this.imageKey = imageKey;
			this.messageKey = messageKey;
			this.buttonImageKey = buttonImageKey;
			this.buttonToolTipKey = buttonToolTipKey;
			this.buttonRunnable = buttonRunnable;
			this.provider = provider;
		}

		/**
		 * Text comes from the given provider's configuration context, while images come from this
		 * page's IImagesContext bound to that provider.
		 */
		@Override
		public void run()
		{
			// get the regular text values
			IConfigurationContext configurationContext = provider
					.getContext(IConfigurationContext.class);
			String message = configurationContext.get(messageKey);
			String buttonToolTip = configurationContext.get(buttonToolTipKey);

			// get the images
			IImagesContext imagesContext = getContextProvider().getContext(IImagesContext.class)
					.getBoundTo(provider);
			Image image1 = imagesContext.get(imageKey);
			Image image2 = imagesContext.get(buttonImageKey);

			// tell the notification control to show its notification
			notification.show(image1, message, image2, buttonToolTip, buttonRunnable);
			notification.setVisible(true);
		}
	}

	// Sets the text of the details label on its UI thread; it does not make the label visible
	// again after hideDetails.
	public void showDetails(String message)
	{
		if (!remainingLabel.isDisposed())
		{
			remainingLabel.getDisplay().asyncExec(new RemainingLabelRunnable(message));
		}
	}

	private final class RemainingLabelRunnable
		implements Runnable
	{
		private final String message;

		private RemainingLabelRunnable(String message)
		{
			this.message = message;
		}

		@Override
		public void run()
		{
			remainingLabel.setText(message);
			// Forces an immediate repaint, so the new text appears without waiting for the next
			// paint event.
			remainingLabel.update();
		}
	}

	// Hides the details label on its UI thread; the label stays hidden, because showDetails only
	// changes its text.
	@Override
	public void hideDetails()
	{
		if (!remainingLabel.isDisposed())
		{
			remainingLabel.getDisplay().asyncExec(new HideRemainingLabelRunnable());
		}
	}

	private final class HideRemainingLabelRunnable
		implements Runnable
	{
		@Override
		public void run()
		{
			remainingLabel.setVisible(false);
		}
	}
}
