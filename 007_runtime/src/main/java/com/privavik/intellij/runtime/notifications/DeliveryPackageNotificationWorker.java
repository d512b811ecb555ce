/*
 * Background job that picks which notifications of the installed delivery package to show and
 * displays them one at a time. It reads the latest package, falling back to the current one,
 * filters its notifications through shouldShowNotification, and turns each kept one into a
 * DeliveryNotification with an HTML message, an optional icon and a link listener. For each
 * notification it waits for a window, shows the balloon through DeliveryNotificationManager and
 * records it as shown. It then blocks on MUTEX until PopupListener reports the balloon closed, so
 * balloons never overlap.
 */
package com.privavik.intellij.runtime.notifications;

import com.privavik.intellij.runtime.ConfigurationVersion;
import com.privavik.intellij.runtime.DeliveryIntellijUpdateServices;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotification;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationDisplayInterval;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationFrequency;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.jobs.Job;

public class DeliveryPackageNotificationWorker extends Job {

    /**
     * Monitor shared by the job thread, which waits on it, and PopupListener, which notifies it
     * when a balloon closes.
     */
    private final Object MUTEX = new Object();

    /**
     * Set when the current balloon closes; guarded by MUTEX.
     */
    private boolean closed;

    /**
     * When true, notifications marked for delayed display are skipped by shouldShowNotification.
     */
    private boolean onStartup;

    public DeliveryPackageNotificationWorker(boolean onStartup) {
        super("SDC Package Notifications Job");
        this.onStartup = onStartup;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {

        try {

            // LATEST is tried first; CURRENT is read only when no latest package exists.
            BundledDeliveryPackage deliveryPackage =
                    DeliveryIntellijUpdateServices.getInstance().getDeliveryPackage(ConfigurationVersion.LATEST);
            if (deliveryPackage == null) {
                deliveryPackage =
                        DeliveryIntellijUpdateServices.getInstance().getDeliveryPackage(ConfigurationVersion.CURRENT);
            }

            if (deliveryPackage == null) {

                Logger.getLogger(
                        this.getClass().getName()).log(Level.INFO, "Can not show notifications from non existent delivery package");
                return Status.OK_STATUS;
            }

            SortedSet<BundledDeliveryPackageNotification> notifications = deliveryPackage.getNotifications();
            if (notifications == null || notifications.isEmpty()) {
                return Status.OK_STATUS;
            }

            // The TreeSet orders the kept notifications by the element type's natural ordering,
            // and that order is the order in which they are shown.
            SortedSet<BundledDeliveryPackageNotification> validNotifications =
                    new TreeSet<BundledDeliveryPackageNotification>();
            for (BundledDeliveryPackageNotification notification : notifications) {
                boolean shouldShow = shouldShowNotification(deliveryPackage, notification, onStartup);
                if (shouldShow) {
                    validNotifications.add(notification);
                }
            }

            if (validNotifications.isEmpty())
                return Status.OK_STATUS;

            List<DeliveryNotification> deliveryNotifications = new ArrayList<DeliveryNotification>();
            // Image paths are resolved against this directory. A notification without an image
            // gets a null icon, which DeliveryNotification treats as no icon.
            File resourcesDirectory = DeliveryIntellijUpdateServices.getInstance().getPuginResourcesDirectory();
            for (Iterator<BundledDeliveryPackageNotification> iterator = validNotifications.iterator(); iterator.hasNext(); ) {
                BundledDeliveryPackageNotification bundledDeliveryPackageNotification =
                        iterator.next();
                String imagePath = bundledDeliveryPackageNotification.getImage() == null ? null : bundledDeliveryPackageNotification.getImage().getPath();
                File icon = imagePath == null ? null : new File(resourcesDirectory, imagePath);
                DeliveryNotification nextNotification =
                        new DeliveryNotification(bundledDeliveryPackageNotification.getTitle(),
                                buildMessage(bundledDeliveryPackageNotification), icon, new DeliveryPackageNotificationListener(bundledDeliveryPackageNotification));
                nextNotification.setBundledNotification(bundledDeliveryPackageNotification);
                deliveryNotifications.add(nextNotification);
            }

            // One listener is shared by all balloons, and each close sets the same closed flag.
            final PopupListener listener = new PopupListener();
            for (DeliveryNotification next : deliveryNotifications) {
                try {
                    Window window = DeliveryNotificationManager.getInstance().getWindow();
                    int tries = 0;
                    // Polls every 150 ms until a window is found; at the third empty try an error
                    // is logged.
                    while (window == null) {
                        try {
                            Thread.sleep(150);
                            window = DeliveryNotificationManager.getInstance().getWindow();
                            tries++;
                            if (tries == 3 && window == null)
                                throw new IllegalArgumentException("Can not get window to show notifications");

                        } catch (Exception ex) {
                            Logger.getLogger(
                                    this.getClass().getName()).log(Level.SEVERE, "Error while waiting for window: " + next.getTitle(), ex);

                        }

                    }
                    // The flag is reset before showing, so the wait below waits for this balloon's
                    // close and not for an earlier one.
                    synchronized (MUTEX) {
                        closed = false;
                    }
                    DeliveryNotificationManager.getInstance().showNotification(next, window, listener);
                    // Persists through the update services that this notification was shown, right
                    // after the show is scheduled and before the balloon closes.
                    if (next.getBundledNotification() != null) {
                        DeliveryIntellijUpdateServices.getInstance().updateLastShownNotificationPreference(deliveryPackage,
                                next.getBundledNotification());
                    }
                    // wait until the balloon is closed before showing the next one
                    synchronized (MUTEX) {
                        // The loop guards against spurious wakeups. Because onClosed sets closed
                        // before notifying, a close that happens before wait starts is not missed.
                        while (!closed) {
                            MUTEX.wait();
                        }
                    }

                } catch (Throwable t) {
                    // Catching Throwable keeps one failing notification, including an interrupted
                    // wait, from stopping the rest.
                    Logger.getLogger(
                            this.getClass().getName()).log(Level.SEVERE, "Error while showing notification: " + next.getTitle(), t);

                }
            }

        } catch (Exception e) {
            Logger.getLogger(
                    this.getClass().getName()).log(Level.SEVERE, "Unable to show notifications", e);
        }

        return Status.OK_STATUS;
    }

    /**
     * Builds the HTML body: the message in a paragraph, plus a Learn More anchor only when the
     * link parses as both a URL and a URI. For message M and a valid link L, the result is the
     * paragraph M, a break, and a paragraph holding an anchor to L. An invalid link is logged and
     * only the first paragraph is returned.
     */
    private String buildMessage(BundledDeliveryPackageNotification notification) {
        StringBuilder b = new StringBuilder();
        b.append("<p>");
        b.append(notification.getMessage());
        b.append("</p>");
        if (notification.getLink() != null) {
            try {
                new URL(notification.getLink());
                URIUtil.fromString(notification.getLink());
                b.append("</br>");
                b.append("<p>");
                b.append("<a href=\"").append(notification.getLink()).append("\">Learn More...</a>");
                b.append("</p>");
            } catch (Exception ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Invalid notification link", ex);

            }
        }
        return b.toString();
    }

    /**
     * Only onClosed matters here; it wakes the job thread waiting in run.
     */
    private class PopupListener implements JBPopupListener {

        @Override
        public void beforeShown(LightweightWindowEvent event) {

        }

        @Override
        public void onClosed(LightweightWindowEvent event) {
            synchronized (MUTEX) {
                closed = true;
                // A single notify is enough because only this job's thread waits on MUTEX.
                MUTEX.notify();
            }
        }

    }

    /**
     * Decides whether one notification is due now. Delayed notifications are skipped at startup.
     * With no properties file, everything shows. Outside the showAfter to validUntil window,
     * nothing shows. A notification never displayed before shows. Otherwise it needs a display
     * interval, a display count below the limit when displays are limited, and at least one
     * frequency period since the last display.
     */
    public static boolean shouldShowNotification(BundledDeliveryPackage deliveryPackage,
                                                 BundledDeliveryPackageNotification notification, boolean onStartup) {
        if (onStartup && notification.isDelayedDisplay())
            return false;

        Properties properties = DeliveryIntellijUpdateServices.getInstance().readPropertiesConfigFile();
        // Without stored preferences no history can be checked, so this returns true even before
        // the validity window is tested.
        if (properties == null)
            return true;

        long now = System.currentTimeMillis();
        if (now < notification.getShowAfter() || now > notification.getValidUntil())
            return false;

        String nodeName =
                MessageFormat.format("delivery.notification.{0}.{1}", deliveryPackage.getGUID(),
                        String.valueOf(notification.getId()));
        // Keys combine the package GUID and the notification id, so display history is tracked per
        // package and per notification.
        boolean displayedBefore = "true".equals(properties.getProperty(nodeName));

        if (!displayedBefore)
            return true;

        BundledDeliveryPackageNotificationDisplayInterval displayInterval = notification.getDisplayInterval();

        if (displayInterval == null) {
            return false;
        }

        if (displayInterval.isLimitDisplays()) {

            int displayLimit = displayInterval.getNumberOfDisplays();
            String displaysCountNode =
                    MessageFormat.format("delivery.notification.displays.count.{0}.{1}", deliveryPackage.getGUID(),
                            String.valueOf(notification.getId()));
            // A missing count is treated as zero; a non-numeric value throws NumberFormatException
            // to the caller.
            int numberOfDisplays =
                    properties.containsKey(displaysCountNode) ? Integer.valueOf(properties.getProperty(displaysCountNode)) : 0;

            if (numberOfDisplays >= displayLimit)
                return false;

        }
        String lastDisplayNode =
                MessageFormat.format("delivery.notification.last.display.{0}.{1}", deliveryPackage.getGUID(),
                        String.valueOf(notification.getId()));
        // A missing last-display time defaults to now, which makes the notification wait one full
        // period. For example, a last display at 1,000,000 ms with a frequency value of 86,400,000
        // gives a next display at 87,400,000, and the notification shows once the current time
        // reaches that value.
        long lastDisplay =
                properties.containsKey(lastDisplayNode) ? Long.valueOf(properties.getProperty(lastDisplayNode))
                        : System.currentTimeMillis();
        BundledDeliveryPackageNotificationFrequency frequency = displayInterval.getFrequency();
        long nextDisplayTime = lastDisplay + frequency.getValue();

        if (System.currentTimeMillis() >= nextDisplayTime) {
            return true;
        }
        return false;
    }

}
