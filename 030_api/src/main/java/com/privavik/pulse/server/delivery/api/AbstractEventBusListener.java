package com.privavik.pulse.server.delivery.api;

import com.privavik.pulse.server.delivery.api.event.ContributeToBundledDeliveryPackageEvent;
import com.privavik.pulse.server.delivery.api.event.ContributeToPackageRuntimeConfigurationEvent;
import com.privavik.pulse.server.delivery.api.event.ImpactedPackagesStagedForPromotionEvent;
import com.privavik.pulse.server.delivery.api.event.LibraryVersionAdditionEvent;
import com.privavik.pulse.server.delivery.api.event.LibraryVersionsRemovalEvent;
import com.privavik.pulse.server.delivery.api.event.ModelObjectPromoteEvent;
import com.privavik.pulse.server.delivery.api.event.PackVersionAdditionEvent;
import com.privavik.pulse.server.delivery.api.event.PackVersionRemovalEvent;
import com.privavik.pulse.server.delivery.api.event.ServerShutdownEvent;
import com.privavik.pulse.server.delivery.api.event.ServerStartedEvent;

/**
 * Extendable listener class for the server eventing bus. Extend this class and
 * override methods for the events you are interested in.
 */
public abstract class AbstractEventBusListener {

	/**
	 * Server has started
	 */
	public void postServerStartup(ServerStartedEvent event) {
	}

	/**
	 * Server is being shutdown
	 */
	public void preServerShutDown(ServerShutdownEvent event) {
	}

	/**
	 * Software pack was created on the server
	 */
	public void postPackVersionAddition(PackVersionAdditionEvent event) {
	}

	/**
	 * Software pack is being deleted on the server
	 */
	public void prePackVersionRemoval(PackVersionRemovalEvent event) {
	}

	/**
	 * Library version was created on the server
	 */
	public void postLibraryVersionAddition(LibraryVersionAdditionEvent event) {
	}

	/**
	 * Library version is being deleted on the server
	 */
	public void preLibraryVersionsRemoval(LibraryVersionsRemovalEvent event) {
	}

	/**
	 * One or more packages were staged for promotion
	 */
	public void postImpactedPackagesStagedForPromotion(
			ImpactedPackagesStagedForPromotionEvent event) {
	}

	/**
	 * One of the, possibly multiple, model objects was promoted
	 */
	public void postModelObjectPromote(
			ModelObjectPromoteEvent event) {
	}
	
	/**
	 * Client has requested a delivery package installation directory to be
	 * bundled and generated on the server.
	 */
	public void contributeToBundledDeliveryPackage(
			ContributeToBundledDeliveryPackageEvent event) {
	}

	/**
	 * Client has requested runtime configuration description of the delivery
	 * package installation directory.
	 */
	public void contributeToPackageRuntimeConfiguration(
			ContributeToPackageRuntimeConfigurationEvent event) {
	}
}
