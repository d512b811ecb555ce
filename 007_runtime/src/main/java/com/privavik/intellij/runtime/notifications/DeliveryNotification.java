/*
 * Wraps an IDE information notification that can also carry an icon file and the bundled package
 * notification it was built from. The icon is resolved lazily in getIcon: only a file that exists
 * is turned into a URL and loaded through IconLoader, and every other case yields no icon.
 */
package com.privavik.intellij.runtime.notifications;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotification;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.util.IconLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class DeliveryNotification extends Notification {

    /**
     * Optional image on disk; it is null when the notification has no image, and getIcon then
     * returns null.
     */
    private File icon;
    /**
     * Source record kept so callers can persist that this notification was shown; it stays null
     * unless setBundledNotification is called.
     */
    private BundledDeliveryPackageNotification bundledNotification;

    public DeliveryNotification(String title, String message, NotificationListener listener) {
        super("SDC-RUNTIME", title, message, NotificationType.INFORMATION, listener);
    }

    public DeliveryNotification(String title, String message, File icon, NotificationListener listener) {
        super("SDC-RUNTIME", title, message, NotificationType.INFORMATION, listener);
        this.icon = icon;
    }

    /**
     * @return the bundledNotification
     */
    public BundledDeliveryPackageNotification getBundledNotification() {
        return bundledNotification;
    }

    /**
     * @param bundledNotification the bundledNotification to set
     */
    public void setBundledNotification(BundledDeliveryPackageNotification bundledNotification) {
        this.bundledNotification = bundledNotification;
    }

    @Override
    @Nullable
    public Icon getIcon() {

        // A missing file is treated the same as no icon rather than as an error.
        if (icon != null && icon.exists()) {
            URL url = null;
            try {
                url = icon.toURI().toURL();
            } catch (MalformedURLException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Can not load notification icon");
            }
            // url stays null only when the conversion failed; that case is logged and also ends
            // with no icon.
            if (url == null)
                return null;
            return IconLoader.findIcon(url);
        }
        return null;
    }
}
