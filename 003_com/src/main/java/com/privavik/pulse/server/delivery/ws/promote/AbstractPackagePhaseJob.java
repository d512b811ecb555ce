/*
 * Runs one phase of a package promotion as an Eclipse background job and reports its progress and
 * outcome as an alert event through EventsService. Subclasses supply the alert id, title and
 * result messages. They call setupProgressNotifierJob before starting work, which creates and
 * publishes the alert and schedules the job that relays progress. At the end they call
 * notifyResult, which turns the final status into the alert's closing state and republishes the
 * event. The alert event and progressJob are only set by setupProgressNotifierJob, so cancelPhase
 * and notifyResult depend on it having run first.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

@SuppressWarnings("restriction")
public abstract class AbstractPackagePhaseJob extends Job {
	protected final DeliveryPackage deliveryPackage;
	/**
	 * Holds the alert for this phase; it is assigned in setupAlert and later mutated and
	 * republished by notifyResult.
	 */
	protected AlertEvent event;
	/**
	 * Assigned only in setupProgressNotifierJob; cancelPhase works through it.
	 */
	protected PackagePromotionProgressJob progressJob;
	protected ModelTransaction transaction;
	protected File workingDirectory;
	protected PackagePromotion promotion;
	protected final File targetDirectory;

	public AbstractPackagePhaseJob(String name, DeliveryPackage deliveryPackage, PackagePromotion promotion,
			File workingDirectory, File targetDirectory, ModelTransaction transaction) {
		super(name);
		this.deliveryPackage = deliveryPackage;
		this.promotion = promotion;
		this.workingDirectory = workingDirectory;
		this.targetDirectory = targetDirectory;
		this.transaction = transaction;
		this.workingDirectory = workingDirectory;
	}

	protected abstract String getOkNotifyMessage();

	protected abstract String getCancelledNotifyMessage();

	protected abstract String getErrorNotifyMessage();

	protected abstract String getAlertId();

	protected abstract String getAlertTitle();

	/**
	 * The alert must exist before the notifier is built, because the notifier wraps the event. The
	 * returned SubMonitor spreads totalWork units over progressJob, which is scheduled before the
	 * monitor is handed back.
	 */
	protected SubMonitor setupProgressNotifierJob(int totalWork) {
		setupAlert();
		progressJob = new PackagePromotionProgressJob(
				new EventProgressNotifier(event, deliveryPackage.getBranding().getTitle()));
		SubMonitor monitor = SubMonitor.convert(progressJob, totalWork);
		progressJob.schedule();
		return monitor;
	}

	/**
	 * Precondition: setupProgressNotifierJob has already run, since progressJob is assigned there.
	 */
	public void cancelPhase() {
		progressJob.setCanceled(true);
	}

	/**
	 * Maps the outcome onto the alert. An INFO status is kept as it is. CANCEL becomes INFO with
	 * the cancelled message. Any other non-OK status ends as an ERROR naming the package title.
	 * Null or OK becomes INFO with the OK message.
	 */
	protected void notifyResult(IStatus status) {
		if (this.promotion != null) {
			promotion.setStatus(status);
		}
		event.getAlert().setStoppedAt(System.currentTimeMillis());
		// INFO is tested first because an INFO status is not OK and would otherwise fall into the
		// error branch.
		if (status != null && status.matches(IStatus.INFO)) {
			event.getAlert().setStatus(status);
		} else if (status != null && !status.isOK()) {
			if (status.matches(IStatus.CANCEL)) {
				event.getAlert().setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, getCancelledNotifyMessage()));
				event.getAlert().setStoppedAt(System.currentTimeMillis());
				event.getAlert().setProgress(1.0);
			} else {
				event.getAlert().setProgress(1.0);
				event.getAlert().setStatus(status);
				event.getAlert().setStoppedAt(System.currentTimeMillis());
				event.getAlert().setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error building "
						+ deliveryPackage.getBranding().getTitle()));
			}
		} else {
			event.getAlert().setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, getOkNotifyMessage()));
			event.getAlert().setStoppedAt(System.currentTimeMillis());
			event.getAlert().setProgress(1.0);
		}
		EventsService.getInstance().update(event);
	}

	protected abstract String getFailTitle();

	/**
	 * Each call takes a fresh alert id and replaces the event, which is sent with publish;
	 * notifyResult later sends it with update.
	 */
	protected void setupAlert() {
		Alert alert = new Alert();
		alert.setId(Alert.assignNextID());
		alert.setStartedAt(System.currentTimeMillis());
		alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, getAlertTitle()));
		alert.setProgress(0.0);
		// Keys the alert by the subclass's alert id together with the package id.
		alert.setIdentifier(new BackgroundTaskIdentifier(getAlertId(), deliveryPackage.getId()));
		event = new AlertEvent();
		event.setAlert(alert);
		EventsService.getInstance().publish(event);
	}

	public PackagePromotion getPromotion() {
		return promotion;
	}
}
