package com.privavik.pulse.server.delivery.ws.migration;

/**
 * Starts the MyEclipse licence metrics migration (MyEclipseLicenseMetricsMigrationJob) once per
 * new server version. While it runs, metric ticks of a specific MyEclipse licence group are not
 * also counted for the unified "MyEclipse" group, since the job moves them there.
 */
public class MyEclipseLicenseMetricsMigrationTool implements IMigrationTool {

	public static volatile boolean isMyEclipseMigrationRunning;

	@Override
	public void migrate(MigrationContext context) throws Exception {
		if (context.getCurrentVersion().equals(context.getLastRunVersion()))
			// must run with a new version to execute this
			return;
		isMyEclipseMigrationRunning = true;
		new MyEclipseLicenseMetricsMigrationJob().schedule();
	}
}
