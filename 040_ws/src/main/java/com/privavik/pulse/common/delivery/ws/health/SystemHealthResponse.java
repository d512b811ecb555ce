/*
 * Flat health reply in which every figure is a primitive field written as one attribute of the
 * root element, so the reply has no child elements. Machine-wide figures (CPU, uptime, RAM) sit
 * beside figures for the server process (uptime, CPU, heap, resident and total memory), free disk
 * space and per-platform signing agent counts. Each getter and setter pair maps one field with no
 * conversion.
 */
package com.privavik.pulse.common.delivery.ws.health;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "system-health-response")
public class SystemHealthResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Because these fields are primitives, they stay 0 when an attribute is absent from the XML,
	 * so a reader cannot tell a missing figure from a real zero; the only sentinel stated here is
	 * -1 for systemUptime.
	 */
	private double systemCpuUsage;
	private long systemUptime;
	private long totalRam;
	private long usedRam;
	private long serverUptime;
	private double serverCpuUsage;
	/**
	 * Heap figures are kept separate from residentServerMemory and totalServerMemory; this class
	 * fixes no unit for any of the four, so whoever sets them and whoever shows them must agree on
	 * one.
	 */
	private long totalHeap;
	private long usedHeap;
	private long residentServerMemory;
	private long totalServerMemory;
	private long diskFree;
	/**
	 * There is one int per platform, so adding a platform means a new field, getter, setter and
	 * attribute name here, because agents are counted in fixed attributes rather than in a list.
	 */
	private int osxSigningAgents;
	private int winSigningAgents;

	@XmlAttribute(name = "system-cpu-usage")
	public double getSystemCpuUsage() {
		return systemCpuUsage;
	}

	public void setSystemCpuUsage(double systemCpuUsage) {
		this.systemCpuUsage = systemCpuUsage;
	}

	/**
	 * Boot time of the machine in epoch milliseconds, -1 when unknown.
	 */
	@XmlAttribute(name = "system-uptime")
	public long getSystemUptime() {
		return systemUptime;
	}

	public void setSystemUptime(long systemUptime) {
		this.systemUptime = systemUptime;
	}

	@XmlAttribute(name = "total-ram")
	public long getTotalRam() {
		return totalRam;
	}

	public void setTotalRam(long totalRam) {
		this.totalRam = totalRam;
	}

	@XmlAttribute(name = "used-ram")
	public long getUsedRam() {
		return usedRam;
	}

	public void setUsedRam(long usedRam) {
		this.usedRam = usedRam;
	}

	@XmlAttribute(name = "server-uptime")
	public long getServerUptime() {
		return serverUptime;
	}

	public void setServerUptime(long serverUptime) {
		this.serverUptime = serverUptime;
	}

	@XmlAttribute(name = "server-cpu-usage")
	public double getServerCpuUsage() {
		return serverCpuUsage;
	}

	public void setServerCpuUsage(double serverCpuUsage) {
		this.serverCpuUsage = serverCpuUsage;
	}

	@XmlAttribute(name = "total-heap")
	public long getTotalHeap() {
		return totalHeap;
	}

	public void setTotalHeap(long totalHeap) {
		this.totalHeap = totalHeap;
	}

	@XmlAttribute(name = "used-heap")
	public long getUsedHeap() {
		return usedHeap;
	}

	public void setUsedHeap(long usedHeap) {
		this.usedHeap = usedHeap;
	}

	@XmlAttribute(name = "resident-server-memory")
	public long getResidentServerMemory() {
		return residentServerMemory;
	}

	public void setResidentServerMemory(long residentServerMemory) {
		this.residentServerMemory = residentServerMemory;
	}

	@XmlAttribute(name = "total-server-memory")
	public long getTotalServerMemory() {
		return totalServerMemory;
	}

	public void setTotalServerMemory(long totalServerMemory) {
		this.totalServerMemory = totalServerMemory;
	}

	@XmlAttribute(name = "disk-free")
	public long getDiskFree() {
		return diskFree;
	}

	public void setDiskFree(long diskFree) {
		this.diskFree = diskFree;
	}

	@XmlAttribute(name = "osx-signing-agents")
	public int getOsxSigningAgents() {
		return osxSigningAgents;
	}

	public void setOsxSigningAgents(int osxSigningAgents) {
		this.osxSigningAgents = osxSigningAgents;
	}

	@XmlAttribute(name = "win-signing-agents")
	public int getWinSigningAgents() {
		return winSigningAgents;
	}

	public void setWinSigningAgents(int winSigningAgents) {
		this.winSigningAgents = winSigningAgents;
	}
}
