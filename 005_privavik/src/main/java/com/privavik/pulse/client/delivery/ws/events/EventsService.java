/*
 * Keeps a background long-poll against the delivery web service running, fires every event it
 * returns to registered listeners, and adds local alert events for lost server access and an
 * expired client. startListening schedules a job that repeatedly asks for events after
 * lastReceivedSequenceID; after a failure or unsuccessful reply the job reschedules itself and
 * ends its pass instead of looping at once. The job thread and public callers share
 * lastReceivedSequenceID, offlineEvent and needsSyncAfterReconnect. After a call returns, any
 * offline alert is cleared, and after a long call or a reconnect a SyncEvent is fired once.
 */
package com.privavik.pulse.client.delivery.ws.events;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.EventRequest;
import com.privavik.pulse.common.delivery.ws.event.EventResponse;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;

import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class EventsService {

    /**
     * Built eagerly; the private constructor makes this the only instance.
     */
    private static final EventsService instance = new EventsService();

    /**
     * -1 means nothing received yet, which hasReceived reports as false; it is sent as the
     * previous sequence ID so the server can return only later events.
     */
    protected long lastReceivedSequenceID = -1;
    /**
     * Volatile so the job thread's loop sees a stopListening made on another thread.
     */
    protected volatile boolean running = false;
    protected ReceiveEventsJob receiveJob;
    protected List<DeliveryEventListener> listeners = new ArrayList<DeliveryEventListener>();
    /**
     * Non-null exactly while server access is considered lost; the same event object is fired when
     * access is lost and again when it is restored.
     */
    protected AlertEvent offlineEvent = null;
    private AlertEvent expiredEvent = null;
    /**
     * Set when going offline or after a call lasting over ten minutes, and consumed by the next
     * successful response.
     */
    private boolean needsSyncAfterReconnect = false;

    public static EventsService getInstance() {
        return instance;
    }

    /**
     * Marks the held alert as stopped and fires it again, so listeners see the same alert end;
     * with no offline alert it only leaves the field null.
     */
    public void clearServerOffline() {
        if( offlineEvent != null ) {
            offlineEvent.getAlert().setStatus( new Status( IStatus.INFO, "com.privavik.pulse.client.delivery.ws", "Server access restored" ) ); //$NON-NLS-1$ //$NON-NLS-2$
            offlineEvent.getAlert().setStoppedAt( System.currentTimeMillis() );
            fireEvent( offlineEvent );
        }

        offlineEvent = null;
    }

    public boolean isDisconnectedFromServer() {
        if( offlineEvent != null ) {
            return true;
        }
        return false;
    }

    /**
     * Only the first report creates and fires an alert; repeats do nothing until
     * clearServerOffline. Sequence ID -1 sets it apart from server events, and the flag set last
     * makes the next successful response bring a SyncEvent.
     */
    public void reportServerOffline() {
        if( offlineEvent != null ) {
            return;
        }

        Alert alert = new Alert();
        alert.setId( Alert.assignNextID() );
        alert.setStartedAt( System.currentTimeMillis() );
        alert.setStatus( new Status( IStatus.WARNING, "com.privavik.pulse.client.delivery.ws", "No server access" ) ); //$NON-NLS-1$ //$NON-NLS-2$

        offlineEvent = new AlertEvent();
        offlineEvent.setSequenceID( -1l );
        offlineEvent.setAlert( alert );

        fireEvent( offlineEvent );

        needsSyncAfterReconnect = true;
    }

    /**
     * Nothing in this class clears expiredEvent, so this alert is fired at most once and
     * isExpiredClient stays true afterwards.
     */
    public void reportExpiredClient() {
        if( expiredEvent != null ) {
            return;
        }

        Alert alert = new Alert();
        alert.setId( Alert.assignNextID() );
        alert.setStartedAt( System.currentTimeMillis() );
        alert.setStatus( new Status( IStatus.WARNING, "com.privavik.pulse.client.delivery.ws", "Expired client" ) ); //$NON-NLS-1$ //$NON-NLS-2$

        expiredEvent = new AlertEvent();
        expiredEvent.setSequenceID( -1l );
        expiredEvent.setAlert( alert );

        fireEvent( expiredEvent );
    }

    private EventsService() {
    }

    /**
     * Synchronized with stopListening so running and receiveJob change together; a start while
     * already running is ignored.
     */
    public synchronized void startListening(long maxOfflineTime) {
        if( !running ) {
            running = true;
            receiveJob = new ReceiveEventsJob(maxOfflineTime);
            receiveJob.schedule();
        }
    }

    /**
     * The running job is not interrupted here; its loop ends at the next check of running, or at
     * once if it has not started yet.
     */
    public synchronized void stopListening() {
        if( running ) {
            running = false;

            receiveJob.cancel();
            receiveJob = null;
        }
    }

    public void addListener(DeliveryEventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeliveryEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are copied under the lock so they may add or remove listeners while being
     * notified; a listener that throws is logged and the rest are still called.
     */
    protected void fireEvent(DeliveryEvent event) {
        ArrayList<DeliveryEventListener> listenersCopy;
        synchronized( listeners ) {
            listenersCopy = new ArrayList<DeliveryEventListener>( listeners );
        }

        for( DeliveryEventListener listener : listenersCopy ) {
            try {
                listener.received( event );
            } catch( Throwable t ) {
                DeliveryErrorService.getDefault().handle( 4, 0,
                        "Unable to notify listener [" + listener.getClass().getSimpleName() + "] about event [" + event + "]", t ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
    }

    public boolean isListening() {
        return running;
    }

    public boolean isExpiredClient() {
        if( expiredEvent != null ) {
            return true;
        }
        return false;
    }

    public boolean hasReceived() {
        if( lastReceivedSequenceID >= 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Each run pass loops while running and returns after scheduling a retry in rescheduleTime
     * milliseconds whenever a call fails.
     */
    private class ReceiveEventsJob extends Job {

        private Object MUTEX = new Object();
        
        /**
         * Starts at 0, so a failure before any successful call is at once past the offline window.
         */
        private long lastOnline;
        private final long maxOfflineTime;
        private boolean expiredClient;
        /**
         * Milliseconds; set to 60000 after an expired-client failure and never lowered again.
         */
        private int rescheduleTime = 1500; // delay before retrying after a failure

        public ReceiveEventsJob(long maxOfflineTime) {
            super( "Receive Events" ); //$NON-NLS-1$
            // A non-positive argument falls back to 45000 ms.
            this.maxOfflineTime = (maxOfflineTime > 0 ? maxOfflineTime : 45*1000); 
            setSystem( true );
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            if( !running ) {
                return Status.OK_STATUS;
            }
            while(running) {
                EventRequest request = new EventRequest();
                request.setPreviousSequenceID( lastReceivedSequenceID );
                final long start = System.currentTimeMillis();
                try {
                    // While offline the request asks for a non-blocking reply.
                    if( offlineEvent != null ) {
                        request.setNonBlocking( true );
                    }

                    EventResponse response =  DeliveryWebServiceClient.getInstance().invoke( request );

                    // Checked before the offline alert is cleared; a call that took over ten
                    // minutes forces a sync.
                    detectSleep( start );

                    // Any reply, even an unsuccessful one, counts as contact: the offline alert
                    // ends and lastOnline is refreshed.
                    clearServerOffline();
                    synchronized(MUTEX){
                        lastOnline = System.currentTimeMillis();
                    }

                    if( response.isSuccess() ) {
                        // Advanced before the events are fired, so the next request asks only for
                        // newer ones.
                        lastReceivedSequenceID = response.getLatestSequenceID();
                        boolean syncReceivedEventFound = false;
                        for( DeliveryEvent event : response.getEvents() ) {
                            fireEvent( event );
                            // Records whether the server sent its own SyncEvent, so a local one is
                            // not added as well.
                            syncReceivedEventFound = event instanceof SyncEvent ? true : syncReceivedEventFound;
                        }

                        syncOnSleepOrServerRestart( syncReceivedEventFound );
                    } else {
                        // The sequence ID is left unchanged, so the retry asks again for the same
                        // range.
                        schedule(rescheduleTime);
                        break;
                    }
                } catch( Exception e ) {
                    // Connection and socket failures are not logged.
                    if( !(e instanceof ConnectException || e instanceof SocketException) ) {
                        DeliveryErrorService.getDefault().handle( 4, 0, "Unable to receive events from server; will try again in 15 seconds", e ); //$NON-NLS-1$
                    }

                    // Only the exception's cause is tested for an expired client; in that case no
                    // offline alert is raised.
                    if (e.getCause() != null && DeliveryWebServiceClient.isExpiredClientException(e.getCause())){
                        reportExpiredClient();
                        rescheduleTime = 60000; //one minute
                        expiredClient = true;
                    } else if( isConsideredOffline() ) {
                        reportServerOffline();
                    }

                    // Checked on the failure path too, so a long failed call also forces a sync on
                    // the next success.
                    detectSleep( start );
                    schedule(rescheduleTime);
                    break;
                }
            }

            return Status.OK_STATUS;
        }

        private boolean isConsideredOffline(){
            long currentTime = System.currentTimeMillis();
            synchronized(MUTEX){
                // For an expired client the window grows by the retry delay: 60000 + 45000 =
                // 105000 ms, so the one-minute gap between tries alone does not count as offline.
                return (currentTime - lastOnline) > (expiredClient ? ((long)rescheduleTime + maxOfflineTime) : maxOfflineTime);
            }
        }

        /**
         * Fires a local SyncEvent, using the current time as its sequence ID, only when a sync is
         * pending and the server sent none; the flag is cleared either way.
         */
        private void syncOnSleepOrServerRestart( boolean syncEventFound )
        {
            if( needsSyncAfterReconnect )
            {
                if( !syncEventFound )
                {
                    SyncEvent synceEvent = new SyncEvent();
                    synceEvent.setSequenceID( System.currentTimeMillis() );
                    fireEvent( synceEvent );
                }
                needsSyncAfterReconnect = false;
            }
        }

        private void detectSleep( long startTime )
        {
            // 10 * 60 * 1000 is 600000 ms measured from before the call.
            if( System.currentTimeMillis() > startTime + 10 * 60 * 1000 ) {
                needsSyncAfterReconnect = true;
            }
        }
    }

}
