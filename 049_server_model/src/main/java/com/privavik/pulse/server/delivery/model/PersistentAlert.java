package com.privavik.pulse.server.delivery.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An alert the server raised, under the alert's own id. Its status is kept as severity, plug-in,
 * code and message (STATUS); STOPPED_AT is -1 while the alert stands.
 */
@Entity
@Table(name = "PER_ALERT")
public class PersistentAlert {

	/**
	 * Who raised the alert: a background task (named by task type and id) or the system.
	 */
	public enum AlertType {
		BACKGROUND_JOB, SYSTEM_NOTIFICATION
	}

	@Id
	@Column(name = "ID")
	private long id;

	@Column(name = "STARTED_AT")
	private long startedAt;

	@Column(name = "STOPPED_AT")
	private long stoppedAt;

	@Enumerated(EnumType.STRING)
	@Column(name = "TYPE", length = 32)
	private AlertType type;

	@Column(name = "TASK_TYPE")
	private String backgroundTaskType;

	@Column(name = "TASK_ID")
	private String backgroundTaskId;

	@Column(name = "SEVERITY")
	private int severity;

	@Column(name = "PLUGIN")
	private String plugin;

	@Column(name = "CODE")
	private int code;

	@Column(name = "STATUS", length = 4000)
	private String message;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(long startedAt) {
		this.startedAt = startedAt;
	}

	public long getStoppedAt() {
		return stoppedAt;
	}

	public void setStoppedAt(long stoppedAt) {
		this.stoppedAt = stoppedAt;
	}

	public AlertType getType() {
		return type;
	}

	public void setType(AlertType type) {
		this.type = type;
	}

	public String getBackgroundTaskType() {
		return backgroundTaskType;
	}

	public void setBackgroundTaskType(String backgroundTaskType) {
		this.backgroundTaskType = backgroundTaskType;
	}

	public String getBackgroundTaskId() {
		return backgroundTaskId;
	}

	public void setBackgroundTaskId(String backgroundTaskId) {
		this.backgroundTaskId = backgroundTaskId;
	}

	/**
	 * The stored status, or null when the alert was stored without one.
	 */
	public IStatus getStatus() {
		if (plugin == null)
			return null;
		return new Status(severity, plugin, code, message, null);
	}

	public void setStatus(IStatus status) {
		severity = status == null ? 0 : status.getSeverity();
		plugin = status == null ? null : status.getPlugin();
		code = status == null ? 0 : status.getCode();
		message = status == null ? null : status.getMessage();
	}
}
