/*
 * Bundles a product definition into a distribution site from the command line.
 * getCommandLineOptions builds a "bundlercp" option whose child group holds product, target,
 * sourceurls, splash and signexes. execute reads those values back by the same long names, so the
 * names in both methods must stay in step. execute then hands the files, source URIs, optional
 * splash bundle ID and optional sign script to BundleRCPTools.bundle, reporting progress through
 * one monitor.
 */
package com.privavik.pulse2.tools.bundlercp;

import com.privavik.pulse2.commandline.common.AbstractCommandLineContributor;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.cli2.builder.GroupBuilder;
import org.apache.commons.cli2.option.DefaultOption;
import org.apache.commons.cli2.validation.FileValidator;
import org.apache.commons.cli2.validation.UrlValidator;
import org.eclipse.core.runtime.IProgressMonitor;

public class BundleRCPCommandLineContributor extends
		AbstractCommandLineContributor {

	@Override
	public void execute(CommandLine commandLine) throws Exception {
		setupLogging();

		// Both options are required, so a value is expected here; product must not be null, since
		// its name is used for the monitor title below.
		File product = (File) commandLine.getValue("--product");
		File target = (File) commandLine.getValue("--target");
		// When --splash is absent this stays null and is passed to bundle unchanged.
		String splashBundleId = null;
		if (commandLine.hasOption("--splash")) {
			splashBundleId = (String) commandLine.getValue("--splash");
		}
		List<URL> uris = new ArrayList<URL>();
		// UrlValidator turns each argument string into a URL object, which is why the unchecked
		// cast to List<URL> holds; the option requires at least one URL.
		List<?> sourceUrlList = commandLine.getValues("--sourceurls");
		for (URL url : (List<URL>) sourceUrlList)
			uris.add(url);

		// getValue returns null when --signexes is absent; the check below also skips a script of
		// zero bytes, since File.length() is the file size.
		File signScript = (File) commandLine.getValue("--signexes");

		IProgressMonitor monitor = newProgressMonitor("Generating metasite for "
				+ product.getName());
		BundleRCPTools tools = new BundleRCPTools();
		if (signScript != null && signScript.length() > 0)
			tools.setSignScript(signScript);
		// The URLs are converted to URIs for bundle; the fifth argument is always passed as null
		// from this command.
		tools.bundle(product, target, PulseURIUtil.toURIList(uris),
				splashBundleId, null, monitor);
		// Reached only if bundle returns normally; an exception from bundle leaves the monitor
		// without done().
		monitor.done();
	}

	@Override
	public DefaultOption getCommandLineOptions() {

		// Every option added to this group becomes a child of --bundlercp when the group is
		// attached at the end.
		GroupBuilder rootGroup = new GroupBuilder();

		Option product = newProductFileOption();
		rootGroup.withOption(product);

		rootGroup.withOption(newOutputFileOption("target",
				"Directory for generated site", true));

		// One or more URLs, each checked by UrlValidator; no maximum is set.
		DefaultOptionBuilder sourceURLs = new DefaultOptionBuilder();
		sourceURLs.withLongName("sourceurls");
		sourceURLs.withDescription("Local or remote URLs to build with");
		ArgumentBuilder sourceArg = new ArgumentBuilder();
		UrlValidator urlValidator = new UrlValidator();
		sourceArg.withDescription("URLs to build with");
		sourceArg.withName("url");
		sourceArg.withMinimum(1);
		sourceArg.withValidator(urlValidator);
		sourceURLs.withArgument(sourceArg.create());
		sourceURLs.withRequired(true);
		rootGroup.withOption(sourceURLs.create());

		// Optional, and when given it takes at least one bundle ID value.
		DefaultOptionBuilder splash = new DefaultOptionBuilder();
		splash.withLongName("splash");
		splash.withDescription("Bundle to use for splash image");
		ArgumentBuilder splashArg = new ArgumentBuilder();
		splashArg.withDescription("Bundle ID of splash image");
		splashArg.withName("bundleid");
		splashArg.withMinimum(1);
		splash.withArgument(splashArg.create());
		splash.withRequired(false);
		rootGroup.withOption(splash.create());

		DefaultOptionBuilder signExes = new DefaultOptionBuilder();
		signExes.withLongName("signexes");
		signExes
				.withDescription("Optionally sign the windows executables produced");
		ArgumentBuilder scriptArg = new ArgumentBuilder();
		scriptArg.withName("script");
		scriptArg
				.withDescription("Script which accepts a file to sign as its only argument.");
		// Exactly one value, and the validator requires an existing regular file, not a directory.
		scriptArg.withMinimum(1);
		scriptArg.withMaximum(1);
		FileValidator fileValidator = new FileValidator();
		fileValidator.setExisting(true);
		fileValidator.setFile(true);
		scriptArg.withValidator(fileValidator);
		signExes.withRequired(false);
		signExes.withArgument(scriptArg.create());
		rootGroup.withOption(signExes.create());

		// Parent option; its children are only parsed as part of --bundlercp.
		DefaultOptionBuilder bundled = new DefaultOptionBuilder();
		bundled.withLongName("bundlercp");
		bundled
				.withDescription("Bundle an RCP application (product) into the supporting update site necessary for distribution.");
		bundled.withChildren(rootGroup.create());
		return bundled.create();
	}

	/**
	 * Protected so subclasses can supply a different product option; the option is required and
	 * takes a single input-file argument.
	 */
	protected Option newProductFileOption() {
		DefaultOptionBuilder productOption = new DefaultOptionBuilder();
		productOption.withLongName("product");
		productOption.withRequired(true);
		productOption.withDescription("Path to product definition file");

		productOption.withArgument(newInputFileArgument(false));
		return productOption.create();
	}

	@Override
	public boolean needsServerSettings() {
		return true;
	}
}
