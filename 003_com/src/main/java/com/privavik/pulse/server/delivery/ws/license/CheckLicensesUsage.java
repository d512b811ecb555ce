/*
 * Brings license alerts in line with current license usage. For each license group, check raises,
 * updates or stops an overage alert. It also notes whether any group in use has expired or will
 * expire within 14 days. After the loop it raises or updates a single expired alert and a single
 * about-to-expire alert, or closes the earlier one. The list of overage events is shared by the
 * loop: every matched event is removed from it, so the final loop closes only stale alerts.
 */
package com.privavik.pulse.server.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.status.DeliveryStatus;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.common.SoftwareUsageServices;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CheckLicensesUsage {

	/**
	 * These three codes mark this class's alerts so that existing events can be found again
	 * through getEventsMatching.
	 */
	private final int USAGE_ALERT_CODE = 0x1c9ea421;

	private final int EXPIRED_ALERT_CODE = 0x1c9ea422;

	private final int ABOUT_TO_EXPIRE_ALERT_CODE = 0x1c9ea423;

	/**
	 * Loaded on the first isInUse call and kept for the life of the instance; AddLicenseServlet
	 * and DeleteLicenseServlet each create a new instance, so every check they run loads the list
	 * afresh.
	 */
	private List<String> packsInUse;

	public void check() {
		boolean expiredFound = false;
		boolean aboutToExpireFound = false;
		SortedSet<LicenseUsage> calculateLicensesUsage = LicenseUsageHelper.getInstance()
				.calculateLicensesUsage();
		List<AlertEvent> eventsMatching = EventsService.getInstance()
				.getEventsMatching(USAGE_ALERT_CODE);
		List<AlertEvent> expiredEvents = EventsService.getInstance()
				.getEventsMatching(EXPIRED_ALERT_CODE);
		// Only the first event for each expiration code is reused; any further events with that
		// code are left untouched.
		AlertEvent expiredEvent = null;
		if (!expiredEvents.isEmpty())
			expiredEvent = expiredEvents.get(0);
		List<AlertEvent> aboutToExpire = EventsService.getInstance()
				.getEventsMatching(ABOUT_TO_EXPIRE_ALERT_CODE);
		AlertEvent aboutToExpireEvent = null;
		if (!aboutToExpire.isEmpty())
			aboutToExpireEvent = aboutToExpire.get(0);
		for (LicenseUsage licenseUsage : calculateLicensesUsage) {
			checkUsage(licenseUsage, eventsMatching);
			// Once an expired group is found, both later checks are skipped, so no about-to-expire
			// alert is raised and an existing one is closed by manageExpirationAlerts.
			if (!expiredFound) {
				expiredFound = checkExpired(licenseUsage);
			}
			if (!expiredFound && !aboutToExpireFound) {
				aboutToExpireFound = checkAboutToExpire(licenseUsage);
			}
		}
		manageExpirationAlerts(expiredFound, expiredEvent,
				"Licenses expired; contact your administrator...",
				"Licenses were expired from {0} to {1}.", EXPIRED_ALERT_CODE);
		manageExpirationAlerts(aboutToExpireFound, aboutToExpireEvent,
				"Licenses about to expire; contact your administrator...",
				"No more licenses about to expire",
				ABOUT_TO_EXPIRE_ALERT_CODE);
		// Each event left here matched no current overage message, because matched events were
		// removed by updateAlert or hideAlert.
		for (AlertEvent event : eventsMatching) {
			stopAlert(event);
		}
	}

	/**
	 * Alerts are matched on the full message, so an alert is reused only when usage, seats and
	 * group are all unchanged. Example: an alert for "5 of 3" does not match "6 of 3", so a new
	 * alert is published and the old one is closed at the end of check. Usage equal to the seat
	 * count is not an overage.
	 */
	private void checkUsage(LicenseUsage licenseUsage,
			List<AlertEvent> eventsMatching) {
		String message = MessageFormat.format(
				"You are using {0} of {1} licenses of {2}; add more licenses",
				licenseUsage.getUsage(), licenseUsage.getSeatsCount(),
				licenseUsage.getLicenseGroup());
		if (licenseUsage.getUsage() > licenseUsage.getSeatsCount()) {
			DeliveryLog.admin().log(
					Level.WARNING,
					MessageFormat.format("Licenses for {0} are over used",
							licenseUsage.getLicenseGroup()));
			Alert alert = new Alert();
			alert.setStartedAt(System.currentTimeMillis());
			// The group name goes into the extra data so that stopAlert can name the group in its
			// closing message.
			alert.setStatus(new DeliveryStatus(IStatus.WARNING,
					Activator.PLUGIN_ID, USAGE_ALERT_CODE, message,
					MessageFormat.format("License overage: {0}",
							licenseUsage.getLicenseGroup()), null,
					licenseUsage.getLicenseGroup()));
			alert.setProgress(-1);
			AlertEvent eventMatching = getAlertMatchingMessage(eventsMatching,
					message);
			if (eventMatching == null){
				showAlert(alert);
			}
			else{
				updateAlert(eventsMatching, alert, eventMatching);				
			}
		} else
			hideAlert(eventsMatching, message);
	}

	/**
	 * Expired means the last expiration time is at or before now and the group is in use.
	 */
	private boolean checkExpired(LicenseUsage licenseUsage) {
		long currentTimeMillis = System.currentTimeMillis();
		if ((licenseUsage.getLastExpirationDate() - currentTimeMillis) <= 0
				&& isInUse(licenseUsage))
			return true;
		return false;
	}

	/**
	 * The window is 14*24*60*60*1000 = 1,209,600,000 ms, which still fits in an int; a group that
	 * has already expired also falls inside it.
	 */
	private boolean checkAboutToExpire(LicenseUsage licenseUsage) {
		long currentTimeMillis = System.currentTimeMillis();
		// Warn 14 days prior.
		if ((licenseUsage.getLastExpirationDate() - currentTimeMillis) <= 14 * 24 * 60 * 60 * 1000
				&& isInUse(licenseUsage))
			return true;
		return false;
	}

	private boolean isInUse(LicenseUsage licenseUsage) {
		if (packsInUse == null)
			packsInUse = SoftwareUsageServices.getPacksInUse();
		return (packsInUse.contains(licenseUsage.getLicenseGroup()));
	}

	/**
	 * When the condition holds, it publishes a new alert or overwrites the existing one with the
	 * same id. Otherwise an existing event becomes an info status built from message2 and its
	 * start and stop times; the expired text fills {0} and {1}, and the about-to-expire text has
	 * no placeholders.
	 */
	private void manageExpirationAlerts(boolean expiredFound,
			AlertEvent expiredEvent, String message, String message2,
			int alerCode) {
		if (expiredFound) {
			String text = message;
			Alert alert = new Alert();
			alert.setStartedAt(System.currentTimeMillis());
			alert.setStatus(new DeliveryStatus(IStatus.WARNING,
					Activator.PLUGIN_ID, alerCode, text, null));
			alert.setProgress(-1);
			if (expiredEvent == null)
				showAlert(alert);
			else
				updateAlert(null, alert, expiredEvent);
		} else {
			if (expiredEvent != null && message2 != null) {
				expiredEvent.getAlert().setStoppedAt(System.currentTimeMillis());
				SimpleDateFormat df = new SimpleDateFormat();
				String s1 = df.format(new Date(expiredEvent.getAlert()
						.getStartedAt()));
				String s2 = df.format(new Date(expiredEvent.getAlert()
						.getStoppedAt()));
				String text = MessageFormat.format(
						message2, s1, s2);
				stopExpirationAlert(expiredEvent, text);
			}
		}
	}

	/**
	 * Removes the event from the list so that the final loop in check does not close it a second
	 * time.
	 */
	private void hideAlert(List<AlertEvent> eventsMatching, String message) {
		AlertEvent event = getAlertMatchingMessage(eventsMatching, message);
		if (event != null) {
			stopAlert(event);
			eventsMatching.remove(event);
		}
	}

	/**
	 * Copying the old id lets the event service replace the same alert instead of adding a new
	 * one; expiration alerts pass null because they are not kept in a pending list.
	 */
	private void updateAlert(List<AlertEvent> pendingEvents, Alert alert, AlertEvent eventMatching) {
		alert.setId(eventMatching.getAlert().getId());
		eventMatching.setAlert(alert);
		EventsService.getInstance().update(eventMatching);
		if (pendingEvents != null) pendingEvents.remove(eventMatching);

	}

	private void showAlert(Alert alert) {
		alert.setId(Alert.assignNextID());
		AlertEvent alertEvent = new AlertEvent();
		alertEvent.setAlert(alert);
		EventsService.getInstance().publish(alertEvent);
	}

	private AlertEvent getAlertMatchingMessage(List<AlertEvent> eventsMatching,
			String message) {
		for (Iterator<AlertEvent> iterator = eventsMatching.iterator(); iterator
				.hasNext();) {
			AlertEvent alertEvent = iterator.next();
			if (alertEvent.getAlert().getStatus().getMessage().equals(message))
				return alertEvent;

		}
		return null;
	}

	private void stopExpirationAlert(AlertEvent expiredEvent, String message) {
		expiredEvent.getAlert().setStatus(
				new Status(IStatus.INFO, Activator.PLUGIN_ID,
						message));
		EventsService.getInstance().update(expiredEvent);
	}

	/**
	 * The closing text names the group from the DeliveryStatus extra data, or an empty name if
	 * there is none; both times use SimpleDateFormat's default pattern for the default locale.
	 */
	private void stopAlert(AlertEvent event) {
		event.getAlert().setStoppedAt(System.currentTimeMillis());
		String groupName = "";
		if (event.getAlert().getStatus() instanceof DeliveryStatus) {
			DeliveryStatus st = (DeliveryStatus) event.getAlert().getStatus();
			if (st.getExtraData() != null)
				groupName = st.getExtraData();
				
		}
		SimpleDateFormat df = new SimpleDateFormat();
		String s1 = df
				.format(new Date(event.getAlert().getStartedAt()));
		String s2 = df
				.format(new Date(event.getAlert().getStoppedAt()));
		event.getAlert().setStatus(new Status(IStatus.INFO,Activator.PLUGIN_ID,MessageFormat.format("{0} license usage exceeded from {1} until {2}.", groupName, s1, s2)));
		EventsService.getInstance().update(event);
	}

}
