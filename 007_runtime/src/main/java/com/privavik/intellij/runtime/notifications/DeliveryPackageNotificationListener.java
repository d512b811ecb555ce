/*
 * Opens notification hyperlinks in the browser. When the click event carries a parsed URL, it is
 * browsed directly. Otherwise the link stored on the bundled package notification is validated by
 * building a URL and is then browsed. Any failure on either path is logged at SEVERE and
 * swallowed, so a bad link never escapes the click handler.
 */
package com.privavik.intellij.runtime.notifications;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotification;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.HyperlinkEvent;

import org.eclipse.core.runtime.URIUtil;

public class DeliveryPackageNotificationListener implements NotificationListener {

    private BundledDeliveryPackageNotification packageNotification;

    public DeliveryPackageNotificationListener(BundledDeliveryPackageNotification userNotification) {
        packageNotification = userNotification;
    }

    @Override
    public void hyperlinkUpdate(Notification notification, HyperlinkEvent e) {
        e.getDescription();
        if (e.getURL() == null) {
            //not a valid url
            String link = packageNotification.getLink();
            try {
                // Building the URL only validates the string; a malformed link throws and is
                // logged instead of being browsed.
                new URL(link);
                BrowserLauncher.getInstance().browse(URIUtil.fromString(link));
            } catch (Exception ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Invalid notification link", ex);

            }
        } else {
            try {
                BrowserLauncher.getInstance().browse(e.getURL().toURI());
            } catch (Exception ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Invalid notification link", ex);
            }
        }
    }

}
