/*
 * Builds a commons-cli2 option tree for a "site" command and, when run, hands the parsed command
 * line to exactly one site tool chosen by which sub-option is present: copy, delete, cache update,
 * used-site listing, optimize, pack200, incremental review or condition. getCommandLineOptions
 * assembles the tree through the create* helpers, each adding one operation option with its own
 * nested group of child options. execute reads those same long names back from the parsed
 * CommandLine, so any renamed option has to change in both places. After the chosen tool finishes,
 * its error list goes through writeErrors to the --errorlog file, or to standard error, under a
 * title that depends on the operation.
 */
package com.privavik.pulse2.tools.site;

import com.privavik.pulse2.commandline.common.AbstractCommandLineContributor;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.cli2.builder.GroupBuilder;
import org.apache.commons.cli2.option.DefaultOption;
import org.apache.commons.cli2.validation.NumberValidator;
import org.apache.commons.cli2.validation.UrlValidator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Command-line contributor for the "site" command; it keeps no fields, so every call builds or
 * reads its state afresh.
 */
public class SiteCommandLineContributor extends AbstractCommandLineContributor {

	/**
	 * Tests the operation options in a fixed order and runs only the first one present; if none
	 * matches, tool stays null and no report is written.
	 */
	public void execute(CommandLine commandLine) throws Exception {
		setupLogging();
		// Only SEVERE messages from the castor logger get through, which keeps routine output from
		// that library off the console while the tools run.
		Logger.getLogger("org.exolab.castor").setLevel(Level.SEVERE); //$NON-NLS-1$

		// Set before any tool runs; as a JVM-wide system property it stays set for the rest of the
		// process.
		System.setProperty("eclipse.p2.skip.size.check", "true"); //$NON-NLS-1$ //$NON-NLS-2$

		// Holds whichever tool ran, so its errors can be collected once after the branch chain;
		// the common AbstractSiteTool type supplies getErrors.
		AbstractSiteTool tool = null;
		String reportTitle = ""; //$NON-NLS-1$
		if (commandLine.hasOption("--copy")) { //$NON-NLS-1$
			reportTitle = "Site Copy Output"; //$NON-NLS-1$
			@SuppressWarnings("unchecked")
			List<String> source = commandLine.getValues("--source"); //$NON-NLS-1$
			// The cast relies on the target argument built by newDirectoryArgument producing a
			// File; target is marked required, so the parser rejects a command without it before
			// this line runs.
			File target = (File) commandLine.getValue("--target"); //$NON-NLS-1$
			boolean sharedCache = commandLine.hasOption("--sharedcache"); //$NON-NLS-1$
			// The mirror flag given to copy comes from whether --raw is present.
			boolean mirror = commandLine.hasOption("--raw"); //$NON-NLS-1$

			// A named progress monitor, for example "Copying to [site]" when the target directory
			// is called site.
			IProgressMonitor monitor = newProgressMonitor("Copying to [" //$NON-NLS-1$
										+ target.getName() + "]"); //$NON-NLS-1$
			SiteCopyTool siteCopyTool = new SiteCopyTool();
			tool = siteCopyTool;
			siteCopyTool.copy(PulseURIUtil.toURIList(source), target, sharedCache, mirror, monitor);
		} else if (commandLine.hasOption("--delete")) { //$NON-NLS-1$
			reportTitle = "Delete Site Output"; //$NON-NLS-1$
			// The filter option takes exactly one value, the regex that delete matches software
			// against.
			String filter = (String) commandLine.getValue("--filter"); //$NON-NLS-1$
			File target = (File) commandLine.getValue("--target"); //$NON-NLS-1$

			IProgressMonitor monitor = newProgressMonitor("Deleting from [" //$NON-NLS-1$
										+ target.getName() + "]"); //$NON-NLS-1$
			SiteCleanUpTool siteCleanUpTool = new SiteCleanUpTool();
			tool = siteCleanUpTool;
			siteCleanUpTool.delete(filter, target, monitor);
		} else if (commandLine.hasOption("--invalidatecache") || commandLine.hasOption("--updatecache")) { //$NON-NLS-1$ //$NON-NLS-2$
			reportTitle = "Update Cache Failures"; //$NON-NLS-1$
			@SuppressWarnings("unchecked")
			List<String> urlList = commandLine.getValues("--url"); //$NON-NLS-1$
			boolean invalidateAll = commandLine.hasOption("--all"); //$NON-NLS-1$

			IProgressMonitor monitor = newProgressMonitor("Updating caches"); //$NON-NLS-1$
			UpdateSiteMetaCacheInvalidationTool siteUpdateCacheInvalidateTool = new UpdateSiteMetaCacheInvalidationTool();
			tool = siteUpdateCacheInvalidateTool;
			siteUpdateCacheInvalidateTool.invalidate(urlList, invalidateAll, monitor);
		} else if (commandLine.hasOption("--listusedsites")) { //$NON-NLS-1$
			reportTitle = "List Used Update Sites"; //$NON-NLS-1$
			IProgressMonitor monitor = newProgressMonitor("Listing Used Update Sites"); //$NON-NLS-1$
			ListUsedSitesTool listUsedSitesTool = new ListUsedSitesTool();
			tool = listUsedSitesTool;
			listUsedSitesTool.list(monitor);
		} else if (commandLine.hasOption("--optimize")) { //$NON-NLS-1$
			File target = (File) commandLine.getValue("--target"); //$NON-NLS-1$

			System.out.println("Optimizing site [" + target.getName() + "]:"); //$NON-NLS-1$ //$NON-NLS-2$

			// Defaults used when neither --width nor --depth is supplied.
			int width = 1;
			int depth = 1;

			// check if both width and depth are present in the arguments, or neither of them are
			boolean allMissing = false;
			// one of width / depth missing
			if ((commandLine.getValue("--width") != null && commandLine.getValue("--depth") == null) || //$NON-NLS-1$ //$NON-NLS-2$
					(commandLine.getValue("--depth") != null && commandLine.getValue("--width") == null)) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new IllegalArgumentException("Both arguments should be specified: width and depth");
				// both missing
			} else if (commandLine.getValue("--width") == null && commandLine.getValue("depth") == null) { //$NON-NLS-1$ //$NON-NLS-2$
				// Keeps the defaults, so the else branch below prints "Using default width and
				// depth (1,1)".
				allMissing = true;
			}

			if (!allMissing) {
				// Parsing goes through toString, so it works whether the parser stored the value
				// as a Number or as a String; for example --width 3 --depth 2 prints "Using
				// width=3 and depth=2".
				try {
					width = Integer.parseInt(commandLine.getValue("--width").toString()); //$NON-NLS-1$
					depth = Integer.parseInt(commandLine.getValue("--depth").toString()); //$NON-NLS-1$

					System.out.println("Using width=" + width + " and depth=" + depth);
				} catch (Exception ex) {
					// A bad number or a missing value inside the try is reported as one
					// IllegalArgumentException, with the original exception as its cause.
					throw new IllegalArgumentException("Invalid width or depth", ex);
				}
			} else {
				System.out.println("Using default width and depth (" + width + "," + depth + ")");
			}

			reportTitle = "Optimize Site Output"; //$NON-NLS-1$
			OptimizeSiteTool optimizeSiteTool = new OptimizeSiteTool();
			tool = optimizeSiteTool;
			// A NullProgressMonitor is passed here, so this operation shows no progress, unlike
			// copy, delete and cache update.
			optimizeSiteTool.optimize(target, new NullProgressMonitor(), width, depth);
		} else if (commandLine.hasOption("--pack200")) { //$NON-NLS-1$

			reportTitle = "Pack200 Site Output"; //$NON-NLS-1$
			File target = (File) commandLine.getValue("--target"); //$NON-NLS-1$
			System.out.println("Pack200 site [" + target.getName() + "]:"); //$NON-NLS-1$ //$NON-NLS-2$
			// Passed on as a plain flag; the group description says enabling it removes canonical
			// artifacts once bundles are packed.
			boolean keepOnlyPacked = commandLine.hasOption("--keeponlypacked"); //$NON-NLS-1$
			OptimizeSiteTool optimizeSiteTool = new OptimizeSiteTool();
			tool = optimizeSiteTool;
			optimizeSiteTool.pack200(target, keepOnlyPacked, new NullProgressMonitor());

		} else if (commandLine.hasOption("--incremental")) { //$NON-NLS-1$
			reportTitle = "Incremental Site Output"; //$NON-NLS-1$			
			File target = (File) commandLine.getValue("--target"); //$NON-NLS-1$
			// Unlike --copy, whose source is a list of URLs, the incremental group defines source
			// as a single directory argument, so it is read as one File.
			File source = (File) commandLine.getValue("--source"); //$NON-NLS-1$
			@SuppressWarnings("unchecked")
			List<String> excludeBundles = commandLine.getValues("--exclude"); //$NON-NLS-1$
			// As the group description says, without --persist the review only reports and does
			// not change the target.
			boolean persistChanges = commandLine.hasOption("--persist"); //$NON-NLS-1$
			boolean removeEquivalents = commandLine.hasOption("--removeequivalents"); //$NON-NLS-1$
			boolean copyExactsForward = commandLine.hasOption("--copyexactsforward"); //$NON-NLS-1$

			System.out.println("Incremental review of site [" + target.getName() + "] against [" + source.getName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			System.out.println();

			IncrementalSiteTool incrementalSiteTool = new IncrementalSiteTool();
			IProgressMonitor monitor = newProgressMonitor("Reviewing Equivalence of Installable Units"); //$NON-NLS-1$
			tool = incrementalSiteTool;
			// Parameters run in the order target, source, removeEquivalents, excludeBundles,
			// persistChanges, copyExactsForward; keep that order if the signature changes.
			incrementalSiteTool.reduceIncremental(target, source, removeEquivalents, excludeBundles, persistChanges,
					copyExactsForward, null, monitor);
		} else if( commandLine.hasOption( "--condition" )){
			reportTitle = "Condition Site Output"; //$NON-NLS-1$		
			File target = (File) commandLine.getValue( "--target" ); //$NON-NLS-1$
			// jarsigner is the one file option in the condition group that is not required, so
			// this can be null, and it is passed on as-is.
			File jarSigner = (File) commandLine.getValue( "--jarsigner"); //$NON-NLS-1$
			File keystoreFile = (File) commandLine.getValue("--keystore"); //$NON-NLS-1$
			// The keystore password arrives as a plain String taken straight from the parsed
			// command line.
			String keystorePass = (String) commandLine.getValue("--keystorepass"); //$NON-NLS-1$
			String alias = (String) commandLine.getValue("--alias"); //$NON-NLS-1$
			boolean recondition = commandLine.hasOption("--recondition"); //$NON-NLS-1$
			
			System.out.println("Conditioning site ["+ target.getName() + "]:"); //$NON-NLS-1$//$NON-NLS-2$
			OptimizeSiteTool optimizeSitetool = new OptimizeSiteTool();
			tool = optimizeSitetool;
			// Parameters run in the order target, keystore, password, alias, jarsigner, then
			// recondition after a null argument; condition runs with a NullProgressMonitor.
			optimizeSitetool.condition(target, keystoreFile, keystorePass, alias, jarSigner, null, recondition, new NullProgressMonitor());
		}

		// Skipped when no operation branch matched, so an unmatched command line writes no report.
		if (tool != null) {
			// Null when --errorlog was not given, which makes writeErrors write to standard error.
			File errorLogLocation = (File) commandLine.getValue("--errorlog"); //$NON-NLS-1$
			List<String> errors = tool.getErrors();
			// Flushing standard output first puts the tool's console messages ahead of the report
			// when both end up on the terminal.
			System.out.flush();			
			writeErrors(reportTitle, errorLogLocation, errors);
		}
	}

	/**
	 * Picks a destination, writes a title line, a dashed rule, then one line per error; a given
	 * file is created or overwritten, and missing parent folders are created first.
	 */
	protected void writeErrors(String reportTitle, File errorLogFile, List<String> errors) throws IOException {
		PrintWriter errorWriter = null;
		if (errorLogFile == null) {
			// Wraps System.err with the platform default encoding; this writer is deliberately
			// left open in the finally block.
			errorWriter = new PrintWriter(new OutputStreamWriter(System.err));
		} else {
			File folder = errorLogFile.getParentFile();
			// getParentFile is null for a bare file name, which is then written in the current
			// directory with no folder creation.
			if (folder != null && !folder.exists()) {
				folder.mkdirs();
			}
			// FileWriter without an append flag truncates any existing log, so each run replaces
			// the previous report.
			errorWriter = new PrintWriter(new FileWriter(errorLogFile));
		}
		try{
			errorWriter.println(reportTitle);
			errorWriter.println("------------------------------------"); //$NON-NLS-1$
			// A null or empty list gives the single line "No errors reported." under the title.
			if (errors == null || errors.size() <= 0) {
				errorWriter.println("No errors reported."); //$NON-NLS-1$
	
			} else {
				for (String error : errors) {
					// Each error is trimmed, so leading and trailing whitespace or newlines in a
					// message do not add blank lines.
					errorWriter.println(error.trim());
				}
			}
		} finally {
			// Flushing is required for the console case, because that writer is never closed and
			// unflushed text would be lost.
			errorWriter.flush();
			// Only a file writer is closed; closing the wrapper around System.err would close
			// standard error for the rest of the process.
			if (errorLogFile != null)
				errorWriter.close();
		}
	}

	/**
	 * Builds the whole "site" option: one child per operation plus --errorlog, with each
	 * operation's own options nested beneath it.
	 */
	public DefaultOption getCommandLineOptions() {
		GroupBuilder siteGroupBuilder = new GroupBuilder();

		// Minimum 1 and maximum 2 allow one operation plus the optional --errorlog, for example
		// --copy ... --errorlog out.txt counts as 2.
		siteGroupBuilder.withMinimum(1);
		siteGroupBuilder.withMaximum(2);

		GroupBuilder copyGroupBuilder = new GroupBuilder();
		// The copy group needs between 3 and 4 of its child options, for example --source,
		// --target and --raw make 3.
		copyGroupBuilder.withMinimum(3);
		copyGroupBuilder.withMaximum(4);

		copyGroupBuilder.withOption(new DefaultOptionBuilder().withLongName("sharedcache") //$NON-NLS-1$
				.withDescription(
						"Indicates target is a shared cache and should be maintained ready for use by Pulse shared-cache clients").create()); //$NON-NLS-1$

		copyGroupBuilder.withOption(new DefaultOptionBuilder().withLongName("mirror") //$NON-NLS-1$
				.withDescription(
						"Indicates target is a site where content should be mirrored from the source as is for hosting on a remote update site for Pulse clients").create()); //$NON-NLS-1$
		
		copyGroupBuilder.withOption(new DefaultOptionBuilder().withLongName("raw") //$NON-NLS-1$
				.withDescription("Indicates copy should be performed maintaining exact raw format of artifacts (eg. keeping artifacts pack200'd)").create()); //$NON-NLS-1$

		DefaultOptionBuilder sourceOptionBuilder = new DefaultOptionBuilder();
		sourceOptionBuilder.withLongName("source"); //$NON-NLS-1$
		sourceOptionBuilder.withDescription("Source site(s) to mirror or create cache from");

		ArgumentBuilder sourceUrlBuilder = new ArgumentBuilder();
		UrlValidator validator = new UrlValidator();
		sourceUrlBuilder.withDescription("URL of update site");
		sourceUrlBuilder.withName("url"); //$NON-NLS-1$
		// --source accepts one or more URLs, up to Integer.MAX_VALUE, each checked by the
		// UrlValidator.
		sourceUrlBuilder.withMaximum(Integer.MAX_VALUE);
		sourceUrlBuilder.withMinimum(1);
		sourceUrlBuilder.withValidator(validator);
		sourceOptionBuilder.withArgument(sourceUrlBuilder.create());
		sourceOptionBuilder.withRequired(true);

		copyGroupBuilder.withOption(sourceOptionBuilder.create());

		DefaultOptionBuilder targetOptionBuilder = new DefaultOptionBuilder();
		targetOptionBuilder.withLongName("target"); //$NON-NLS-1$
		targetOptionBuilder.withDescription("Directory to update or create for the requested operation");

		// Delete, optimize and copy build their target with newDirectoryArgument(false), while
		// pack200, incremental and condition use true.
		targetOptionBuilder.withArgument(newDirectoryArgument(false));
		targetOptionBuilder.withRequired(true);

		copyGroupBuilder.withOption(targetOptionBuilder.create());

		DefaultOptionBuilder copyOptionBuilder = new DefaultOptionBuilder();
		copyOptionBuilder.withLongName("copy"); //$NON-NLS-1$
		copyOptionBuilder.withDescription("Copy software from the source to target; mirror metadata and artifacts");
		copyOptionBuilder.withChildren(copyGroupBuilder.create());

		siteGroupBuilder.withOption(copyOptionBuilder.create());

		GroupBuilder deleteGroupBuilder = new GroupBuilder();

		DefaultOptionBuilder filterOptionBuilder = new DefaultOptionBuilder();
		filterOptionBuilder.withLongName("filter"); //$NON-NLS-1$
		filterOptionBuilder.withDescription("Filter matching software of form <softwareid>_<version>");

		ArgumentBuilder filterArgumentBuilder = new ArgumentBuilder();
		filterArgumentBuilder.withName("regex"); //$NON-NLS-1$
		filterArgumentBuilder.withDescription("Regex to match software"); //$NON-NLS-1$
		// Exactly one regex value is accepted for --filter.
		filterArgumentBuilder.withMinimum(1);
		filterArgumentBuilder.withMaximum(1);

		filterOptionBuilder.withArgument(filterArgumentBuilder.create());
		filterOptionBuilder.withRequired(true);

		deleteGroupBuilder.withOption(filterOptionBuilder.create());

		DefaultOptionBuilder deleteTargetOptionBuilder = new DefaultOptionBuilder();
		deleteTargetOptionBuilder.withLongName("target"); //$NON-NLS-1$
		deleteTargetOptionBuilder.withDescription("Directory to update or create for the requested operation");

		deleteTargetOptionBuilder.withArgument(newDirectoryArgument(false));
		deleteTargetOptionBuilder.withRequired(true);

		deleteGroupBuilder.withOption(deleteTargetOptionBuilder.create());

		DefaultOptionBuilder deleteOptionBuilder = new DefaultOptionBuilder();
		deleteOptionBuilder.withLongName("delete"); //$NON-NLS-1$
		deleteOptionBuilder.withDescription("Delete software matching filter from the specified target"); //$NON-NLS-1$
		deleteOptionBuilder.withChildren(deleteGroupBuilder.create());

		siteGroupBuilder.withOption(deleteOptionBuilder.create());
		
		// These helpers each add one operation option to the shared site group, and the calls set
		// the order in which those operations are added.
		createInvalidateCacheGroup( siteGroupBuilder );
		createConditionSiteGroup( siteGroupBuilder );
		createOptimizeSiteGroup( siteGroupBuilder );
		createPack200SiteGroup( siteGroupBuilder );
		createIncrementalSiteGroup( siteGroupBuilder );
		createUsedSitesListGroup( siteGroupBuilder );

		// --errorlog sits beside the operations rather than inside any of them, which is why the
		// site group allows two members.
		siteGroupBuilder.withOption(newOutputFileOption(
				"errorlog", "File for error log; no value means will be written to console", false));

		DefaultOptionBuilder siteOptionBuilder = new DefaultOptionBuilder();
		siteOptionBuilder.withLongName("site"); //$NON-NLS-1$
		siteOptionBuilder.withDescription("Maintain or mirror update sites and shared cache");
		siteOptionBuilder.withChildren(siteGroupBuilder.create());

		return siteOptionBuilder.create();
	}

	/**
	 * Adds --listusedsites as a bare flag with no arguments or child group.
	 */
	protected void createUsedSitesListGroup(GroupBuilder groupBuilder) {
		DefaultOptionBuilder optionBuilder = new DefaultOptionBuilder();
		optionBuilder.withLongName("listusedsites");
		optionBuilder.withDescription( "List all of the update sites that are currently in use." );
		
		groupBuilder.withOption( optionBuilder.create() );		
	}

	/**
	 * Two options are added, each given its own group freshly built by createInvalidateGroup,
	 * rather than one group instance shared by both.
	 */
	protected void createInvalidateCacheGroup(GroupBuilder siteGroupBuilder) {
		DefaultOptionBuilder optionBuilder = new DefaultOptionBuilder();
		optionBuilder.withLongName("invalidatecache");
		optionBuilder.withDescription( "(deprecated - use updatecache) Invalidates the update site metadata cache associated with the given update sites." );
		optionBuilder.withChildren( createInvalidateGroup().create() );
		
		siteGroupBuilder.withOption( optionBuilder.create() );
		
		optionBuilder = new DefaultOptionBuilder();
		optionBuilder.withLongName("updatecache");
		optionBuilder.withDescription( "Updates the update site metadata cache associated with the given update sites (can be used to pre-populate the cache with sites that the server does not know about yet)." );
		optionBuilder.withChildren( createInvalidateGroup().create() );
		
		siteGroupBuilder.withOption( optionBuilder.create() );
	}

	/**
	 * Minimum and maximum of 1 mean exactly one of --url or --all: "--url a b" or "--all" is
	 * accepted, and both together exceed the maximum.
	 */
	protected GroupBuilder createInvalidateGroup() {
		GroupBuilder groupBuilder = new GroupBuilder();
		groupBuilder.withMinimum( 1 );
		groupBuilder.withMaximum( 1 );

		DefaultOptionBuilder optionBuilder = new DefaultOptionBuilder();
		optionBuilder.withLongName( "url" );
		optionBuilder.withDescription( "URL(s) of update site metadata cache(s) to invalidate" );
		
		ArgumentBuilder argumentBuilder = new ArgumentBuilder();
		argumentBuilder.withDescription("URL of update site");
		argumentBuilder.withName("url");
		argumentBuilder.withMinimum(1);
		// --url takes one or more values, each checked by its own UrlValidator.
		argumentBuilder.withMaximum(Integer.MAX_VALUE);
		argumentBuilder.withValidator(new UrlValidator());
		optionBuilder.withArgument(argumentBuilder.create());
		optionBuilder.withRequired(false);
		
		groupBuilder.withOption( optionBuilder.create() );
		
		optionBuilder = new DefaultOptionBuilder();
		optionBuilder.withLongName( "all" );
		optionBuilder.withDescription( "Invalidate all update site metadata caches." );
		optionBuilder.withRequired(false);

		groupBuilder.withOption( optionBuilder.create() );
		
		return groupBuilder;
	}

	/**
	 * The optimize group takes 1 to 4 options: --target is required, while --width and --depth are
	 * optional here; execute then demands both or neither.
	 */
	protected void createOptimizeSiteGroup(GroupBuilder groupBuilder) {
		GroupBuilder optimizeGroup = new GroupBuilder();
		optimizeGroup.withMinimum(1);
		optimizeGroup.withMaximum(4);
		DefaultOptionBuilder optionBuilder = new DefaultOptionBuilder();
		optionBuilder.withLongName("target"); //$NON-NLS-1$
		optionBuilder.withDescription("Directory to update or create for the requested operation");

		optionBuilder.withArgument(newDirectoryArgument(false));
		optionBuilder.withRequired(true);

		optimizeGroup.withOption(optionBuilder.create());

		optionBuilder = new DefaultOptionBuilder();

		optionBuilder.withLongName("width"); //$NON-NLS-1$
		optionBuilder.withDescription("Sets the width to optimize");
		optionBuilder.withRequired(false);

		ArgumentBuilder widthArgumentBuilder = new ArgumentBuilder();
		widthArgumentBuilder.withName("width"); //$NON-NLS-1$
		widthArgumentBuilder.withMaximum(1);
		widthArgumentBuilder.withDescription("The width to optimize");
		// Only integer strings pass the validator, so a value such as 2.5 is rejected by the
		// parser before execute reads it.
		widthArgumentBuilder.withValidator(NumberValidator.getIntegerInstance());

		optionBuilder.withArgument(widthArgumentBuilder.create());

		optimizeGroup.withOption(optionBuilder.create());

		optionBuilder = new DefaultOptionBuilder();

		optionBuilder.withLongName("depth"); //$NON-NLS-1$
		optionBuilder.withDescription("Sets the depth to optimize");
		optionBuilder.withRequired(false);

		ArgumentBuilder depthArgumentBuilder = new ArgumentBuilder();
		depthArgumentBuilder.withName("depth"); //$NON-NLS-1$
		depthArgumentBuilder.withMaximum(1);
		depthArgumentBuilder.withDescription("The depth to optimize");
		depthArgumentBuilder.withValidator(NumberValidator.getIntegerInstance());

		optionBuilder.withArgument(depthArgumentBuilder.create());

		optimizeGroup.withOption(optionBuilder.create());

		optionBuilder = new DefaultOptionBuilder();
		optionBuilder.withLongName("optimize"); //$NON-NLS-1$
		optionBuilder.withDescription("Optimizes the specified target site with dynamically selected optimization modes");
		optionBuilder.withChildren(optimizeGroup.create());

		groupBuilder.withOption(optionBuilder.create());
	}

	/**
	 * The pack200 group takes 1 or 2 options: the required --target plus the optional
	 * --keeponlypacked flag.
	 */
	protected void createPack200SiteGroup(GroupBuilder groupBuilder) {
		GroupBuilder pack200Group = new GroupBuilder();
		pack200Group.withMinimum(1);
		pack200Group.withMaximum(2);

		DefaultOptionBuilder optionBuilder = new DefaultOptionBuilder();
		optionBuilder.withLongName("target"); //$NON-NLS-1$
		optionBuilder.withDescription("Directory to update for the requested operation");
		optionBuilder.withArgument(newDirectoryArgument(true));
		optionBuilder.withRequired(true);
		pack200Group.withOption(optionBuilder.create());

		optionBuilder = new DefaultOptionBuilder();
		optionBuilder.withLongName("keeponlypacked"); //$NON-NLS-1$
		optionBuilder.withDescription("When enabled, removes canonical artifacts for bundles that are successfully packed");

		pack200Group.withOption(optionBuilder.create());

		optionBuilder = new DefaultOptionBuilder();
		optionBuilder.withLongName("pack200"); //$NON-NLS-1$
		optionBuilder.withDescription("Ensures pack200 artifacts exist for the specified target site new bundles packed as needed");
		optionBuilder.withChildren(pack200Group.create());

		groupBuilder.withOption(optionBuilder.create());

	}

	/**
	 * The incremental group needs --source and --target, hence its minimum of 2, and caps the
	 * total at 5 options, counting the persist, removeequivalents, copyexactsforward and exclude
	 * options.
	 */
	protected void createIncrementalSiteGroup(GroupBuilder groupBuilder) {
		GroupBuilder incrementalGroup = new GroupBuilder();
		incrementalGroup.withMinimum(2);
		incrementalGroup.withMaximum(5);

		DefaultOptionBuilder sourceOptionBuilder = new DefaultOptionBuilder();
		sourceOptionBuilder.withLongName("source"); //$NON-NLS-1$
		sourceOptionBuilder.withDescription("Directory to compare against for the requested operation");
		sourceOptionBuilder.withArgument(newDirectoryArgument(true));
		sourceOptionBuilder.withRequired(true);
		incrementalGroup.withOption(sourceOptionBuilder.create());

		DefaultOptionBuilder targetOptionBuilder = new DefaultOptionBuilder();
		targetOptionBuilder.withLongName("target"); //$NON-NLS-1$
		targetOptionBuilder.withDescription("Directory to update for the requested operation");
		targetOptionBuilder.withArgument(newDirectoryArgument(true));
		targetOptionBuilder.withRequired(true);
		incrementalGroup.withOption(targetOptionBuilder.create());

		DefaultOptionBuilder persistOptionBuilder = new DefaultOptionBuilder();
		persistOptionBuilder.withLongName("persist"); //$NON-NLS-1$
		persistOptionBuilder.withDescription("When enabled, will actually make changes to the target sites");
		incrementalGroup.withOption(persistOptionBuilder.create());

		DefaultOptionBuilder removeEquivalentsBuilder = new DefaultOptionBuilder();
		removeEquivalentsBuilder.withLongName("removeequivalents"); //$NON-NLS-1$
		removeEquivalentsBuilder.withDescription("When enabled together with persist will remove artifacts from the target that are equivalent instead of copying over from the source site");
		incrementalGroup.withOption(removeEquivalentsBuilder.create());

		DefaultOptionBuilder copyExactsBuilder = new DefaultOptionBuilder();
		copyExactsBuilder.withLongName("copyexactsforward"); //$NON-NLS-1$
		copyExactsBuilder.withDescription("When enabled together with persist will copy forward all artifacts from the source site to the target that have the exact same ID and version");
		incrementalGroup.withOption(copyExactsBuilder.create());

		DefaultOptionBuilder excludeBuilder = new DefaultOptionBuilder();
		excludeBuilder.withLongName("exclude");
		excludeBuilder.withDescription("IDs of bundles to exclude from comparison");

		ArgumentBuilder excludeArgumentBuilder = new ArgumentBuilder();
		excludeArgumentBuilder.withDescription("Bundle ID");
		excludeArgumentBuilder.withName("id");
		excludeArgumentBuilder.withMinimum(1);
		// --exclude accepts one or more bundle ids, with no validator on their form.
		excludeArgumentBuilder.withMaximum(Integer.MAX_VALUE);
		excludeBuilder.withArgument(excludeArgumentBuilder.create());
		excludeBuilder.withRequired(false);

		incrementalGroup.withOption(excludeBuilder.create());

		DefaultOptionBuilder incrementalBOptionBuilder = new DefaultOptionBuilder();
		incrementalBOptionBuilder.withLongName("incremental"); //$NON-NLS-1$
		incrementalBOptionBuilder.withDescription("Compares artifacts in the target against the source bringing forward older versions of software as needed");
		incrementalBOptionBuilder.withChildren(incrementalGroup.create());

		groupBuilder.withOption(incrementalBOptionBuilder.create());

	}

	/**
	 * The condition group's minimum of 4 covers its four required options, target, keystore,
	 * keystorepass and alias; the optional jarsigner and recondition bring the maximum to 6.
	 */
	protected void createConditionSiteGroup( GroupBuilder siteGroupBuilder ){
		GroupBuilder conditionGroup = new GroupBuilder();
		conditionGroup.withMinimum(4);
		conditionGroup.withMaximum(6);

		DefaultOptionBuilder targetOptionBuilder = new DefaultOptionBuilder();
		targetOptionBuilder.withLongName("target"); //$NON-NLS-1$
		targetOptionBuilder.withDescription("Directory to update for the requested operation");
		targetOptionBuilder.withArgument(newDirectoryArgument(true));
		targetOptionBuilder.withRequired(true);
		conditionGroup.withOption(targetOptionBuilder.create());
		
		DefaultOptionBuilder keyStoreOptionBuilder = new DefaultOptionBuilder();
		keyStoreOptionBuilder.withLongName( "keystore" ); //$NON-NLS-1$
		keyStoreOptionBuilder.withDescription( "Path to the keystore file to use" ); //$NON-NLS-1$
		keyStoreOptionBuilder.withArgument( newInputFileArgument(false) );
		keyStoreOptionBuilder.withRequired(true);
		conditionGroup.withOption( keyStoreOptionBuilder.create());
		
		DefaultOptionBuilder keyStorePassOptionBuilder = new DefaultOptionBuilder();
		keyStorePassOptionBuilder.withLongName( "keystorepass" ); //$NON-NLS-1$
		keyStorePassOptionBuilder.withDescription( "Password for the specified keystore" ); //$NON-NLS-1$
		// The password takes exactly one value and has no validator.
		keyStorePassOptionBuilder.withArgument(new ArgumentBuilder().withName( "pass" )
				.withMaximum( 1 )
				.withMinimum( 1 )
				.create() );
		keyStorePassOptionBuilder.withRequired(true);
		conditionGroup.withOption( keyStorePassOptionBuilder.create());
		
		DefaultOptionBuilder aliasOptionBuilder = new DefaultOptionBuilder();
		aliasOptionBuilder.withLongName( "alias" ); //$NON-NLS-1$
		aliasOptionBuilder.withDescription( "Alias to the certificate to sign with from within the specified keystore" ); //$NON-NLS-1$
		aliasOptionBuilder.withArgument(new ArgumentBuilder().withName( "alias" )
				.withMaximum( 1 )
				.withMinimum( 1 )
				.create() );
		aliasOptionBuilder.withRequired(true);
		conditionGroup.withOption( aliasOptionBuilder.create());

		DefaultOptionBuilder jarsignerOptionBuilder = new DefaultOptionBuilder();
		jarsignerOptionBuilder.withLongName( "jarsigner" ); //$NON-NLS-1$
		jarsignerOptionBuilder.withDescription( "Optional path to the jarsigner JDK command; required if not running this CLI with a JDK" ); //$NON-NLS-1$
		jarsignerOptionBuilder.withArgument( newInputFileArgument(false) );
		// Left optional; when it is omitted, execute passes null for the jarsigner file to
		// condition.
		conditionGroup.withOption( jarsignerOptionBuilder.create() );
		
		DefaultOptionBuilder recondistionBuilder = new DefaultOptionBuilder();
		recondistionBuilder.withLongName( "recondition" ); //$NON-NLS-1$
		recondistionBuilder.withDescription( "When enabled, all artifacts will be reconditioned otherwise Pulse will remember which artifacts have previously been conditioned by Pulse. Enabling will also make sure that all bundles are signed by the specified certificate." ); //$NON-NLS-1$
		// A bare flag; execute only checks whether it is present.
		conditionGroup.withOption( recondistionBuilder.create() );
		
		DefaultOptionBuilder conditionOptionBuilder = new DefaultOptionBuilder();
		conditionOptionBuilder.withLongName( "condition" ); //$NON-NLS-1$
		conditionOptionBuilder.withDescription( "Conditions the bundles in the given site repacking and signing the bundles" ); //$NON-NLS-1$
		conditionOptionBuilder.withChildren( conditionGroup.create() );
		
		siteGroupBuilder.withOption( conditionOptionBuilder.create() );
	}
	/* (non-Javadoc)
	 * @see com.privavik.pulse2.commandline.common.AbstractCommandLineContributor#needsServerSettings()
	 */
	public boolean needsServerSettings() {
		// Returns true for every site operation, whichever one is requested.
		return true;
	}
}
