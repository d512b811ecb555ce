package com.privavik.pulse.common.delivery.model.alert;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Marks an alert raised by a background task: the kind of task (e.g. "pack-build") and the id of
 * what it works on.
 */
public class BackgroundTaskIdentifier extends AlertIdentifier {

	private String taskType;
	private String taskId;

	public BackgroundTaskIdentifier() {
	}

	public BackgroundTaskIdentifier(String taskType, String taskId) {
		this.taskType = taskType;
		this.taskId = taskId;
	}

	@XmlAttribute(name = "type")
	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	@XmlAttribute(name = "id")
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
