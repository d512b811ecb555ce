package com.privavik.pulse.client.trans.ui;

/**
 * Shows alerts: each added one stays until it is removed.
 */
public interface ITransAlertsProvider {

	TransAlertData addAlert(int severity, String text, String content, double progress,
			long timestamp, long lifetime, String data);

	void updateAlert(TransAlertData alert, int severity, String text, String content,
			double progress, long timestamp, long lifetime);

	void removeAlert(TransAlertData alert);
}
