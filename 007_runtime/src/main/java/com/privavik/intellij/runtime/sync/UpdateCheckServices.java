/*
 * Decides how strictly a pending update must be applied, and schedules the next update check.
 * getUpdateEnforcement compares the current and latest packages from the
 * DeliveryIntellijUpdateServices singleton and returns an EnforcementRule chosen by operation
 * mode, snapshots and the latest package's applicability delay in days since promotion. The
 * scheduling methods read per-package timestamps from the properties config file, keyed by the
 * current package's GUID, and pick a randomized interval by check frequency. The debug system
 * property replaces those intervals with 30 seconds.
 */
package com.privavik.intellij.runtime.sync;

import com.privavik.intellij.runtime.ConfigurationVersion;
import com.privavik.intellij.runtime.DeliveryIntellijUpdateServices;
import com.privavik.intellij.runtime.net.EnforcementRule;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageSnapshot;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryUpdateCheckFrequency;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateCheckServices {
	
	public enum OperationMode {
		OFFERING_UPDATES_IN_NOTIFICATION,
		OFFERING_UPDATES_IN_DIALOG,
		APPLYING_UPDATES,
		LOGGING_IN
	}
	
	/**
	 * Read once when the class loads, so the property must be set to "true" before first use to
	 * get the 30 s debug intervals.
	 */
	private static final boolean DEBUG = "true".equals(System.getProperty("com.privavik.pulse.client.delivery.runtime.update.check.debug"));
	
	/**
	 * All durations are milliseconds; the int products stay well within range before widening to
	 * long.
	 */
	private static final long FIFTY_MINS = 50*60*1000;
	private static final long TWENTY_MINS = 20*60*1000;
	private static final long HOUR = 60*60*1000;
	private static final long HALF_HOUR = 30*60*1000;
	
	private static final long STARTUP_CHECK_INTERVAL = 30*1000; //30s
	private static final long DEBUG_CHECK_INTERVAL = 30*1000; //30s

	private static boolean hasWarnedAboutBadFrequency = false;
	
	/**
	 * Null arguments fall back to the service's CURRENT and LATEST packages, and a missing latest
	 * package falls back to the current one. With no current package at all, the result is (false,
	 * true, -1).
	 */
	public static EnforcementRule getUpdateEnforcement(BundledDeliveryPackage currentPackage, BundledDeliveryPackage latestPackage, OperationMode mode){
		
		if (currentPackage==null) currentPackage = DeliveryIntellijUpdateServices.getInstance().getDeliveryPackage(ConfigurationVersion.CURRENT);
		if (latestPackage==null) latestPackage = DeliveryIntellijUpdateServices.getInstance().getDeliveryPackage(ConfigurationVersion.LATEST);
		if (latestPackage==null) latestPackage = currentPackage; 
		
		if (currentPackage==null){
			return new EnforcementRule(false, true, -1);
		}
		
		// In notification mode, a current version that appears among the latest package's snapshot
		// versions ends the method before the delay is examined.
		if (mode == OperationMode.OFFERING_UPDATES_IN_NOTIFICATION){
			if (latestPackage.getSnapshots() != null) {
				for (BundledDeliveryPackageSnapshot next : latestPackage.getSnapshots()) {
					if (next.getVersion().equals(currentPackage.getPackageVersion())) {
						return new EnforcementRule(false, true, -1);
					}	
				}
			}
		} else if ((mode == OperationMode.OFFERING_UPDATES_IN_DIALOG)) {
			// In dialog mode, any non-empty snapshot list short-circuits, whatever versions it
			// holds.
			if (latestPackage.getSnapshots() != null && !latestPackage.getSnapshots().isEmpty()) {
				return new EnforcementRule(false, true, -1);
			}
		}
		
		// A negative delay returns (false, true, -1) and a zero delay returns (true, false, 0);
		// only a positive delay is compared with the promotion date.
		int updateDelay = latestPackage.getSecurity().getUpdateApplicabilityDelay();

		if (updateDelay < 0){
			return new EnforcementRule(false, true, -1);
		}
		
		if (updateDelay == 0){
			return new EnforcementRule(true, false, 0);
		}
		
		long dateDiff = System.currentTimeMillis() - latestPackage.getPromotedOn();
		//delay diff in milis - convert to days
		long diffDays = dateDiff / (24*60*60*1000);
		long daysToApply = updateDelay - diffDays;
		return new EnforcementRule(daysToApply < 0, false, (int)daysToApply+1);
	}
		
	/**
	 * Returns a delay in milliseconds from now, not an absolute time.
	 */
	public static long calculateNextUpdateCheck(boolean onStartup) {
		long nextAttempt = calculateNextAttempt(getLastSuccessfulUpdateCheck());
		nextAttempt = validateStartupAttempt(nextAttempt, onStartup);
		return nextAttempt;
	}
	
	/**
	 * The key is "<GUID>.last.update.success". Returns -1 when the file cannot be read or the key
	 * is absent; a non-numeric value throws NumberFormatException.
	 */
	public static long getLastSuccessfulUpdateCheck() {
		DeliveryIntellijUpdateServices instance = DeliveryIntellijUpdateServices.getInstance();		
		Properties properties = instance.readPropertiesConfigFile();
		BundledDeliveryPackage deliveryPackage = instance.getDeliveryPackage(ConfigurationVersion.CURRENT);
		String propertyKey = MessageFormat.format("{0}.last.update.success", deliveryPackage.getGUID());
		if (properties != null)
			if (properties.containsKey(propertyKey))
				return Long.valueOf(properties.getProperty(propertyKey)).longValue();
			
		return -1;
	}	
	
	public static void updateLastUpdateAttemptPreference() {
		DeliveryIntellijUpdateServices instance = DeliveryIntellijUpdateServices.getInstance();		
		instance.updateLastUpdateAttemptPreference(instance.getDeliveryPackage(ConfigurationVersion.CURRENT));
	}
	
	public static void updateLastSuccessfulUpdateCheckPreference() {
		DeliveryIntellijUpdateServices instance = DeliveryIntellijUpdateServices.getInstance();		
		instance.updateLastSuccessfulUpdateCheckPreference(instance.getDeliveryPackage(ConfigurationVersion.CURRENT));
	}
		
	/**
	 * With the fixed WEEKLY frequency, this is eight times a 50–70 minute random value, i.e.
	 * 400–560 minutes.
	 */
	public static long calculateNextUpdateCheckOnNetworkError(){
		long threshold = STARTUP_CHECK_INTERVAL;
		BundledDeliveryUpdateCheckFrequency frequency = getFrequency();

		if (DEBUG)
			return DEBUG_CHECK_INTERVAL;
		
		switch (frequency){
			case HOURLY: threshold = getHalfHourThreadsholdValue(); break;
			case DAILY: threshold = getHourlyThreadsholdValueWithRandom()*2; break;
			case WEEKLY: threshold = getHourlyThreadsholdValueWithRandom()*8; break;
			default:
				break;
		}
		
		return threshold;
	}	
	
	/**
	 * Notifies when no timestamp is stored (or it is not positive), or when the last notice is
	 * older than the threshold: 16 days for WEEKLY, 30 s in debug mode.
	 */
	public static boolean shouldNotifyServerUnavailable(){
		long lastNotification = getLastOfflineServerNotification();
		
		long threshold = STARTUP_CHECK_INTERVAL;
		if (!DEBUG){
			BundledDeliveryUpdateCheckFrequency frequency = getFrequency();
			switch (frequency){
				case HOURLY: threshold = dayInMillis(); break;
				case DAILY: threshold = dayInMillis()*4; break;
				case WEEKLY: threshold = dayInMillis()*16; break;
				default:
					break;
			}
		}
		
		if (lastNotification <=0)
			return true;
		
		return System.currentTimeMillis() - lastNotification > threshold;
	}
	
	public static void updateLastServerUnavailableNotificationPreference() {
		DeliveryIntellijUpdateServices instance = DeliveryIntellijUpdateServices.getInstance();		
		instance.updateLastServerUnavailableNotificationPreference(instance.getDeliveryPackage(ConfigurationVersion.CURRENT));
	}
	
	/**
	 * Same lookup as getLastSuccessfulUpdateCheck, but with the "<GUID>.last.server.offline" key.
	 */
	private static long getLastOfflineServerNotification(){
		DeliveryIntellijUpdateServices instance = DeliveryIntellijUpdateServices.getInstance();		
		Properties properties = instance.readPropertiesConfigFile();
		BundledDeliveryPackage deliveryPackage = instance.getDeliveryPackage(ConfigurationVersion.CURRENT);
		String propertyKey = MessageFormat.format("{0}.last.server.offline", deliveryPackage.getGUID());
		if (properties != null)
			if (properties.containsKey(propertyKey))
				return Long.valueOf(properties.getProperty(propertyKey)).longValue();
		
		return -1;
	}
	
	/**
	 * Every switch on this value takes its WEEKLY case.
	 */
	private static BundledDeliveryUpdateCheckFrequency getFrequency(){
		return BundledDeliveryUpdateCheckFrequency.WEEKLY;
	}
	
	/**
	 * Re-reads the stored success time rather than taking it as a parameter. On startup, if the
	 * last recorded success is older than 14 days (one minute in debug mode), the computed delay
	 * is replaced with 30 s.
	 */
	private static long validateStartupAttempt(long nextAttempt, boolean startup){
		long lastUpdateCheck = getLastSuccessfulUpdateCheck();
		
		//this should be on startup only and should be a second chance.
		if (startup && lastUpdateCheck != -1){
			BundledDeliveryUpdateCheckFrequency frequency = getFrequency();
			long now = System.currentTimeMillis();
			long elapsedTime = now - lastUpdateCheck;
			
			if (DEBUG){
				if (elapsedTime  > 60*1000) { //more than 1 min in debug mode
					nextAttempt = STARTUP_CHECK_INTERVAL;
				}
			}else{
				switch (frequency){
					case HOURLY: if (elapsedTime > dayInMillis()) nextAttempt = STARTUP_CHECK_INTERVAL; break;
					case DAILY: if (elapsedTime > dayInMillis()*7) nextAttempt = STARTUP_CHECK_INTERVAL; break;
					case WEEKLY: if (elapsedTime > dayInMillis()*14) nextAttempt = STARTUP_CHECK_INTERVAL; break;
					default:
						break;
				}
			}
						
		}
		
		return nextAttempt;
	}
	
	/**
	 * If the last attempt plus the threshold is still in the future, only the remaining part is
	 * returned. Example: a 7-day threshold with the last success 2 days ago gives 5 days. If the
	 * last success was 10 days ago, the full fresh threshold is returned, not zero. If computing
	 * the threshold throws, the 30 s default is kept and the failure is logged.
	 */
	private static long calculateNextAttempt(long lastUpdateAttempt) {		
		long nextAttempt = STARTUP_CHECK_INTERVAL;
		long now = System.currentTimeMillis();
		try {
			nextAttempt = getThreadsholdWithRandom();
			if (lastUpdateAttempt > 0 && (lastUpdateAttempt+nextAttempt)>now)
				nextAttempt = lastUpdateAttempt + nextAttempt - now;
		} catch (Exception e) {
			Logger.getLogger(UpdateCheckServices.class.getName()).log(Level.INFO, "Unable to calculate next update check attempt", e); //$NON-NLS-1$
		}

		return nextAttempt;
	}	

	/**
	 * The switch has no default case, so a frequency without a matching case keeps the 30 s
	 * starting value.
	 */
	private static long getThreadsholdWithRandom() {
		long threshold = STARTUP_CHECK_INTERVAL;
		if (DEBUG)
			return DEBUG_CHECK_INTERVAL;
		
		BundledDeliveryUpdateCheckFrequency frequency = getFrequency();
		switch (frequency){
			case HOURLY: threshold = getHourlyThreadsholdValueWithRandom(); break;
			case DAILY: threshold = getDailyThreadsholdValueWithRandom(); break;
			case WEEKLY: threshold = getWeeklyThreadsholdValueWithRandom(); break;
		}

		return threshold;
	}

	private static long getWeeklyThreadsholdValueWithRandom(){
			// Yields between 6.5 and 7.5 days.
			return (long) ((dayInMillis()*6 + halfDayInMilis()) + Math.abs(Math.random() * dayInMillis()));
	}

	private static long getDailyThreadsholdValueWithRandom(){
			// Yields between 21 and 27 hours.
			return (long) (hourInMilis() * 21 + Math.abs(Math.random()*(hourInMilis()*6)));
	}

	private static long getHourlyThreadsholdValueWithRandom() {
			// Yields between 50 and 70 minutes.
			return (long) (FIFTY_MINS + Math.abs(Math.random()*TWENTY_MINS));
	}
	
	private static long getHalfHourThreadsholdValue(){
		return HALF_HOUR;
	}
	
	private static long hourInMilis(){
		return HOUR;
	}
	
	private static long dayInMillis(){
		return hourInMilis() * 24;
	}
	
	private static long halfDayInMilis(){
		return hourInMilis() * 12;
	}

}
