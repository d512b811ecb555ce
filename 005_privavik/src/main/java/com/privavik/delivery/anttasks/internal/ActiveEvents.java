/*
 * Tracks delivery alerts pushed by the events service and lets a thread block until an alert
 * accepted by a matcher arrives. received() keeps active alerts by id, appends finished ones to
 * per-thread lists, and hands a matching alert to a waiter by replacing that waiter's mutex in
 * matcherMutexes and notifying it. waitForAlert() checks alerts already seen before it waits. A
 * thread must call listenForRecentFinishes() first for alerts that finish between its waits to
 * count.
 */
package com.privavik.delivery.anttasks.internal;

import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.EventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

public class ActiveEvents implements DeliveryEventListener {
	private static ActiveEvents instance = new ActiveEvents();
	public static ActiveEvents getInstance() { return instance; }
	
	private ActiveEvents() {}
	
	/**
	 * Active alerts keyed by id; its lock also guards recentlyFinished and orders waiter
	 * registration against incoming events.
	 */
	private SortedMap<Long, Alert> alerts = new TreeMap<Long, Alert>();
	private boolean running = true;
	
	/**
	 * Maps each waiting matcher to the mutex its waiter sleeps on, or to the matching Alert once
	 * received() has found one.
	 */
	private Map<IAlertMatcher, Object> matcherMutexes = new HashMap<IAlertMatcher, Object>();
	
	// Alerts that finished since a thread started listening, kept per listening thread
	private final Map<Thread, List<Alert>> recentlyFinished = new HashMap<Thread, List<Alert>>();
	
	
	/****** event handling methods *****/
	
	public void stop() {
		running = false;
		EventsService.getInstance().removeListener(this);
		synchronized(alerts){ alerts.clear(); }
	}
	public void start() {
		// Clearing before the listener is added again drops alerts left from an earlier run, so
		// only events received after start() are tracked.
		synchronized(alerts){ alerts.clear(); }
		running = true;
		EventsService.getInstance().addListener(this);
	}
	
	@Override
	public void received(DeliveryEvent event) {
		if(!running) return;
		if(event.getType()!=EventType.ALERT) return;
		
		Alert alert = ((AlertEvent)event).getAlert();
		synchronized(alerts){
			// An active alert replaces any earlier copy with the same id; an inactive one is
			// removed and appended to the list of every thread that is listening for finishes.
			if(alert.isActive()) alerts.put(alert.getId(), alert);
			else {
				alerts.remove(alert.getId());
				
				// take note of it finishing...
				for(List<Alert> l : recentlyFinished.values())
					l.add(alert);
			}
		
		// This still runs under the alerts lock, so a waiter that registered and scanned under
		// that lock cannot miss an alert arriving in between.
		synchronized(matcherMutexes){
			// are we still waiting for any matchers?
			for(Map.Entry<IAlertMatcher, Object> entry : new ArrayList<Map.Entry<IAlertMatcher, Object>>(matcherMutexes.entrySet())){
				if(entry.getKey().matches(alert)){
					Object o = entry.getValue();
					matcherMutexes.put(entry.getKey(), alert);
					// waitForAlert() holds this mutex from registration until its wait() releases
					// it, so this block waits for the waiter to be asleep and the notify cannot be
					// lost.
					synchronized(o){
						o.notify();
					}
				}
			}
		}
		}
	}
	
	
	public List<Alert> getActiveAlerts(){
		synchronized(alerts){
			return new ArrayList<Alert>(alerts.values());
		}
	}
	
	/**
	 * Starts collecting, for the calling thread, the alerts that finish from now on, so that
	 * waitForAlert(*) can still match an alert that finished before it started waiting.
	 */
	public void listenForRecentFinishes(){
		synchronized (alerts) {
			recentlyFinished.put(Thread.currentThread(), new ArrayList<Alert>());
		}
	}
	
	/**
	 * Returns the first alert the matcher accepts: a known active alert, then one that finished on
	 * this thread's list, otherwise the next one delivered within timeout milliseconds. A timeout
	 * of 0 waits with no limit, as Object.wait(0) does.
	 */
	public Alert waitForAlert(IAlertMatcher matcher, int timeout) throws TimeoutException {
		Object mutex = new Object();
		synchronized (mutex) {
			synchronized (alerts) {
				synchronized (matcherMutexes){ matcherMutexes.put(matcher, mutex); }
				
				// if we already have an existing alert...
				for(Alert a : alerts.values()){
					if(matcher.matches(a)){
						synchronized (matcherMutexes){ matcherMutexes.remove(matcher); }
						return a;
					}
				}
				
				// this handles an alert that "finished" in between calls to popping from the currently running list and starting to listen for a new one... 
				List<Alert> recList = recentlyFinished.remove(Thread.currentThread());
				if(recList!=null){
					for(Alert a : recList){
						if(matcher.matches(a)){
							synchronized (matcherMutexes){ matcherMutexes.remove(matcher); }
							return a;
						}
					}
				}
			}
			
			try {
				mutex.wait(timeout);
			} catch(InterruptedException e) {
				// An interrupt ends the wait early. The flag is restored, and the check below then
				// decides the result, which is a TimeoutException unless an alert already matched.
				Thread.currentThread().interrupt();
			}
		}
			
		synchronized(alerts){
		synchronized(matcherMutexes){
			Object result=matcherMutexes.remove(matcher);
			if(!(result instanceof Alert)) throw new TimeoutException("Did not match " + matcher + " in " + timeout + " ms");
			// Restarting the finished list lets the next wait on this thread catch alerts that
			// finish between the two calls.
			recentlyFinished.put(Thread.currentThread(), new ArrayList<Alert>());
			return (Alert)result;
		}
		}
	}
	

	
	
	public enum AlertState { RUNNING, FINISHED, ANY };
	
	
	/****** alert matchers *****/
	public interface IAlertMatcher {
		public boolean matches(Alert alert);
	}
	
	
	public static class AlertTitleMatcher implements IAlertMatcher {
		private String alertTitle;
		private AlertState alertState;
		
		public AlertTitleMatcher(String alertTitle, AlertState alertState) {
			this.alertTitle = alertTitle;
			this.alertState = alertState;
		}


		@Override
		public boolean matches(Alert alert) {
			if(alert.isActive() && alertState==AlertState.FINISHED) return false;
			if(!alert.isActive() && alertState==AlertState.RUNNING) return false;
			
			return alertTitle.equals(alert.getStatus().getMessage());
		}
		
	}
	
	public static class BackgroundIdentifierMatcher implements IAlertMatcher{
		private String backgroundType;
		private String backgroundID;
		private AlertState alertState;

		public BackgroundIdentifierMatcher(String backgroundType, String backgroundID, AlertState alertState) {
			super();
			this.backgroundType = backgroundType;
			this.backgroundID = backgroundID;
			this.alertState = alertState;
		}
		
		@Override
		public boolean matches(Alert alert) {
			if(alert.isActive() && alertState==AlertState.FINISHED) return false;
			if(!alert.isActive() && alertState==AlertState.RUNNING) return false;
			
			if(alert.getIdentifier()==null) return false;
			if(alert.getIdentifier() instanceof BackgroundTaskIdentifier){
				BackgroundTaskIdentifier bgid = (BackgroundTaskIdentifier) alert.getIdentifier();
				return backgroundType.equals(bgid.getTaskType()) && backgroundID.equals(bgid.getTaskId());
			}
			return false;
		}
		
	}
	
	// shorthand for generating alert matchers on a package promotion
	public static class PackagePromotionMatcher extends BackgroundIdentifierMatcher{
		public PackagePromotionMatcher(String backgroundId, AlertState alertState) {
			super("package.promote", backgroundId, alertState);
		}
	}
	
	// shorthand for generating alert matchers on a third-party library signing
	public static class LibrarySigningMatcher extends BackgroundIdentifierMatcher{
		public LibrarySigningMatcher(ThirdPartyLibraryVersion version, AlertState alertState) {
			// The task id joins the library id and version with a colon, e.g. id "lib7" and
			// version "2.1" give "lib7:2.1".
			super("library.signing", version.getId() + ":" + version.getVersion(), alertState);
		}
	}
	
}
