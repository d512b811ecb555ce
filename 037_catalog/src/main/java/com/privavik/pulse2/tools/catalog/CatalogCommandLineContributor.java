/*
 * Runs the catalog command line: getCommandLineOptions builds a single --catalog option whose
 * child group needs --realm plus one of --export, --import or --verify, and execute acts on
 * whichever action is present. Export and verify first resolve the realm through getRealm and
 * throw IllegalStateException when it is not found, while import hands the raw realm ID string
 * straight to CatalogImport. Export writes through the CatalogExport singleton, import feeds each
 * --source file to the CatalogImport singleton and then prints that same instance's change and
 * error lists, and verify runs a new CatalogVerifier against a blueprint resolved by
 * findBlueprint. Export and import steps each get their own progress monitor, marked done when the
 * step returns.
 */
package com.privavik.pulse2.tools.catalog;

import com.privavik.pulse2.commandline.common.AbstractCommandLineContributor;
import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmPersonalBlueprint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.maynstall.model.core.ModelContext;

public class CatalogCommandLineContributor extends AbstractCommandLineContributor
{

	/**
	 * The actions are tested in the order export, import, verify; the option group admits only one
	 * of them beside --realm, so at most one branch runs.
	 */
	@Override
    public void execute(CommandLine commandLine) throws Exception
    {
	    setupLogging();

	    // only let Castor log severe messages
	    Logger.getLogger("org.exolab.castor").setLevel(Level.SEVERE);
	    
    	// Read once up front because --realm is required; export and verify resolve it to a Realm,
    	// import passes it on unchanged.
    	String realmId = (String)commandLine.getValue("--realm"); //$NON-NLS-1$
    	
        if (commandLine.hasOption("--export")) { //$NON-NLS-1$
        	ModelContext context = ModelContext.createModelContext();
        	// getRealm matches against the visible realms' IDs first, then falls back to a numeric
        	// database ID.
        	Realm realm = getRealm(realmId, context);
        	if (realm == null) {
        		throw new IllegalStateException("Could not find realm: "+realmId+ //$NON-NLS-1$
        				" make sure that it exists and that "+ //$NON-NLS-1$
        				"you have access to it"); //$NON-NLS-1$
        	}
        	File target = (File)commandLine.getValue("--target"); //$NON-NLS-1$
        	// A directory target gets a fixed file name appended, e.g. --target /out becomes
        	// /out/pulse-catalog-export.xml, so the default image folder below becomes
        	// /out/images.
        	if (target.isDirectory()) {
        		target = new File(target, "pulse-catalog-export.xml"); //$NON-NLS-1$
        	}
        	File images = (File)commandLine.getValue("--images"); //$NON-NLS-1$
        	// Without --images, images go to an "images" folder beside the target file, created
        	// here if missing; an explicit --images directory is used as given.
        	if (images == null) {
            	images = new File(target.getParentFile(), "images"); //$NON-NLS-1$
            	if (!images.exists()) {
            		images.mkdirs();
            	}        		
        	}
        	
        	// The mode flags are checked in the order all, catalogonly, treeonly, so if more than
        	// one is given the first match wins; with none of them, no export runs.
        	if (commandLine.hasOption("--all")) { //$NON-NLS-1$
        		IProgressMonitor monitor = newProgressMonitor("Exporting navigation tree and catalogs"); //$NON-NLS-1$
        		CatalogExport.getInstance().exportCatalogAndNavigationTree(
        				realm, new FileWriter(target), images, monitor);
        		monitor.done();
        	} else if (commandLine.hasOption("--catalogonly")) { //$NON-NLS-1$
        		IProgressMonitor monitor = newProgressMonitor("Exporting blueprint and software catalogs"); //$NON-NLS-1$
        		// These two modes begin the monitor's task with 10000 work units here; the --all
        		// branch does not begin a task before calling the exporter.
        		monitor.beginTask("Exporting blueprint and software catalogs", 10000); //$NON-NLS-1$
            	CatalogExport.getInstance().exportCatalog(realm, new FileWriter(target), images, monitor);
        		monitor.done();
        	} else if (commandLine.hasOption("--treeonly")) { //$NON-NLS-1$
        		IProgressMonitor monitor = newProgressMonitor("Exporting navigation tree"); //$NON-NLS-1$
        		monitor.beginTask("Exporting navigation tree", 10000); //$NON-NLS-1$
        		CatalogExport.getInstance().exportNavigationTree(
        				realm, new FileWriter(target), images, monitor);
        		monitor.done();
        	}
        } else if (commandLine.hasOption("--import")) { //$NON-NLS-1$
        	// persist is passed to every importFile call and also selects the closing line of the
        	// change report.
        	boolean persist = commandLine.hasOption("--persist"); //$NON-NLS-1$
        	File images = (File)commandLine.getValue("--images"); //$NON-NLS-1$
        	File changelog = (File)commandLine.getValue("--changelog"); //$NON-NLS-1$
        	File errorlog = (File)commandLine.getValue("--errorlog"); //$NON-NLS-1$
        	// first suppresses the separator before the first source, so output for several
        	// sources is divided by single blank lines.
        	boolean first = true;
        	for (Object value : commandLine.getValues("--source")) { //$NON-NLS-1$
        		if (!first) {
        			System.out.println();
        		}
        		first = false;
        		File file = (File)value;
        		File importImages = images;
        		if (importImages == null) {
            		importImages = new File(file.getParentFile(), "images"); //$NON-NLS-1$
        		}
            	IProgressMonitor monitor = 
            		newProgressMonitor("Importing "+file.getName());
            	CatalogImport.getInstance().importFile(realmId, file, importImages, persist, monitor);
            	monitor.done();
        	}
        	
        	// write the changes to the change log file or stdout
        	PrintWriter log = null;
			// use log file if one is supplied, default to console out;
			if (changelog == null) {
				// With no --changelog the report goes to standard output through a PrintWriter
				// that the finally block below closes, which flushes it.
				OutputStreamWriter logw = new OutputStreamWriter(System.out);
				log = new PrintWriter(logw);
			} else {
				log = new PrintWriter(new FileWriter(changelog));
			}
			// Changes are read only after the loop, so the report covers whatever the shared
			// CatalogImport instance holds once all sources are imported, printed once rather than
			// per file.
			List<String> changes = CatalogImport.getInstance().getChanges();
			try {
				// process results
				log.println("Catalog Changes:"); //$NON-NLS-1$
				log.println("------------------------------------"); //$NON-NLS-1$
				// A null list and an empty list are both reported as no changes.
				if (changes==null || changes.size()==0) {
					log.println("No changes found during import");
				} else {
					// process changes
					for (String change : changes)
						log.println(change);
					// For example, three changes print "Found [3] changes" before the persistence
					// line.
					log.println("Found ["+changes.size()+"] changes"); //$NON-NLS-1$ //$NON-NLS-2$
					if (persist)
						log.println("Changes persisted on server"); //$NON-NLS-1$
					else
						log.println("Changes were not persisted on server"); //$NON-NLS-1$
				}
			} finally {
				if (log != null)
					log.close();
			}
			
			
        	// write the errors to the error log file or stderr
        	log = null;
			// use log file if one is supplied, default to console err;
			if (errorlog == null) {
				// Errors follow the same pattern as changes, defaulting to standard error when
				// --errorlog is absent.
				OutputStreamWriter logw = new OutputStreamWriter(System.err);
				log = new PrintWriter(logw);
			} else {
				log = new PrintWriter(new FileWriter(errorlog));
			}
			List<String> lines = CatalogImport.getInstance().getErrors();
			try {
				// process results
				log.println("Catalog Import Errors:"); //$NON-NLS-1$
				log.println("------------------------------------"); //$NON-NLS-1$
				// As with changes, a null or empty error list prints the "No errors" line.
				if (lines==null || lines.size()==0) {
					log.println("No errors found during import");
				} else {
					// process errors
					for(String line : lines) 
						log.println(line);
				}
			} finally {
				if (log != null)
					log.close();
			}
        }
        else if (commandLine.hasOption("--verify")) { //$NON-NLS-1$
        	ModelContext context = ModelContext.createModelContext();
        	Realm realm = getRealm(realmId, context);
        	if (realm == null) {
        		throw new IllegalStateException("Could not find realm: "+realmId+ //$NON-NLS-1$
        				" make sure that it exists and that "+ //$NON-NLS-1$
        				"you have access to it"); //$NON-NLS-1$
        	}
        	
        	File target = (File)commandLine.getValue("--target"); //$NON-NLS-1$
        	// The report file is opened before the verify mode is checked, so each early return
        	// below closes it first.
        	PrintWriter log = new PrintWriter(new BufferedWriter(new FileWriter(target)));
        	// --blueprint is checked before --base; the verify group allows only one of them next
        	// to the target.
        	if (commandLine.hasOption("--blueprint")) { //$NON-NLS-1$
        		AbstractRealmBlueprint blueprint = findBlueprint(
        				context, realm, (String)commandLine.getValue("--blueprint")); //$NON-NLS-1$
        		// findBlueprint gives null for an empty reference or a prefixed ID that loads
        		// nothing; an unknown catalog ID throws instead of reaching this check.
        		if (blueprint==null) {
					System.err.println("--blueprint must reference a valid blueprint"); //$NON-NLS-1$
					log.close();
					return;
        		}
        	
        		try {
        			CatalogVerifier verifier = new CatalogVerifier();
        			// verifyBlueprint writes its results for this single blueprint into log.
        			verifier.verifyBlueprint(blueprint, log, 
        					newProgressMonitor("Verifying Blueprint")); //$NON-NLS-1$
        		} finally {
        			log.close();
        		}
        	} else if (commandLine.hasOption("--base")) { //$NON-NLS-1$

        		
    			// Without --blueprint, --base selects the blueprint that verifyCatalog receives
    			// together with the realm.
    			AbstractRealmBlueprint base = findBlueprint(
    					context, realm, (String)commandLine.getValue("--base")); //$NON-NLS-1$
    			if (base==null) {
    				System.err.println("--base must reference a valid blueprint"); //$NON-NLS-1$
    				log.close();
    				return;
    			}

    			
        		try {
        			CatalogVerifier verifier = new CatalogVerifier();        			
        			verifier.verifyCatalog(realm, 
        					base, log, newProgressMonitor(
        							"Verifing Blueprints and Software")); //$NON-NLS-1$
        		} finally {
        			log.close();
        		}
        	} else {
    			// Verify needs --blueprint or --base; with neither, the empty report file is
    			// closed and the command ends without an exception.
    			System.err.println("--base is required for catalog software validation"); //$NON-NLS-1$
    			log.close();
    			return;
    		}
        }
    }

	// resolving blueprint from given reference
	private AbstractRealmBlueprint findBlueprint(ModelContext context, Realm realm, String ref) throws Exception {
		// Empty or null references resolve to null rather than throwing, which execute reports as
		// an invalid option value.
		if (ref == null || ref.length() == 0)
			return null;

		AbstractRealmBlueprint j = null;

		// lets parse the reference and see what type it is first, ensuring that
		// -1 is never valid id
		int id = -1;
		// see if it is a prefixed database id
		try {
			// Each prefix is stripped and the rest parsed as an int: "rb-1234" gives 1234 and
			// "rcb-7" gives 7, while "rb-abc" fails parsing and leaves id at -1.
			if (ref.startsWith("rb-"))  //$NON-NLS-1$
				id = Integer.parseInt(ref.substring(3));
			else if (ref.startsWith("rcb-"))  //$NON-NLS-1$
				id = Integer.parseInt(ref.substring(4));
			else if (ref.startsWith("rpb-"))  //$NON-NLS-1$
				id = Integer.parseInt(ref.substring(4));
			else if (ref.startsWith("rmb-"))  //$NON-NLS-1$
				id = Integer.parseInt(ref.substring(4));
		} catch (NumberFormatException e) {
		}

		// if we didn't find a valid raw id, lets check for a catalog id
		// match
		if (id < 1) {
			// A reference with no known prefix, a non-numeric suffix, or an ID below 1 such as
			// "rb-0" is looked up as a catalog ID among the realm's blueprints, each cast to
			// RealmBlueprint; a miss throws IllegalArgumentException naming the realm.
			for (Object jObj : realm.getBlueprints()) {
				RealmBlueprint candidate = (RealmBlueprint) jObj;
				if (ref.equals(candidate.getCatalogID())) {
					return candidate;
				}
			}
			throw new IllegalArgumentException("Blueprint with catalog ID [" //$NON-NLS-1$
					+ ref + "] not found in realm [" + realm.getName() //$NON-NLS-1$
					+ "]"); //$NON-NLS-1$
		}

		// load the blueprint of the type given by the prefix
		if (ref.startsWith("rb-")) {
			// The prefix picks which model class is loaded by database ID.
			j = (AbstractRealmBlueprint) context.get(RealmBlueprint.class, id);
		} else if (ref.startsWith("rcb-")) {
			j = (AbstractRealmBlueprint) context.get(RealmCustomizedBlueprint.class, id);
		} else if (ref.startsWith("rpb-")) {
			j = (AbstractRealmBlueprint) context.get(RealmPersonalBlueprint.class, id);
		} else if (ref.startsWith("rmb-")) {
			// rmb- IDs name a member blueprint and its parent blueprint is returned, e.g.
			// "rmb-5678" loads member 5678 and yields its getParent(), or null if the member does
			// not load.
			RealmMemberBlueprint m = (RealmMemberBlueprint) context.get(RealmMemberBlueprint.class,
					id);
			j = (m == null) ? null : m.getParent();
		}
		return j;
	}
    
    @Override
    public DefaultOption getCommandLineOptions() {
    	// The top-level group needs exactly two options: the required --realm and one action among
    	// export, import and verify.
    	GroupBuilder groupBuilder = new GroupBuilder();
    	groupBuilder.withMaximum(2);
    	groupBuilder.withMinimum(2);

    	DefaultOptionBuilder optionBuilder = new DefaultOptionBuilder();
    	optionBuilder.withLongName("realm"); //$NON-NLS-1$
    	optionBuilder.withDescription("ID of realm to perform operations on"); //$NON-NLS-1$
    	// --realm takes exactly one argument, named id.
    	ArgumentBuilder argumentBuilder = new ArgumentBuilder();
    	argumentBuilder.withName("id"); //$NON-NLS-1$
    	argumentBuilder.withMinimum(1);
    	argumentBuilder.withMaximum(1);
    	optionBuilder.withArgument(argumentBuilder.create());
    	optionBuilder.withRequired(true);
    	groupBuilder.withOption(optionBuilder.create());
    	
    	optionBuilder = new DefaultOptionBuilder();
    	optionBuilder.withLongName("export"); //$NON-NLS-1$
    	optionBuilder.withDescription("Export content to the specified file"); //$NON-NLS-1$
    	GroupBuilder childBuilder = new GroupBuilder();
    	// Export children need two or three options: the output file and a mode flag, plus
    	// --images optionally; target with --all is two, adding --images makes three.
    	childBuilder.withMaximum(3);
    	childBuilder.withMinimum(2);
    	childBuilder.withOption(newOutputFileOption());
    	DefaultOptionBuilder imagesBuilder = new DefaultOptionBuilder();
    	imagesBuilder.withLongName("images"); //$NON-NLS-1$
    	imagesBuilder.withArgument(newDirectoryArgument(true));
    	imagesBuilder.withRequired(false);
    	imagesBuilder.withDescription("Directory to write images to"); //$NON-NLS-1$
    	childBuilder.withOption(imagesBuilder.create());
    	childBuilder.withOption(new DefaultOptionBuilder()
    		.withLongName("all") //$NON-NLS-1$
    		.withDescription("Write both the navigation tree and catalogs") //$NON-NLS-1$
    		.create());
    	childBuilder.withOption(new DefaultOptionBuilder()
			.withLongName("catalogonly") //$NON-NLS-1$
			.withDescription("Write the blueprint and software catalogs") //$NON-NLS-1$
			.create());
    	childBuilder.withOption(new DefaultOptionBuilder()
		.withLongName("treeonly") //$NON-NLS-1$
		.withDescription("Write the navigation tree") //$NON-NLS-1$
		.create());
    	optionBuilder.withChildren(childBuilder.create());
    	groupBuilder.withOption(optionBuilder.create());

    	optionBuilder = new DefaultOptionBuilder();
    	optionBuilder.withLongName("import"); //$NON-NLS-1$
    	optionBuilder.withDescription("Imports from the specified file(s)"); //$NON-NLS-1$
    	// The import group sets no minimum or maximum, unlike the export and verify groups.
    	childBuilder = new GroupBuilder();
    	childBuilder.withOption(newInputFileOption(true));
    	imagesBuilder = new DefaultOptionBuilder();
    	imagesBuilder.withLongName("images"); //$NON-NLS-1$
    	imagesBuilder.withArgument(newDirectoryArgument(true));
    	imagesBuilder.withRequired(false);
    	imagesBuilder.withDescription("Directory to read images from"); //$NON-NLS-1$
    	childBuilder.withOption(imagesBuilder.create());
    	childBuilder.withOption(new DefaultOptionBuilder()
    		.withLongName("persist") //$NON-NLS-1$
    		.withDescription("Persist changes to the server; without this option, no changes will be made") //$NON-NLS-1$
    		.create());
    	// Both log files are optional; execute falls back to standard output and standard error
    	// when they are absent.
    	childBuilder.withOption(newOutputFileOption("changelog", //$NON-NLS-1$
    		"File for change log; no value means will be written to console", //$NON-NLS-1$
    		false));
    	childBuilder.withOption(newOutputFileOption("errorlog", //$NON-NLS-1$
    		"File for error log; no value means will be written to console", //$NON-NLS-1$
    		false));
    	optionBuilder.withChildren(childBuilder.create());
    	groupBuilder.withOption(optionBuilder.create());
    	
    	optionBuilder = new DefaultOptionBuilder();
    	optionBuilder.withLongName("verify"); //$NON-NLS-1$
    	optionBuilder.withDescription("Verify the blueprints and software in the catalog and write the results to the specified file."); //$NON-NLS-1$
    	childBuilder = new GroupBuilder();
    	childBuilder.withOption(newOutputFileOption());
    	// Verify allows at most two children: the output file and one of --base or --blueprint.
    	childBuilder.withMaximum(2);
    	
    	DefaultOptionBuilder baseOptionBuilder = new DefaultOptionBuilder();
    	baseOptionBuilder.withLongName("base"); //$NON-NLS-1$
    	baseOptionBuilder.withDescription("Base blueprint for software validation using ID from the catalog, or prefixed database ID " + //$NON-NLS-1$
    			"(i.e. rb-1234, rmb-5678)."); //$NON-NLS-1$
		// --base takes exactly one argument, a catalog ID or a prefixed database ID that
		// findBlueprint resolves.
		argumentBuilder = new ArgumentBuilder();
		argumentBuilder.withMinimum(1);
    	argumentBuilder.withMaximum(1);
    	argumentBuilder.withName("base"); //$NON-NLS-1$
    	baseOptionBuilder.withRequired(false);
    	baseOptionBuilder.withArgument(argumentBuilder.create());
    	childBuilder.withOption(baseOptionBuilder.create());
    	
    	DefaultOptionBuilder blueprintOptionBuilder = new DefaultOptionBuilder();
    	blueprintOptionBuilder.withLongName("blueprint"); //$NON-NLS-1$
    	blueprintOptionBuilder.withDescription("Optional detailed verification of a single blueprint using ID from the catalog," + //$NON-NLS-1$
    		" or prefixed database ID (i.e. rb-1234, rmb-5678)."); //$NON-NLS-1$
		argumentBuilder = new ArgumentBuilder();
		argumentBuilder.withMinimum(1);
    	argumentBuilder.withMaximum(1);
    	argumentBuilder.withName("blueprint"); //$NON-NLS-1$
    	blueprintOptionBuilder.withRequired(false);
    	blueprintOptionBuilder.withArgument(argumentBuilder.create());
    	childBuilder.withOption(blueprintOptionBuilder.create());

    	optionBuilder.withChildren(childBuilder.create());
    	groupBuilder.withOption(optionBuilder.create());
    	
    	optionBuilder = new DefaultOptionBuilder();
    	optionBuilder.withLongName("catalog"); //$NON-NLS-1$
    	optionBuilder.withDescription("Import/export into Pulse server including merging " + //$NON-NLS-1$
    		"changes into the profile and software catalog, as well as navigation tree"); //$NON-NLS-1$
    	// All action options become children of one --catalog option, which is what this
    	// contributor returns.
    	optionBuilder.withChildren(groupBuilder.create());

    	return optionBuilder.create();
    }
    
    @Override
    public boolean needsServerSettings() {
    	return true;
    }
    
    /**
     * Compares realmId with each visible realm's getRealmId and stops at the first match;
     * otherwise parses it as a numeric database ID, e.g. "42" loads realm 42, and a non-numeric ID
     * with no match is passed to context.get as -1.
     */
    private Realm getRealm(String realmId, ModelContext context) throws Exception {
    	
    	Realm found = null;
    	
    	Object[] visibleRealms = retrieveVisibleRealms(context); 
    	for (int i = 0; i < visibleRealms.length; i++) {
    		Realm realm = (Realm) visibleRealms[i];
    		if (realmId.equals(realm.getRealmId())) {
    			found = realm;
    			break;
    		}
    	}
    	
    	if (found!= null)
    		return found;
    	
    	int id = -1;
    	try {
    		id = Integer.parseInt(realmId);
    	} catch (NumberFormatException e) {
    	}
    	return (Realm)context.get(Realm.class, id);
    }

	/**
	 * Obtains all visible realms for the server
	 * 
	 */

	private Object[] retrieveVisibleRealms(ModelContext context) throws Exception {

		// Runs the getVisibleRealms query on Realm with no arguments and returns all results;
		// getRealm casts each element to Realm.
		return context.execute(Realm.class, "getVisibleRealms", null).getAllObjects(); //$NON-NLS-1$

	}

}
