package com.privavik.pulse.client.trans.ui;

/**
 * An alert row of a TransNotificationsTable: an IStatus severity, its message and sub-message, a
 * progress fraction (negative when it has none), when it started and when its progress ended.
 */
public class TransAlertData {

	private int severity;
	private String message;
	private String subMessage;
	private double progress;
	private long started;
	private long stopped;
	private long lifetime;
	private final String data;

	public TransAlertData(int severity, String message, String subMessage, double progress,
			long timestamp, long lifetime, String data) {
		this.data = data;
		update(severity, message, subMessage, progress, timestamp, lifetime);
	}

	/**
	 * A progress that reaches 1 stops the alert's clock at the time of this update.
	 */
	public void update(int severity, String message, String subMessage, double progress,
			long timestamp, long lifetime) {
		this.severity = severity;
		this.message = message;
		this.subMessage = subMessage;
		this.progress = progress;
		this.started = timestamp;
		this.lifetime = lifetime;
		if (progress >= 1 && stopped <= 0)
			stopped = System.currentTimeMillis();
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public String getSubMessage() {
		return subMessage;
	}

	public double getProgress() {
		return progress;
	}

	public long getStarted() {
		return started;
	}

	public long getStopped() {
		return stopped;
	}
}
