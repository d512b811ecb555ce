/*
 * Base class for command-line commands: each subclass supplies its commons-cli2 option tree, says
 * whether it needs server settings, and runs against the parsed command line. Protected helpers
 * build the shared --target output-file option, the --source input-file option and directory
 * arguments, each with a FileValidator and limits on how many values it takes. newProgressMonitor
 * prints a 79-column header bar and returns a console monitor whose dashes fill the row beneath
 * it. HTTP credentials are passed in through setHttpCredentials and kept for subclasses.
 */
package com.privavik.pulse2.commandline.common;

import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli2.Argument;
import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.cli2.option.DefaultOption;
import org.apache.commons.cli2.validation.FileValidator;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractCommandLineContributor {

	/**
	 * Starts null and is filled by setHttpCredentials; protected so subclasses can use it.
	 */
	protected Map<String,Credentials> httpCredentials;
	
	/**
	 * Get options configuration
	 * 
	 * @return the CLI option configuration
	 */
	abstract public DefaultOption getCommandLineOptions();

	/**
	 * Execute with the command line configuration.
	 * A failure should be reported by throwing an exception.
	 *
	 * @param commandLine parsed command line
	 * @throws Exception when the command fails
	 */
	abstract public void execute(CommandLine commandLine) throws Exception;

	/**
	 * Is server connection needed for this command?
	 * @return <code>true</code> when the the command needs server connection
	 */
	abstract public boolean needsServerSettings();
	
	
	/**
	 * Utility, create output file option
	 * @return new file option
	 */
	protected Option newOutputFileOption() {
		// A required --target option that takes exactly one file path; a plain FileValidator does
		// not require the file to exist yet.
		DefaultOptionBuilder optionBuilder = new DefaultOptionBuilder();
		
		optionBuilder.withLongName("target");
		optionBuilder.withRequired(true);
		optionBuilder.withDescription("File to write the output to");
		optionBuilder.withArgument(newOutputFileArgument());
		
		return optionBuilder.create();
	}
	
	/**
	 * Same as the no-argument form, but the caller chooses the name, description and required
	 * flag.
	 */
	protected Option newOutputFileOption(String longName, String desctription, boolean required) {
		DefaultOptionBuilder optionBuilder = new DefaultOptionBuilder();
		
		optionBuilder.withLongName(longName);
		optionBuilder.withRequired(required);
		optionBuilder.withDescription(desctription);
		optionBuilder.withArgument(newOutputFileArgument());
		
		return optionBuilder.create();
	}
	
	protected Argument newOutputFileArgument() {
		ArgumentBuilder argumentBuilder = new ArgumentBuilder();
		FileValidator fileValidator = new FileValidator();
		
		argumentBuilder.withDescription("Path to file to write to");
		argumentBuilder.withName("file");
		argumentBuilder.withValidator(fileValidator);
		// A maximum and minimum of 1 make the argument take exactly one value.
		argumentBuilder.withMaximum(1);
		argumentBuilder.withMinimum(1);
		
		return argumentBuilder.create();
	}

	protected Option newInputFileOption(boolean mutliple) {
		DefaultOptionBuilder optionBuilder = new DefaultOptionBuilder();
		
		optionBuilder.withLongName("source");
		optionBuilder.withRequired(true);
		optionBuilder.withDescription("File to read the source data from");
		optionBuilder.withArgument(newInputFileArgument(mutliple));
		
		return optionBuilder.create();
	}
	
	protected Argument newInputFileArgument(boolean mutliple) {
		ArgumentBuilder argumentBuilder = new ArgumentBuilder();
		// Accepts only paths of existing files that are readable.
		FileValidator fileValidator = FileValidator.getExistingFileInstance();
		fileValidator.setReadable(true);
		
		argumentBuilder.withDescription("Path to file to read from");
		argumentBuilder.withName("file");
		argumentBuilder.withValidator(fileValidator);
		// When multiple is true no maximum is set, so any number of files, at least one, may
		// follow --source.
		if(!mutliple){
			argumentBuilder.withMaximum(1);
		}
		argumentBuilder.withMinimum(1);
		
		return argumentBuilder.create();
	}

	protected Argument newDirectoryArgument(boolean exists) {
		ArgumentBuilder argumentBuilder = new ArgumentBuilder();
		FileValidator fileValidator;
		// With exists true the value must name an existing directory; otherwise any path passes.
		if(exists){
			fileValidator = FileValidator.getExistingDirectoryInstance();
		} else {
			fileValidator = new FileValidator();
		}
		
		// There is no withMinimum call here, so unlike the file arguments only the upper bound of
		// one is fixed.
		argumentBuilder.withName("dir");
		argumentBuilder.withMaximum(1);
		argumentBuilder.withValidator(fileValidator);
		
		return argumentBuilder.create();
	}

	protected IProgressMonitor newProgressMonitor(String message) {
		System.out.print("|= " + message + " ");
		// Pads the header to 79 columns: 3 + message + 1 + (74 - length) + 1. For example,
		// "Export" (6 chars) gets 68 '=' signs; a message of 74 or more characters gets no
		// padding.
		for(int i=0;i<(77-3-message.length()); i++) {
			System.out.print('=');
		}
		System.out.println('|');
		// Leaves the cursor after an opening bar so that the monitor's 77 dashes and its closing
		// bar line up under the header.
		System.out.print('|');
		return new SystemOutProgressMonitor();
	}

	protected void setupLogging() {
		// Setting the root logger to WARNING hides INFO and finer records from loggers that
		// inherit their level.
		Logger.getLogger("").setLevel(Level.WARNING);
	}

	/**
	 * Return a directory to be used as work area for this command.
	 * 
	 * @param parsedArguments parsed arguments
	 * @return directory to be used as work area or null when none is needed.
	 */
	public File getCLIWorkArea(CommandLine parsedArguments) {
		return null; //default implementation does not need work area
	}
	
	public void setHttpCredentials(Map<String, Credentials> http) {
		this.httpCredentials = http;
	}

	
	/**
	 * Output progress to the console.
	 *
	 */
	private static class SystemOutProgressMonitor implements IProgressMonitor {

		/**
		 * 77 dashes fill the row between the bars printed by newProgressMonitor.
		 */
		private final int totalTicks = 77;

		private double workSoFar = 0;

		/**
		 * Stays 1 until beginTask sets it, so work reported before beginTask is measured against a
		 * total of 1.
		 */
		private double totalWork = 1;

		private int ticksSoFar = 0;

		private PrintStream out = System.out;

		public SystemOutProgressMonitor() {

		}

		public void beginTask(String name, int totalWork) {
			this.totalWork = totalWork;
		}

		public void done() {
			// Once the bar is full, the closing bar has already been printed, so returning here
			// avoids printing a second one.
			if (ticksSoFar >= totalTicks) {
				return;
			}

			while (ticksSoFar < totalTicks) {
				out.print("-");
				ticksSoFar++;
			}

			out.println("|");
		}

		public void internalWorked(double work) {
			if (ticksSoFar >= totalTicks) {
				return;
			}

			workSoFar += work;

			// Example: with totalWork 10, after 3 units this is 3*77/10 = 23.1, truncated to 23
			// ticks; only the dashes beyond those already printed are added.
			int currentTicks = (int) ((workSoFar * totalTicks) / totalWork);

			while (ticksSoFar < currentTicks) {
				out.print("-");
				ticksSoFar++;
			}

			// The closing bar is printed as soon as the 77th tick lands, and the guard at the top
			// then ignores further work.
			if (ticksSoFar >= totalTicks) {
				out.println("|");
			}
		}

		/**
		 * Cancellation is not supported: setCanceled is ignored and this always reports false.
		 */
		public boolean isCanceled() {
			return false;
		}

		public void setCanceled(boolean value) {
			// ignore
		}

		public void setTaskName(String name) {
			// ignore
		}

		public void subTask(String name) {
			// ignore
		}

		/**
		 * Integer work is widened and goes through the same tick accounting.
		 */
		public void worked(int work) {
			internalWorked(work);
		}
	}

}
