/*
 * Starts the command-line tools as an Equinox application. It builds one PulseCommandLine,
 * registers the catalog, branded-installer, RCP-bundling and site contributors, and hands the
 * application context to it, returning whatever that run returns.
 */
package com.privavik.pulse2.commandline.common;

import com.privavik.pulse2.tools.brandinstalls.BrandInstallersCommandLineContributor;
import com.privavik.pulse2.tools.bundlercp.BundleRCPCommandLineContributor;
import com.privavik.pulse2.tools.catalog.CatalogCommandLineContributor;
import com.privavik.pulse2.tools.site.SiteCommandLineContributor;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * The command-line tools' application (plugin.xml, com.privavik.pulse2.commandline.common.pulsecli):
 * one PulseCommandLine with the tools' contributors; its result is the run's exit code.
 */
public class PulseCommandLineApplication implements IApplication {

	/**
	 * The setters and addContributor calls configure commandLine before start is invoked with the
	 * context, and start's return value is passed straight back to the runtime.
	 */
	public Object start(IApplicationContext context) throws Exception {
		PulseCommandLine commandLine = new PulseCommandLine();
		commandLine.setShellCommand("pulsecli");
		commandLine.setTitle("Pulse command-line tools");
		commandLine.setDescription("Maintains a Pulse server's catalogs, branded installers and update sites");
		commandLine.addContributor(new CatalogCommandLineContributor());
		commandLine.addContributor(new BrandInstallersCommandLineContributor());
		commandLine.addContributor(new BundleRCPCommandLineContributor());
		commandLine.addContributor(new SiteCommandLineContributor());
		return commandLine.start(context);
	}

	/**
	 * start keeps nothing in fields, so there is nothing to release here.
	 */
	public void stop() {
	}
}
