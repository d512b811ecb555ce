/*
 * Contract for one migration step, which is given the MigrationContext and may throw any
 * exception.
 */
package com.privavik.pulse.server.delivery.ws.migration;

public interface IMigrationTool {

	void migrate(MigrationContext context) throws Exception;
}
