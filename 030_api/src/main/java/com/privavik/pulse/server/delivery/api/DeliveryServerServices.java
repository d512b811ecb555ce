package com.privavik.pulse.server.delivery.api;

import com.privavik.pulse.server.delivery.api.internal.Activator;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Point of access to objects managed by the Pulse Delivery server.
 */
public abstract class DeliveryServerServices {

	private static DeliveryServerServices instance;

	/**
	 * Looked up from the Activator on the first call and cached. A null lookup result is not
	 * cached, so later calls retry the lookup.
	 */
	public static DeliveryServerServices getInstance() {
		if (instance == null)
			instance = Activator.getService(DeliveryServerServices.class);
		return instance;
	}

	/**
	 * Packs, libraries, groups and packages reached through this root are under the
	 * coordinated-access rule described in ServerModelRoot.
	 */
	public abstract ServerModelRoot getModelRoot();

	/**
	 * Event bus to publish or update in-flight events
	 */
	public abstract ServerEventsService getEventsService();

	/**
	 * Details of this server installation, such as where it is installed and
	 * where its data files are
	 */
	public abstract ServerInstallDetails getServerInstallDetails();

	/**
	 * Interface to spawn child processes and install other servers
	 */
	public abstract ServerProcessManager getProcessManager();
	
	/**
	 * Returns the scheduling rule for access to data files.
	 */
	public abstract ISchedulingRule getDataFilesSchedulingRule();

	/**
	 * Access the update sites to which packages and libraries built by this
	 * server are published
	 */
	public abstract DeliveryUpdateSitesService getUpdateSitesService();
	
	/**
	 * Retrieves the shared state information
	 */
	public abstract DeliveryServerContext getContext();
}
