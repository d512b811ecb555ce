/*
 * Carries a delivery package to event listeners together with its command-line arguments, VM
 * arguments and sorted config.ini properties. The constructor stores the given collections, and
 * each getter returns that same instance. A listener that adds or removes entries therefore
 * changes the collections the publisher passed in.
 */
package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageArgument;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperty;

import java.util.List;
import java.util.SortedSet;

public class ContributeToPackageRuntimeConfigurationEvent extends EventBusEvent {

	private DeliveryPackage deliveryPackage;
	private List<DeliveryPackageArgument> commandLineArguments;
	private List<DeliveryPackageArgument> vmArguments;
	/**
	 * Because this is a sorted set, entries that compare as equal under its ordering count as
	 * duplicates and are dropped, and iteration follows that ordering.
	 */
	private SortedSet<DeliveryPackageProperty> configIniProperties;

	public ContributeToPackageRuntimeConfigurationEvent(
			DeliveryPackage deliveryPackage,
			List<DeliveryPackageArgument> commandLineArguments,
			List<DeliveryPackageArgument> vmArguments,
			SortedSet<DeliveryPackageProperty> configIniProperties) {
		this.deliveryPackage = deliveryPackage;
		this.commandLineArguments = commandLineArguments;
		this.vmArguments = vmArguments;
		this.configIniProperties = configIniProperties;
	}

	public DeliveryPackage getDeliveryPackage() {
		return deliveryPackage;
	}
	
	public List<DeliveryPackageArgument> getCommandLineArguments() {
		return commandLineArguments;
	}

	public List<DeliveryPackageArgument> getVmArguments() {
		return vmArguments;
	}
	
	public SortedSet<DeliveryPackageProperty> getConfigIniProperties() {
		return configIniProperties;
	}

}
