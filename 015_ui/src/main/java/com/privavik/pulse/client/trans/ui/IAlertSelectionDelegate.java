/*
 * Callback run when an alert notification's data is selected.
 */
package com.privavik.pulse.client.trans.ui;

public interface IAlertSelectionDelegate {
    public void alertNotificationSelected( TransAlertData data );
}
