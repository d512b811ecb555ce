/*
 * Keeps a process-wide, in-memory queue of installer signing work and hands each item to a
 * registered signing agent whose capabilities cover it. Work enters through addWork, which stamps
 * a rising ID so the comparator orders items by priority and then by arrival. getWork removes the
 * first fitting item, moves it into the currently-signing list, and drops items that are obsolete
 * or out of retries. Failed items come back through rescheduleWorkOnError, and background jobs
 * requeue stalled items, forget old failures, evict idle agents and retry abandoned work an hour
 * later. Queue and agent state is mirrored into one long-lived alert whose message
 * notifyQueueSizeIfNeeded rewrites when counts or agent availability change.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.SystemNotificationIdentifier;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.signing.Misconfigured;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Public methods synchronize on the service instance and then on the collection they touch. The
 * background jobs that read or change the queue or the agents also take the service lock first, so
 * each change is seen as a whole.
 */
public class SigningQueueService {

    /**
     * Status code carried by every queue-status alert status set here; cleanOldWorkOnStartup uses
     * it to find leftover alerts.
     */
    private static final int SIGNING_ALERT_CODE = 54019234;
    /**
     * Extra INFO logging is on only when the system property queue.service.debug is exactly
     * "true"; any other value leaves it off.
     */
    private static final boolean DEBUG = "true".equals(System.getProperty("queue.service.debug"));
    /**
     * An item whose retry count reaches this value is dropped by getWork and reported through a
     * failure alert instead of being handed out.
     */
    private static final int MAX_RETRIES = 5;
    /**
     * Pending work ordered by SigningWorkComparator; because a TreeSet treats a compare result of
     * 0 as equality, two items with the same priority and unique ID count as one element.
     */
    private final SortedSet<ISigningWork> workSet;
    /**
     * Registered agents; getWork refuses clients absent from this set, and ProcessActiveSigners
     * removes agents idle for more than an hour.
     */
    private final Set<InstallerSigner> signer;
    private static SigningQueueService instance;
    /**
     * Items handed to an agent and not yet finished; they count toward the queue size and are
     * scanned for expiry and for error rescheduling.
     */
    private final List<ISigningWork> currentlySigning;
    /**
     * A plain list, so the same token can be present more than once and a single removal drops
     * only one copy.
     */
    private final List<String> authorizationTokens;

    /**
     * Collects failures of work that hit MAX_RETRIES and publishes them as alerts; it is scheduled
     * only when getWork drops such work.
     */
    private final PublishSigningFailureAlerts failureEventsJob;

    /**
     * Collections are created first because the startup cleanup and the three self-rescheduling
     * jobs scheduled here read them; those jobs start right away with no delay.
     */
    private SigningQueueService() {
        this.workSet = new TreeSet<ISigningWork>(new SigningWorkComparator());
        this.signer = new HashSet<InstallerSigner>();
        this.currentlySigning = new ArrayList<ISigningWork>();
        this.authorizationTokens = new ArrayList<String>();
        cleanOldWorkOnStartup();
        new CleanWorkers().schedule();
        new RescheduleWorkJob().schedule();
        new ProcessActiveSigners().schedule();
        failureEventsJob = new PublishSigningFailureAlerts();
    }

    /**
     * Open queue-status alerts left from an earlier run cannot describe this fresh, empty queue.
     * Each one without a stop time is closed with its stop time set to its start time and an INFO
     * status, then saved back through EventsService.
     */
    private void cleanOldWorkOnStartup() {
        List eventsMatching = EventsService.getInstance().getEventsMatching(SIGNING_ALERT_CODE);
        if (eventsMatching.isEmpty()) {
            return;
        }
        for (Object source : eventsMatching) {
            AlertEvent event = (AlertEvent) source;
            // Alerts that already have a stop time are left untouched.
            if (event.getAlert().getStoppedAt() > 0) {
                continue;
            }
            event.getAlert().setStoppedAt(event.getAlert().getStartedAt());
            event.getAlert().setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, SIGNING_ALERT_CODE, "Signing work is no longer scheduled", null));
            if (DEBUG) {
                DeliveryLog.io().log(Level.INFO, new StringBuilder("Cleaning up old alert: ").append(event.getAlert().getStatus()).toString());
            }
            EventsService.getInstance().update(event);
        }

    }

    /**
     * Builds the single instance lazily under the class lock, so the constructor's startup cleanup
     * and job scheduling run once.
     */
    public synchronized static SigningQueueService getInstance() {
        if (instance == null) {
            instance = new SigningQueueService();
        }
        return instance;
    }

    /**
     * Exact match by equals against the registered tokens.
     */
    public synchronized boolean hasAuthorizationToken(String authorizationToken) {
        return authorizationTokens.contains(authorizationToken);
    }

    public synchronized void addAuthorizationToken(String authorizationToken) {
        synchronized (authorizationTokens) {
            authorizationTokens.add(authorizationToken);
        }
    }

    public synchronized void removeAuthorizationToken(String authorizationToken) {
        synchronized (authorizationTokens) {
            authorizationTokens.remove(authorizationToken);
        }
    }

    /**
     * Duplicates are judged by the set's contains; an agent already present is not replaced, so
     * its recorded last request time stays.
     */
    public synchronized void addSigner(InstallerSigner signer) {
        synchronized (signer) {
            if (!this.signer.contains(signer)) {
                this.signer.add(signer);
            }
        }
    }

    /**
     * Drops every agent and all pending and in-progress work. Until clients are added again
     * through addSigner, getWork throws AgentNotRegistered for them.
     */
    public synchronized void cleanSigningCache() {
        synchronized (this.signer) {
            /*
             * We remove all the cached signers, while the clients will keep
             * requesting more work, the signer cache will be rebuilt.
             */
            this.signer.clear();
        }

        cleanQueue();

        // A LookupSigningWorkJob is scheduled to run 15 seconds later.
        new LookupSigningWorkJob().schedule(15 * 1000);
    }

    /**
     * A null or empty set is ignored; otherwise each item gets its own ID through the single-item
     * addWork, and the queue alert is refreshed once for the whole batch.
     */
    public synchronized void addWork(Set<ISigningWork> work) {
        if (work == null || work.isEmpty()) {
            return;
        }
        synchronized (workSet) {
            for (ISigningWork w : work) {
                addWork(w);
            }
            notifyQueueSizeIfNeeded();
        }
    }

    /**
     * Last unique work ID handed out; it starts at -1, so on the first call nextID + 1 is 0 and
     * the clock value wins.
     */
    private long nextID = -1;

    public synchronized void addWork(ISigningWork work) {
        synchronized (workSet) {
            /*
             * Assign a Work ID in sequence
             */
            nextID = Math.max(System.currentTimeMillis(), nextID + 1);
            // Example: two items added in the same millisecond t get t and t + 1, and a third
            // added at t + 1 gets t + 2. IDs therefore always grow, and ties in priority keep
            // arrival order. Re-adding an item gives it a new, larger ID, which moves it behind
            // others of its priority.
            work.setUniqueWorkID(nextID);

            workSet.add(work);
        }
    }

    /**
     * Checks run in this order: an unknown client throws AgentNotRegistered, a runtime lacking the
     * signer identity for the client's capability throws Misconfigured, and only then is the queue
     * searched. Returns null when nothing fits.
     */
    public synchronized ISigningWork getWork(String clientId) throws AgentNotRegistered, Misconfigured {
        ISigningWork found = null;
        InstallerSigner signerForClientId = getSignerForClientId(clientId);
        if (signerForClientId == null) {
            if (DEBUG) {
                DeliveryLog.io().log(Level.INFO, MessageFormat.format("Installer Signer: {0} is not registered", clientId));
            }
            throw new AgentNotRegistered("Installer signer is not registered");
        }

        // The Misconfigured message names the first capability from the agent's set when the agent
        // has any, and otherwise the agent's ID.
        if (!hasSigningIDForClient(signerForClientId)) {
            if (signerForClientId.getCapabilities() != null && !signerForClientId.getCapabilities().isEmpty()) {
                SignerCapabilities cap = signerForClientId.getCapabilities().iterator().next();
                String message = MessageFormat.format("Server runtime is not configured for client with capability {0}", cap.name());
                if (DEBUG) {
                    DeliveryLog.io().log(Level.INFO, message);
                }
                throw new Misconfigured(message);
            }
            String message = MessageFormat.format("Server runtime is not configured for client {0}", signerForClientId.getID());
            if (DEBUG) {
                DeliveryLog.io().log(Level.INFO, message);
            }
            throw new Misconfigured(message);
        }
        // ProcessActiveSigners compares this timestamp with its one-hour timeout, so each poll
        // keeps the agent registered.
        signerForClientId.setLastAssignWorkRequest(System.currentTimeMillis());
        getInstance().notifyQueueSizeIfNeeded();
        Set<ISigningWork> maxRetriesWork = new HashSet<ISigningWork>();
        int signersNumber = 0;

        synchronized (signer) {
            // The agent count is read under the signer lock; with no agents the queue is not
            // scanned at all.
            signersNumber = signer.size();
        }

        synchronized (workSet) {

            if (signersNumber > 0) {
                if (!workSet.isEmpty()) {
                    // The scan follows comparator order, lowest priority value first and then
                    // oldest ID, and stops at the first item this agent may take. Items it cannot
                    // sign stay queued for other agents.
                    Iterator<ISigningWork> workIterator = workSet.iterator();
                    while (found == null && workIterator.hasNext()) {
                        ISigningWork next = workIterator.next();
                        /*
                         * Try to see if this work has already failed for this
                         * signer client.
                         */
                        SignFailure failureForClient = getFailureForClient(next, clientId);
                        /*
                         * If the signer client has not yet tried to sign this
                         * failure or it has failed in the past but now it can
                         * try again then return this work to be signed.
                         */
                        if (canSign(signerForClientId, next) && (failureForClient == null || failureForClient.shouldRetry())) {
                            // An earlier failure by this same client blocks the item unless
                            // shouldRetry allows it; failures recorded by other clients do not
                            // block it.
                            found = next;
                        }
                        if (found != null) {
                            // A picked item is checked before it is handed out. Example: a queue
                            // of A (no target file), B (5 retries) and C results in A removed
                            // silently, B removed and kept for an alert, and C removed and
                            // returned.
                            if (found.getTargetFile() == null || found.isObsolete()) {
                                /*
                                 * This work is obsolete as the file to sign does
                                 * not exist
                                 */
                                workIterator.remove();
                                found = null;
                                continue;
                            }
                            // A retry count at or above MAX_RETRIES, for example 5 of 5, ends the
                            // item's life in the queue.
                            if (found.getRetries() >= MAX_RETRIES) {
                                DeliveryLog.io().log(Level.INFO, MessageFormat.format("Work {0} for file {1}, has reached max retries", found.getId(), found.getSourceFile() == null ? found.getId() : found.getSourceFile().getName()));
                                /*
                                 * Max retries reached, no need to keep trying
                                 */
                                maxRetriesWork.add(found);
                                workIterator.remove();
                                found = null;
                                continue;
                            }
                            // Removal happens inside the scan, under the workSet lock, so no other
                            // client can be given the same item.
                            workIterator.remove();
                        }
                    }
                }
            }
        }

        // Alerts are built outside the workSet lock; addFailures also schedules a retry of these
        // items one hour later.
        if (!maxRetriesWork.isEmpty()) {
            /*
             * Work that reached max retries is taken out of the queue; send an
             * alert for all its failures.
             */
            for (ISigningWork work : maxRetriesWork) {
                failureEventsJob.addFailures(work.getFailures());
            }
            failureEventsJob.schedule();
        }

        if (found != null) {
            // The allocation time drives RescheduleWorkJob's one-hour expiry, and the assigned
            // client is recorded on the work.
            found.setAllocatedToClientAt(System.currentTimeMillis());
            found.setAssignedClientID(clientId);
            synchronized (currentlySigning) {
                /*
                 * Track what is currently signing. This also allows clients to
                 * query the service to get the status of this work.
                 */
                currentlySigning.add(found);
            }
        }
        return found;
    }

    /**
     * Removes only items that belong to the given package and report themselves obsolete. Other
     * work for that package, and work that is not package work, stays queued.
     */
    public synchronized void cleanWorkByPackageId(String packageId) {
        synchronized (workSet) {
            Iterator<ISigningWork> iter = workSet.iterator();
            while (iter.hasNext()) {
                ISigningWork work = iter.next();
                if (work instanceof IPackageSigningWork) {
                    IPackageSigningWork packageWork = (IPackageSigningWork) work;
                    if (packageWork.getPackageId().equals(packageId) && packageWork.isObsolete()) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * TGZTODMG is checked before EXE, so an agent with both is judged only on the OS X signer ID.
     * An agent with neither capability gets false, as does any exception, including one from a
     * null capability set. The transaction is unlocked in every case.
     */
    private boolean hasSigningIDForClient(InstallerSigner signer) {
        Set<SignerCapabilities> capabilities = signer.getCapabilities();
        ModelTransaction modelTransaction = null;
        try {
            modelTransaction = new ModelTransaction();
            ServerRuntime runtime = getOrCreateServerRuntime(modelTransaction);
            if (capabilities.contains(SignerCapabilities.TGZTODMG)) {
                if (runtime.getOSXSigning() != null && runtime.getOSXSigning().getSignerID() != null && !"".equals(runtime.getOSXSigning().getSignerID())) {
                    return true;
                }
                return false;
            }

            if (capabilities.contains(SignerCapabilities.EXE)) {
                if (runtime.getWindowsSigning() != null && runtime.getWindowsSigning().getSignerSubject() != null && !"".equals(runtime.getWindowsSigning().getSignerSubject())) {
                    return true;
                }
                return false;
            }

        }
        catch (Exception e) {
            DeliveryLog.io().log(Level.WARNING, "Server runtime is not available", e);
        }
        finally {
            if (modelTransaction != null) {
                modelTransaction.unlock();
            }
        }
        return false;
    }

    /**
     * Returns the first failure recorded by this client, or null when the work has no failures or
     * none from this client.
     */
    private SignFailure getFailureForClient(ISigningWork work, String clientId) {
        if ((work.getFailures() == null) || (work.getFailures().isEmpty())) {
            return null;
        }
        SignFailure failureForClient = null;
        for (SignFailure failure : work.getFailures()) {
            if (clientId.equals(failure.getAgentId())) {
                failureForClient = failure;
                break;
            }
        }
        return failureForClient;
    }

    /**
     * True only when both capability sets exist and the agent's set holds every capability the
     * work needs; the size comparison just rejects smaller agent sets early. Example: work {EXE}
     * fits agent {EXE}, but work {TGZTODMG, DGMTODMG} does not fit agent {TGZTODMG}.
     */
    private boolean canSign(InstallerSigner signer, ISigningWork work) {
        if (work.getCapabilities() == null || signer.getCapabilities() == null) {
            return false;
        }
        if (signer.getCapabilities().size() < work.getCapabilities().size()) {
            return false;
        }
        return signer.getCapabilities().containsAll(work.getCapabilities());
    }

    /**
     * Linear scan by agent ID under the signer lock; returns null when the client is not
     * registered.
     */
    InstallerSigner getSignerForClientId(String clientId) {
        InstallerSigner clientSigner = null;
        synchronized (signer) {
            for (InstallerSigner s : signer) {
                if (clientId.equals(s.getID())) {
                    clientSigner = s;
                    break;
                }
            }
        }
        return clientSigner;
    }

    /**
     * The queue alert is refreshed because the count of in-progress items has changed.
     */
    public synchronized void removeCurrentlySigning(ISigningWork signingWork) {
        synchronized (currentlySigning) {
            currentlySigning.remove(signingWork);
        }
        notifyQueueSizeIfNeeded();
    }

    /**
     * Only an in-progress item with a matching ID is handled; an unknown or already finished ID
     * does nothing.
     */
    public synchronized void rescheduleWorkOnError(String workId, String agentID, String error) {
        synchronized (currentlySigning) {
            for (ISigningWork work : currentlySigning) {
                if (workId.equals(work.getId())) {
                    SignFailure failureForClient = getFailureForClient(work, agentID);
                    if (failureForClient != null) {
                        // Restarting the failure time also restarts the 12-hour wait before
                        // CleanWorkers forgets this failure.
                        failureForClient.setFailureAt(System.currentTimeMillis());
                    }
                    else {
                        failureForClient = new SignFailure(agentID, work);
                        failureForClient.setFailureAt(System.currentTimeMillis());
                        // When the work has no failure collection, the new failure is not stored
                        // anywhere.
                        if (work.getFailures() != null) {
                            work.getFailures().add(failureForClient);
                        }
                    }
                    work.setError(error);
                    /*
                     * We reschedule it even if it has reached the max; the work
                     * tracks its failures and is dropped when it is picked up
                     * again.
                     */
                    addWork(work);
                    // Requeuing through addWork gives the item a new ID, which places it behind
                    // other work of its priority. The loop then breaks, because the list was just
                    // changed and continuing the iteration would throw
                    // ConcurrentModificationException.
                    currentlySigning.remove(work);
                    break;
                }
            }
        }

    }

    /**
     * Looks up an in-progress item by work ID; returns null if it is not found or has already
     * finished.
     */
    public synchronized ISigningWork getCurrentlyRunning(String workId) {
        Iterator<ISigningWork> iter = currentlySigning.iterator();
        while (iter.hasNext()) {
            ISigningWork work = iter.next();
            if (workId.equals(work.getId())) {
                return work;
            }
        }
        return null;
    }

    /**
     * Clears in-progress work and then pending work; the queue alert is not refreshed here.
     */
    public synchronized void cleanQueue() {
        synchronized (currentlySigning) {
            currentlySigning.clear();
        }
        synchronized (workSet) {
            workSet.clear();
        }
    }

    /**
     * Rewrites the single queue-status alert. Work counts cover both queued and in-progress items.
     * A platform's signing counts as set when its OS X signer ID or Windows signer subject is
     * non-null, and as required when it is also flagged to require signed installers. Errors are
     * logged rather than thrown, and the transaction is always unlocked.
     */
    public synchronized void notifyQueueSizeIfNeeded() {
        ModelTransaction transaction = new ModelTransaction();
        try {
            ServerRuntime runtime = getOrCreateServerRuntime(transaction);
            boolean agentNotFound = false;
            int osxQueueSize = 0;
            int winQueueSize = 0;
            int[] queueWork = getQueueWork();
            osxQueueSize = queueWork[0];
            winQueueSize = queueWork[1];
            boolean osxSigningSet = runtime.getOSXSigning() != null && runtime.getOSXSigning().getSignerID() != null;
            boolean osxSigningRequired = osxSigningSet && runtime.getOSXSigning().isRequireSignedInstallers();
            boolean winSigningSet = runtime.getWindowsSigning() != null && runtime.getWindowsSigning().getSignerSubject() != null;
            boolean winSigningRequired = winSigningSet && runtime.getWindowsSigning().isRequireSignedInstallers();
            boolean idleQueue = true;

            // With nothing queued and no platform requiring signing, the queue is idle, which
            // closes any open alert below.
            if (osxQueueSize != 0 || winQueueSize != 0 || osxSigningRequired || winSigningRequired) {
                idleQueue = false;
                // Missing agents are reported only for platforms that require signing.
                boolean noOSXAgentFound = osxSigningRequired && getActiveOSXAgent() == 0;
                boolean noWINAgentFound = winSigningRequired && getActiveWinAgent() == 0;
                StringBuffer messageBuffer = new StringBuffer();
                if (noOSXAgentFound || noWINAgentFound) {
                    agentNotFound = true;
                    if (noOSXAgentFound && noWINAgentFound) {
                        messageBuffer.append("No Windows or OS X signing agents found");
                    }
                    else if (noOSXAgentFound) {
                        messageBuffer.append("No OS X signing agent found");
                    }
                    else if (noWINAgentFound) {
                        messageBuffer.append("No Windows signing agent found");
                    }
                }
                // Work counts appear only for platforms whose signing is set. Example: with both
                // platforms set, OS X required and no OS X agent, 2 Mac items and 3 Windows items
                // give "No OS X signing agent found: signing 5 installers (3 Windows, 2 Mac)" at
                // ERROR severity.
                if ((osxSigningSet && osxQueueSize > 0) || (winSigningSet && winQueueSize > 0)) {
                    if (messageBuffer.length() > 0) {
                        messageBuffer.append(": signing ");
                    }
                    else {
                        messageBuffer.append("Signing ");
                    }
                    if (winSigningSet && osxSigningSet) {
                        messageBuffer.append(String.valueOf((osxQueueSize + winQueueSize)));
                        messageBuffer.append(" installers (");
                        messageBuffer.append(String.valueOf(winQueueSize));
                        messageBuffer.append(" Windows, ");
                        messageBuffer.append(String.valueOf(osxQueueSize));
                        messageBuffer.append(" Mac)");
                    }
                    else if (winSigningSet) {
                        messageBuffer.append(String.valueOf(winQueueSize));
                        messageBuffer.append(" Windows installers");
                    }
                    else if (osxSigningSet) {
                        messageBuffer.append(String.valueOf(osxQueueSize));
                        messageBuffer.append(" Mac installers");
                    }
                }
                // An empty message, for example when Windows work is queued but no platform's
                // signing is set or required, is treated as idle.
                if (messageBuffer.length() == 0) {
                    agentNotFound = false;
                    idleQueue = true;
                    /*
                     * There is nothing to do at that point seems there is no
                     * configuration, no work request or anything else
                     */
                }
                else {
                    String newMessage = messageBuffer.toString();
                    boolean newAlert = false;
                    // The first busy state after an idle one opens a new alert and resets the
                    // signed count, so the later summary covers only this busy period.
                    if (signingWorkEvent == null) {
                        signingWorkEvent = setupQueueSizeAlert();
                        signingWorkEventSignedCount = 0;//clean count
                        newAlert = true;
                    }
                    else {
                        if (signingWorkEvent.getAlert().getStatus() != null) {
                            if (newMessage.equals(signingWorkEvent.getAlert().getStatus().getMessage())) {
                                /*
                                 * On going message is the same, no need to
                                 * update
                                 */
                                return;
                            }
                        }
                    }

                    // Severity is ERROR only when a required platform has no agent; otherwise it
                    // is INFO.
                    signingWorkEvent.getAlert().setStatus(new Status(agentNotFound ? IStatus.ERROR : IStatus.INFO, Activator.PLUGIN_ID, SIGNING_ALERT_CODE, newMessage, null));
                    // A new alert is published; an existing one is updated in place.
                    if (newAlert) {
                        if (DEBUG) {
                            DeliveryLog.io().log(Level.INFO, new StringBuilder("Notify of signing queue status: ").append(newMessage).toString());
                        }
                        EventsService.getInstance().publish(signingWorkEvent);
                    }
                    else {
                        if (DEBUG) {
                            DeliveryLog.io().log(Level.INFO, new StringBuilder("Update signing queue status: ").append(newMessage).toString());
                        }
                        EventsService.getInstance().update(signingWorkEvent);
                    }
                }
            }
            /*
             * Only clear the queue size if there is an active one
             */
            if (idleQueue && signingWorkEvent != null) {
                // With neither platform set, the closing message reports that no signing is
                // configured. Otherwise, 3 counted signings with one Windows agent give "Signed 3
                // installers successfully; agents available: 1 for Windows and 0 for Mac". Zero
                // signings start the message with "Finished signing packages in queue".
                String msg = "No installer signing is currently configured for this server";
                if (osxSigningSet || winSigningSet) {
                    String headMsg = "Finished signing packages in queue";
                    if (signingWorkEventSignedCount > 0) {
                        headMsg = new StringBuilder("Signed ").append(signingWorkEventSignedCount).append(signingWorkEventSignedCount != 1 ? " installers" : " installer").append(" successfully").toString();
                    }
                    msg = new StringBuilder(String.valueOf(headMsg)).append("; agents available: ").append(getActiveWinAgent()).append(" for Windows and ").append(getActiveOSXAgent()).append(" for Mac")
                            .toString();
                }

                if (DEBUG) {
                    DeliveryLog.io().log(Level.INFO, new StringBuilder("Clearing old signing queue status: ").append(msg).toString());
                }
                signingWorkEvent.getAlert().setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, SIGNING_ALERT_CODE, msg, null));
                signingWorkEvent.getAlert().setStoppedAt(System.currentTimeMillis());
                EventsService.getInstance().update(signingWorkEvent);
                // After the alert is stopped and saved, the reference is cleared so the next busy
                // state opens a fresh alert.
                signingWorkEvent = null;
            }
        }
        catch (Exception e) {
            DeliveryLog.io().log(Level.WARNING, "Unable to notify of the current signing queue size due to unexpected error", e);
        }
        finally {
            transaction.unlock();
        }
    }

    /**
     * Returns {OS X count, Windows count} over copies of both lists, each taken under its own
     * lock. Items without a client OS are logged and skipped, and other OS values are not counted.
     */
    private int[] getQueueWork() {
        int osxQueueSize = 0;
        int winQueueSize = 0;
        List<ISigningWork> workList = new ArrayList<ISigningWork>();

        synchronized (workSet) {
            workList.addAll(workSet);
        }

        synchronized (currentlySigning) {
            workList.addAll(currentlySigning);
        }

        for (ISigningWork work : workList) {
            SigningOS clientOS = work.getClientOS();
            if (clientOS == null) {
                DeliveryLog.io().log(Level.WARNING, new StringBuilder("The following work does not have the client OS configured: ").append(work.getSourceFile() == null ? work.getId() : work.getSourceFile()).toString());
                continue;
            }
            if (SigningOS.OSX == clientOS) {
                osxQueueSize++;
            }
            else if (SigningOS.WINDOWS == clientOS) {
                winQueueSize++;
            }
        }
        return new int[]{osxQueueSize, winQueueSize};
    }

    /**
     * When no ServerRuntime is stored, a new one with nonVC path "system-config" is returned, so
     * callers read its default signing settings; the shown code does not store it.
     */
    private ServerRuntime getOrCreateServerRuntime(ModelTransaction modelTransaction) throws Exception {
        ServerRuntime runtime = modelTransaction.getImmutable(ServerRuntime.class, null);
        if (runtime == null) {
            runtime = new ServerRuntime();
            runtime.setNonVCPath(new Path("system-config"));
        }
        return runtime;
    }

    /**
     * Platform an agent is counted under.
     */
    private enum AGENTOS {
        OSX, WIN;
    }

    public synchronized int getActiveOSXAgent() {
        return getActiveAgentsFor(AGENTOS.OSX);
    }

    public synchronized int getActiveWinAgent() {
        return getActiveAgentsFor(AGENTOS.WIN);
    }

    /**
     * Copies the agent set under its lock, then counts the agents whose platform matches.
     */
    private int getActiveAgentsFor(AGENTOS desiredAgent) {
        int activeAgents = 0;
        List<InstallerSigner> signers = null;
        synchronized (signer) {
            signers = new ArrayList<InstallerSigner>(signer);
        }
        AGENTOS os = null;
        for (InstallerSigner cs : signers) {
            os = getAgentOS(cs);
            if (os != null && desiredAgent == os) {
                activeAgents++;
            }
        }
        return activeAgents;
    }

    /**
     * Only the first capability from the set's iterator decides the platform: TGZTODMG and
     * DGMTODMG count as OS X, and EXE counts as Windows. A null agent, a null or empty set, or any
     * other capability gives null, and that agent is not counted.
     */
    private AGENTOS getAgentOS(InstallerSigner cs) {
        if (cs == null) {
            return null;
        }
        Set<SignerCapabilities> capabilities = cs.getCapabilities();
        if (capabilities == null || capabilities.isEmpty()) {
            return null;
        }
        SignerCapabilities cap = capabilities.iterator().next();
        if (cap == null) {
            return null;
        }
        switch (cap) {
        case TGZTODMG:
            return AGENTOS.OSX;
        case DGMTODMG:
            return AGENTOS.OSX;
        case EXE:
            return AGENTOS.WIN;
        }
        return null;
    }

    /**
     * Opens an alert with a fresh ID and a start time but no stop time; notifyQueueSizeIfNeeded
     * sets its status and later its stop time.
     */
    private AlertEvent setupQueueSizeAlert() {
        Alert alert = new Alert();
        alert.setId(Alert.assignNextID());
        alert.setStartedAt(System.currentTimeMillis());
        AlertEvent event = new AlertEvent();
        event.setAlert(alert);
        return event;
    }

    /**
     * Feeds the "Signed N installers" closing message; the count resets when a new queue alert
     * opens.
     */
    public synchronized void incrementSigningCount() {
        signingWorkEventSignedCount++;
    }

    /**
     * We need to always keep the last published signing event, this is to
     * update the status for a long period of time.
     */
    private AlertEvent signingWorkEvent;
    /**
     * Number of signings counted since the current queue alert opened.
     */
    private int signingWorkEventSignedCount = 0;

    /**
     * Hourly job that forgets agent failures 12 hours old or older, which lets that agent receive
     * the work again.
     */
    private class CleanWorkers extends Job {
        private static final long FAILURE_RETRY_TIME = 720 * 1000 * 60;//12 hours

        public CleanWorkers() {
            super("Clean workers");
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // The next run is scheduled first, so the hourly cycle keeps going even if the body
            // throws.
            schedule(60 * 60 * 1000);
            synchronized (SigningQueueService.this) {
                // A read-only view over workSet, iterated while the service lock is held.
                Collection<ISigningWork> clonedWorkSet = Collections.unmodifiableCollection(workSet);
                for (ISigningWork work : clonedWorkSet) {
                    Iterator<SignFailure> failuresIter = work.getFailures().iterator();
                    while (failuresIter.hasNext()) {
                        SignFailure failureFound = failuresIter.next();
                        long failureAt = failureFound.getFailureAt();
                        if (System.currentTimeMillis() - failureAt >= FAILURE_RETRY_TIME) {
                            ISigningWork clientWork = failureFound.getWork();
                            if (clientWork instanceof AbstractSignWork) {
                                // Retries are reset only when the failure points back at this same
                                // work, the work is an AbstractSignWork, and it has reached
                                // MAX_RETRIES.
                                if (clientWork.equals(work) && clientWork.getRetries() >= MAX_RETRIES) {
                                    ((AbstractSignWork) work).resetRetries();
                                }
                            }
                            failuresIter.remove();
                        }
                    }
                }
            }
            return Status.OK_STATUS;
        }

    }

    /**
     * Collects failures handed over by getWork and publishes one WARNING alert per failure each
     * time it runs.
     */
    private class PublishSigningFailureAlerts extends Job {

        private Set<SignFailure> failures = new HashSet<SignFailure>();

        public PublishSigningFailureAlerts() {
            super("Publish signing failure alerts");
        }

        /**
         * Each batch also gets its own RescheduleSigningFailures job one hour later. Failures are
         * added under the set's lock because run drains the set from the job thread.
         */
        public void addFailures(Set<SignFailure> newFailures) {
            RescheduleSigningFailures createRetryJob = new RescheduleSigningFailures(newFailures);
            /*
             * In one hour from when it has been sent tell each failure handler
             * to try to reschedule this work.
             */
            createRetryJob.schedule(60 * 60 * 1000);
            synchronized (failures) {
                failures.addAll(newFailures);
            }
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            Set<SignFailure> currentFailures = null;
            // The pending set is copied and emptied under its lock, so failures added during
            // publishing wait for the next run.
            synchronized (failures) {
                if (!failures.isEmpty()) {
                    currentFailures = new HashSet<SignFailure>(failures);
                    failures.clear();
                    failures.removeAll(currentFailures);
                }
            }

            if (currentFailures != null) {
                for (SignFailure signFailure : currentFailures) {
                    // Failures without an agent ID produce no alert.
                    if (signFailure.getAgentId() == null) {
                        continue;
                    }
                    // Each failure alert is opened and stopped at the same moment and carries a
                    // SystemNotificationIdentifier.
                    AlertEvent setupSigningFailureEvent = setupSigningFailureEvent();
                    setupSigningFailureEvent.getAlert().setStatus(new Status(IStatus.WARNING, Activator.PLUGIN_ID, getAlertMessage(signFailure)));
                    setupSigningFailureEvent.getAlert().setIdentifier(new SystemNotificationIdentifier());
                    EventsService.getInstance().publish(setupSigningFailureEvent);
                }
            }
            return Status.OK_STATUS;
        }

        /**
         * Package work is named by the package's branding title, looked up in ModelCache; other
         * work is named by its client OS.
         */
        private String getAlertMessage(SignFailure signFailure) {
            if (signFailure.getWork() instanceof IPackageSigningWork) {
                DeliveryPackage pckg = ModelCache.getInstance().getPackageByID(((IPackageSigningWork) signFailure.getWork()).getPackageId());
                return MessageFormat.format("Signing of installer for {0} with ID {1} has been unable to be signed after multiple attempts; giving up on this work", pckg.getBranding().getTitle(),
                        signFailure.getWork().getId());
            }
            else {
                return MessageFormat.format("Signing of installer for {0} with ID {1} has been unable to be signed after multiple attempts; giving up on this work", signFailure.getWork()
                        .getClientOS().name(), signFailure.getWork().getId());
            }
        }

        private AlertEvent setupSigningFailureEvent() {
            Alert alert = new Alert();
            alert.setId(Alert.assignNextID());
            alert.setStartedAt(System.currentTimeMillis());
            alert.setStoppedAt(System.currentTimeMillis());
            AlertEvent event = new AlertEvent();
            event.setAlert(alert);
            return event;
        }

    }

    /**
     * Runs every 10 minutes and drops agents whose last poll is more than an hour old; agents that
     * have never polled, with a time of 0, stay registered.
     */
    private class ProcessActiveSigners extends Job {

        private final long TIMEOUT = 1 * 60 * 60 * 1000;

        public ProcessActiveSigners() {
            super("Process Active signers");
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            synchronized (SigningQueueService.this) {
                try {
                    Set<InstallerSigner> removeClients = new HashSet<InstallerSigner>();
                    synchronized (signer) {
                        if (!signer.isEmpty()) {
                            for (InstallerSigner installerSigner : signer) {
                                long lastAssignWorkRequest = installerSigner.getLastAssignWorkRequest();
                                if (lastAssignWorkRequest > 0 && System.currentTimeMillis() - lastAssignWorkRequest > TIMEOUT) {
                                    removeClients.add(installerSigner);
                                }
                            }
                        }
                        // After removal the queue alert is refreshed, and it can turn into a
                        // missing-agent error.
                        if (!removeClients.isEmpty()) {
                            signer.removeAll(removeClients);
                            /*
                             * Update the signing queue status now that the
                             * agents are removed.
                             */
                            getInstance().notifyQueueSizeIfNeeded();
                        }
                    }
                }
                catch (Exception e) {
                    DeliveryLog.io().log(Level.WARNING, "Error processing active signers", e);
                }
            }
            // Rescheduled after the lock is released, whether or not the body failed.
            schedule(10 * 60 * 1000);
            return Status.OK_STATUS;
        }

    }

    /**
     * Runs an hour after getWork dropped work at MAX_RETRIES. Each work item is handled once, even
     * if several failures point to it.
     */
    private class RescheduleSigningFailures extends Job {

        private Set<SignFailure> failures;

        public RescheduleSigningFailures(Set<SignFailure> failures) {
            super("Reschedule failed signing work");
            this.failures = failures;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            Set<ISigningWork> reschedule = new HashSet<ISigningWork>();
            for (SignFailure signFailure : failures) {
                reschedule.add(signFailure.getWork());
            }
            for (ISigningWork work : reschedule) {
                // Retries and the error are cleared even for work that is then skipped because its
                // source file is gone.
                work.resetRetries();
                work.setError(null);
                if (work.getSourceFile() == null || !work.getSourceFile().exists()) {
                    continue;
                }
                DeliveryLog.io().log(Level.INFO, new StringBuilder("Rescheduling failed signing work for ").append(work.getSourceFile().getAbsolutePath()).toString());
                // Requeued through addWork, which assigns a new ID and puts the item behind other
                // work of its priority.
                SigningQueueService.this.addWork(work);
            }
            return Status.OK_STATUS;
        }

    }

    /**
     * First runs at construction, then every 15 minutes, moving items allocated more than an hour
     * ago back to the queue. Example: an item allocated at time t expires on the first run after t
     * + 3,600,000 ms, so it can wait up to about 75 minutes.
     */
    private class RescheduleWorkJob extends Job {

        public RescheduleWorkJob() {
            super("Reschedule signing work");
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            synchronized (SigningQueueService.this) {
                Set<ISigningWork> toReschedule = new HashSet<ISigningWork>();
                try {
                    synchronized (currentlySigning) {

                        for (ISigningWork work : currentlySigning) {
                            // Items without an allocation time are never expired.
                            if (work.getAllocatedToClientAt() == 0) {
                                continue;
                            }
                            /*
                             * A work unit has expired if it has been reserved
                             * more than 1 hour ago and is still running
                             */
                            long interval = 1 * 60 * 60 * 1000;//1 hour
                            long nextExpiration = work.getAllocatedToClientAt() + interval;
                            long now = System.currentTimeMillis();
                            if (now > nextExpiration) {
                                toReschedule.add(work);
                            }
                        }
                        // Expired items leave currentlySigning before addWork requeues them;
                        // addWork ignores an empty set and otherwise refreshes the queue alert.
                        currentlySigning.removeAll(toReschedule);
                    }
                    SigningQueueService.this.addWork(toReschedule);

                }
                finally {
                    // The finally block keeps the 15-minute cycle alive even if requeuing throws.
                    schedule(15 * 60 * 1000);
                }
            }
            return Status.OK_STATUS;
        }
    }

    /**
     * A lower priority value sorts first, and within one priority a smaller unique ID sorts first.
     * Returning 0 only for equal priority and equal ID makes the TreeSet treat such items as one.
     */
    public class SigningWorkComparator implements Comparator<ISigningWork> {
        @Override
        public int compare(ISigningWork work1, ISigningWork work2) {
            int diff = work1.getPriority() - work2.getPriority();
            if (diff != 0) {
                return diff;
            }
            /*
             * If the priority is the same, then compare the ID of the work,
             * this will provide ordering as they come in.
             */
            if (work1.getUniqueWorkID() < work2.getUniqueWorkID()) {
                return -1;
            }
            if (work2.getUniqueWorkID() < work1.getUniqueWorkID()) {
                return 1;
            }
            return 0;
        }
    }
}
