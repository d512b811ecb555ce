package com.privavik.pulse.server.delivery.ws.common;

import javax.persistence.EntityManager;

/**
 * A database write queued on the LazyDatabaseWriteService and run later in its writer thread.
 */
public interface ILazyDatabaseWriteWork {

	/**
	 * When the work was queued (milliseconds).
	 */
	long getScheduledAt();

	/**
	 * Writes through a fresh entity manager of the service's; a throw requeues the work (dropped
	 * once it waited over 24 hours).
	 */
	void doWork(EntityManager entityManager);

	/**
	 * Whether queued work of the same kind may be merged into this one.
	 */
	boolean isCollapsable();

	/**
	 * Takes the other work into this one; false when it cannot.
	 */
	boolean acceptOtherWork(ILazyDatabaseWriteWork work);
}
