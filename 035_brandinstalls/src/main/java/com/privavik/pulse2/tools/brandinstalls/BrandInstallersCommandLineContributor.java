/*
 * Turns a parsed command line into one or more branded installer builds. execute reads the ids,
 * target platform, directories and offline flags, configures a BuildBrandedInstaller, and in
 * static-only mode downloads offline content up front. It then builds each id either for the
 * single given OS/arch or for every row of BuildBrandedInstaller.TARGET_OS. getCommandLineOptions
 * declares the commons-cli2 option tree, and execute looks values up by those same long names
 * prefixed with "--". The offline flags interact: --launcher under --offline forces both static
 * and dynamic handling, and dynamic handling also sets the static flag, which skips the per-id
 * response cache.
 */
package com.privavik.pulse2.tools.brandinstalls;

import com.privavik.pulse2.commandline.common.AbstractCommandLineContributor;
import com.privavik.pulse2.model.properties.InstallerScope;

import java.io.File;
import java.io.FileNotFoundException;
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
import org.eclipse.core.runtime.SubMonitor;

public class BrandInstallersCommandLineContributor extends
        AbstractCommandLineContributor {

    @Override
    public boolean needsServerSettings() {
        return true;
    }

    /**
     * Runs the whole build from the parsed options; a missing source directory, an uncreatable
     * target directory or a launch4j directory without launch4j.jar aborts with
     * FileNotFoundException before the builder is created.
     */
    public void execute(CommandLine cli) throws Exception {
        setupLogging();
        // Each value is cast to String in the build loop below; the option tree requires at least
        // one id.
        List<?> installerIds = cli.getValues("--id");
        String platform = null;
        String arch = null;
        String win = null;
        String packaging = null;
        boolean buildMultiple = cli.hasOption("--build-all");

        // The single-target values are only read when --build-all is absent, otherwise all four
        // stay null.
        if (!buildMultiple) {
            platform = (String) cli.getValue("--os");
            win = (String) cli.getValue("--ws");
            arch = (String) cli.getValue("--arch");
            packaging = (String) cli.getValue("--format");
        }

        // Recomputed from platform alone: --build-all leaves platform null, and so does omitting
        // --os, so both cases build every TARGET_OS row, while any --os value without --build-all
        // takes the single-target path.
        buildMultiple = platform == null ? true : false;

        // --sourcedir is declared required, so a value is expected here; the check only rejects a
        // path that does not exist.
        File sourceDir = (File) cli.getValue("--sourcedir");
        if (!sourceDir.exists())
            throw new FileNotFoundException(sourceDir.getAbsolutePath()
                    + " does not exist");
        // --cachedir is declared only under --offline, so cacheDir is null when it was not given,
        // and it is passed to the builder unchanged.
        File cacheDir = (File) cli.getValue("--cachedir");

        File targetDir = (File) cli.getValue("--targetdir");
        // mkdirs is only attempted when the directory is missing, and a failed creation aborts the
        // run.
        if (!targetDir.exists() && !targetDir.mkdirs())
            throw new FileNotFoundException(targetDir.getAbsolutePath()
                    + " does not exist or can not be created");

        File launch4jDir = (File) cli.getValue("--launch4j");
        // launch4j is optional; when given, the directory must directly contain launch4j.jar.
        if (launch4jDir != null && !new File(launch4jDir, "launch4j.jar").exists())
            throw new FileNotFoundException(new File(launch4jDir, "launch4j.jar")
                    .getAbsolutePath() + "; not a valid launch4j directory");

        BuildBrandedInstaller builder = new BuildBrandedInstaller(sourceDir, targetDir, cacheDir, launch4jDir);
        // The builder's version is only overridden when --version was supplied.
        if (cli.getValue("--version") != null)
            builder.setVersion((String) cli.getValue("--version"));

        boolean isStatic = cli.hasOption("--static");
        boolean isDynamic = cli.hasOption("--dynamic");
        // This can only become true in launcher mode below, so --bundleextra has no effect
        // otherwise.
        boolean bundleBlueprintRepositories = false;
        boolean isOffline = cli.hasOption("--offline");
        boolean isMaynstall = false;
        // --launcher is only honoured together with --offline, and launcher mode then turns on
        // both static and dynamic handling.
        if (isOffline)
            isMaynstall = cli.hasOption("--launcher");
        if (isMaynstall) {
            isStatic = true;
            isDynamic = true;
            if(cli.hasOption("--bundleextra"))
                bundleBlueprintRepositories = true;
        }
        // A bundled JRE may carry an --artifact key of exactly three values, converted to strings
        // in the order given, e.g. values a, b, c become the array {"a", "b", "c"}.
        if(cli.hasOption("--bundlejre")){
            builder.setJREToBundleInEXE((File) cli.getValue("--bundlejre"));
           if(cli.hasOption("--artifact")){
               List<?> aContent = cli.getValues("--artifact");
               List<String> artifactData = new ArrayList<String>();
               for (Object value : aContent) {
                   artifactData.add(value.toString());
               }
               builder.setJREArtifactKeyTriple(artifactData.toArray(new String[artifactData.size()]));
           }
        }
        if(cli.hasOption("--bundleblueprintjre"))
            builder.setDynamicBlueprintJRE(true);
        // Dynamic mode registers the --mappedurls pairs as both bundle and metadata mappings and
        // downloads nothing at this point; the --bundleextra repositories are only added in
        // launcher mode.
        if (isDynamic) {
            builder.addMappedBundleRepositories(cli.getValues("--mappedurls"));
            builder.addMappedMetadataRepositories(cli.getValues("--mappedurls"));
            if (bundleBlueprintRepositories)
                builder.addExtraArtifactRepositories(cli.getValues("--bundleextra"));
            // Setting static here too makes the per-id response cache below skip dynamic runs, and
            // makes multi-target builds reset offline content before each target.
            isStatic = true;
        } else if (isStatic) {
            // The offline work dir is deleted before the downloads below fill it.
            builder.deleteOfflineWorkDir();
            // Static-only mode registers direct and mapped URL lists for bundles and metadata,
            // each read from its own option.
            builder.addDirectBundleRepositories(cli.getValues("--bundleurls"));
            builder.addMappedBundleRepositories(cli
                    .getValues("--mappedbundleurls"));
            builder.addDirectMetadataRepositories(cli
                    .getValues("--metadataurls"));
            builder.addMappedMetadataRepositories(cli
                    .getValues("--mappedmetadataurls"));
            // Downloads run in order: artifacts, metadata, then other offline requests, each
            // reporting through its own progress monitor.
            builder.downloadArtifacts(null, null,
                    SubMonitor.convert(newProgressMonitor(
                            "Downloading artifacts for offline usage.")));
            builder.downloadMetadata(SubMonitor.convert(newProgressMonitor(
                    "Downloading metadata for offline usage.")));
            builder.downloadOtherOfflineRequests(
                    SubMonitor.convert(newProgressMonitor(
                    "Downloading other offline data.")));
        }
        for (Object id : installerIds) {
        	// handle the static content only
	        if(isStatic && !isDynamic) {	        		
	        	// The response cache for this id is scoped by an InstallerScope built from the
	        	// same id string.
	        	builder.createResponseCache((String)id,
	        			new InstallerScope((String) id), false,
	        			SubMonitor.convert(newProgressMonitor(
	        			"Creating response cache for offline usage.")));
	        }
            if (buildMultiple) {
                // The parent monitor gets one unit per TARGET_OS row and each target build
                // consumes one child unit, e.g. four rows would give four units.
                SubMonitor mon = SubMonitor.convert(newProgressMonitor("building " + id
                        + " for " + BuildBrandedInstaller.TARGET_OS.length + " OSs"));
                mon.beginTask("building " + id, BuildBrandedInstaller.TARGET_OS.length);
                for (String[] os : BuildBrandedInstaller.TARGET_OS) {
                    // Each TARGET_OS row is read positionally as windowing system, OS,
                    // architecture, then packaging format.
                    win = os[0]; // win32 or not
                    platform = os[1];
                    arch = os[2];
                    packaging = os[3];
                    // With both modes on, which happens for --dynamic or --launcher, offline
                    // content is reset before every target build.
                    if(isStatic && isDynamic)
                    	builder.resetOfflineContent();
                    builder.buildInstaller((String) id, platform, arch, win,
                            packaging, isStatic, isDynamic, isMaynstall, bundleBlueprintRepositories, mon.newChild(1));
                }
            } else {
                // The single-target build uses the --os, --arch, --ws and --format values read
                // above, with a plain progress monitor instead of a SubMonitor child.
                builder.buildInstaller((String) id, platform, arch, win,
                        packaging, isStatic, isDynamic, isMaynstall, bundleBlueprintRepositories,
                        newProgressMonitor("building " + id + " for " + platform
                                + "/" + arch));
            }
        }
        // Runs only when every build finished without throwing, so an exception leaves the work
        // dir in place.
        builder.deleteOfflineWorkDir();
    }

    @Override
    public DefaultOption getCommandLineOptions() {
        GroupBuilder gr = new GroupBuilder();
        // The top-level group accepts between three and seven of its options.
        gr.withMinimum(3);
        gr.withMaximum(7);

        // ids
        DefaultOptionBuilder grp = new DefaultOptionBuilder();
        grp.withLongName("id");
        grp.withDescription("ID(s) for the installer to build (previously registered)");
        // --id is mandatory and takes one or more values, all returned by getValues in execute.
        grp.withRequired(true);
        ArgumentBuilder ab = new ArgumentBuilder();
        ab.withName("id");
        ab.withMinimum(1);
        grp.withArgument(ab.create());
        gr.withOption(grp.create());

        // optional version for installer
        grp = new DefaultOptionBuilder();
        grp.withLongName("version");
        grp.withDescription("Override version used in installer; if not specified, discovered from source installers");
        grp.withRequired(false);
        ab = new ArgumentBuilder();
        ab.withName("version");
        ab.withMinimum(1);
        ab.withMaximum(1);
        grp.withArgument(ab.create());
        gr.withOption(grp.create());

        // sourcedir
        grp = new DefaultOptionBuilder();
        grp.withLongName("sourcedir");
        grp.withArgument(newDirectoryArgument(true));
        grp.withRequired(true);
        grp.withDescription("Directory containing the Pulse installers");
        gr.withOption(grp.create());
        // targetdir
        grp = new DefaultOptionBuilder();
        grp.withLongName("targetdir");
        grp.withArgument(newDirectoryArgument(false));
        grp.withRequired(true);
        grp.withDescription("Directory to output the installers to");
        gr.withOption(grp.create());

        // offline
        GroupBuilder offlineGroup = new GroupBuilder();
        offlineGroup.withMinimum(1);
        offlineGroup.withMaximum(2);

        // Children of --dynamic: zero to two of --mappedurls, --mirrorsUrl, --bundlejre with its
        // nested --artifact, and --bundleblueprintjre.
        GroupBuilder dynamic = new GroupBuilder();
        dynamic.withMinimum(0);
        dynamic.withMaximum(2);

        // Children of --launcher: at most the --bundleextra option.
        GroupBuilder MaynstallOptionBuilder = new GroupBuilder();
        MaynstallOptionBuilder.withMinimum(0);
        MaynstallOptionBuilder.withMaximum(1);

        grp = new DefaultOptionBuilder();
        grp.withLongName("mappedurls");
        grp.withDescription("One or more pairs of repository URLs; the first is the URL that is used as the stand-in for the second");
        ab = new ArgumentBuilder();
        // PairValidator rejects an odd count before UrlValidator checks the values; with a minimum
        // of two, e.g. three URLs fail while four form two mappings, each first URL standing in
        // for the second.
        ab.withValidator(new PairValidator(new UrlValidator()));
        ab.withDescription("The URLs of the repository");
        ab.withName("url");
        ab.withMaximum(Integer.MAX_VALUE);
        ab.withMinimum(2);
        grp.withArgument(ab.create());
        grp.withRequired(false);
        dynamic.withOption(grp.create());
        
        grp = new DefaultOptionBuilder();
        grp.withLongName("mirrorsUrl");
        grp.withDescription("URL to get mirror repositories");
        ab = new ArgumentBuilder();
        ab.withValidator(new UrlValidator());
        ab.withDescription("The URL of the  mirror");
        ab.withMaximum(1);
        ab.withMinimum(1);
        grp.withArgument(ab.create());
        grp.withRequired(false);
        dynamic.withOption(grp.create());

        grp = new DefaultOptionBuilder();
        grp.withLongName("bundleextra");
        grp.withDescription("Add extra artifacts to the installer so if no online updates we will use offline content");
        ab = new ArgumentBuilder();
        ab.withValidator(new UrlValidator());
        ab.withDescription("The URLs of the repository");
        ab.withName("url");
        ab.withMaximum(Integer.MAX_VALUE);
        ab.withMinimum(1);
        grp.withArgument(ab.create());
        grp.withRequired(false);
        MaynstallOptionBuilder.withOption(grp.create());
        
        grp = new DefaultOptionBuilder();
        grp.withLongName("bundlejre");
        grp.withDescription("JRE to optionally bundle into the EXE form of the installer");
        ab = new ArgumentBuilder();
        // The bundled JRE file must exist and be readable when the command line is parsed.
        FileValidator fv = new FileValidator();
        fv.setExisting(true);
        fv.setReadable(true);
        ab.withDescription("Path to file to read from");
        ab.withName("file");
        ab.withValidator(fv);
        ab.withMinimum(1);
        ab.withMaximum(1);
        grp.withArgument(ab.create());
        
        DefaultOptionBuilder artifactGroup = new DefaultOptionBuilder();
        artifactGroup.withLongName("artifact");
        artifactGroup
                .withDescription("Optionally specifies the JRE's artifact key (classifier, id, version)");
        artifactGroup.withRequired(false);
        ArgumentBuilder artifactArgumentBuilder = new ArgumentBuilder();
        artifactArgumentBuilder.withMinimum(3);
        artifactArgumentBuilder.withMaximum(3);
        artifactArgumentBuilder.withName("key");
        artifactGroup.withArgument(artifactArgumentBuilder.create());

        // --artifact is a child of --bundlejre, so it is only accepted as part of that option, at
        // most once, with exactly three values.
        GroupBuilder artifactOptions = new GroupBuilder();
        artifactOptions.withMinimum(0);
        artifactOptions.withMaximum(1);
        artifactOptions.withOption(artifactGroup.create());

        grp.withChildren(artifactOptions.create());
        
        dynamic.withOption(grp.create());
        
        grp = new DefaultOptionBuilder();
        grp.withLongName("bundleblueprintjre");
        grp.withDescription("Include the blueprint's JRE for inclusion in the installer");
        dynamic.withOption(grp.create());

        grp = new DefaultOptionBuilder();
        grp.withLongName("launcher");
        grp.withDescription("Bundles the second-phase launcher into the installer distribution");
        grp.withRequired(false);
        grp.withChildren(MaynstallOptionBuilder.create());
        offlineGroup.withOption(grp.create());

        grp = new DefaultOptionBuilder();
        grp.withLongName("dynamic");
        grp.withDescription("Resolve blueprint to determine offline content");
        grp.withRequired(false);
        grp.withChildren(dynamic.create());
        offlineGroup.withOption(grp.create());

        // Children of --static: one to three of --bundlerepos, --metadatarepos and --bundlejre,
        // and each repos option in turn needs one or both of its direct and mapped URL lists.
        GroupBuilder staticContent = new GroupBuilder();
        staticContent.withMinimum(1);
        staticContent.withMaximum(3);

        // static bundlerepos
        GroupBuilder repositoryURLs = new GroupBuilder();
        repositoryURLs.withMinimum(1);
        repositoryURLs.withMaximum(2);

        grp = new DefaultOptionBuilder();
        grp.withLongName("bundleurls");
        grp.withDescription("One or more artifact repository URLs.");
        ab = new ArgumentBuilder();
        UrlValidator uv = new UrlValidator();
        ab.withDescription("URLs of artifact repositories");
        ab.withName("url");
        ab.withMaximum(Integer.MAX_VALUE);
        ab.withMinimum(1);
        ab.withValidator(uv);
        grp.withArgument(ab.create());
        grp.withRequired(false);
        repositoryURLs.withOption(grp.create());

        grp = new DefaultOptionBuilder();
        grp.withLongName("mappedbundleurls");
        grp.withDescription("One or more pairs of artifact repository URLs; the first is the URL that is used as the stand-in for the second");
        ab = new ArgumentBuilder();
        ab.withValidator(new PairValidator(new UrlValidator()));
        ab.withDescription("The URLs of the repository");
        ab.withName("url");
        ab.withMaximum(Integer.MAX_VALUE);
        ab.withMinimum(2);
        grp.withArgument(ab.create());
        grp.withRequired(false);
        repositoryURLs.withOption(grp.create());

        grp = new DefaultOptionBuilder();
        grp.withLongName("bundlerepos");
        grp.withDescription("Designates the bundle repository arguments");
        grp.withRequired(false);
        grp.withChildren(repositoryURLs.create());
        staticContent.withOption(grp.create());

        // static metadata
        GroupBuilder metadataURLs = new GroupBuilder();
        metadataURLs.withMinimum(1);
        metadataURLs.withMaximum(2);

        grp = new DefaultOptionBuilder();
        grp.withLongName("metadataurls");
        grp.withDescription("One or more metadata repository URLs.");
        ab = new ArgumentBuilder();
        uv = new UrlValidator();
        ab.withDescription("The URL of the repository");
        ab.withName("url");
        ab.withMaximum(Integer.MAX_VALUE);
        ab.withMinimum(1);
        ab.withValidator(uv);
        grp.withArgument(ab.create());
        grp.withRequired(false);
        metadataURLs.withOption(grp.create());

        grp = new DefaultOptionBuilder();
        grp.withLongName("mappedmetadataurls");
        grp.withDescription("One or more pairs of artifact repository URLs; the first is the URL that is used as a stand-in for the second");
        ab = new ArgumentBuilder();
        ab.withValidator(new PairValidator(new UrlValidator()));
        ab.withDescription("The URLs of the repository");
        ab.withName("url");
        ab.withMaximum(Integer.MAX_VALUE);
        ab.withMinimum(2);
        grp.withArgument(ab.create());
        grp.withRequired(false);
        metadataURLs.withOption(grp.create());

        grp = new DefaultOptionBuilder();
        grp.withLongName("metadatarepos");
        grp.withDescription("Designates the metadata repository arguments");
        grp.withRequired(false);
        grp.withChildren(metadataURLs.create());
        staticContent.withOption(grp.create());

        // static bundlejre
        grp = new DefaultOptionBuilder();
        grp.withLongName("bundlejre");
        grp.withDescription("JRE to optionally bundle into the EXE form of the installer");
        ab = new ArgumentBuilder();
        fv = new FileValidator();
        fv.setExisting(true);
        fv.setReadable(true);
        ab.withDescription("Path to file to read from");
        ab.withName("file");
        ab.withValidator(fv);
        ab.withMinimum(1);
        ab.withMaximum(1);
        grp.withArgument(newInputFileArgument(true));
        staticContent.withOption(grp.create());

        // cache directory
        grp = new DefaultOptionBuilder();
        // The cache directory is accepted inside --offline only, and its validator does not
        // require the directory to exist.
        grp.withLongName("cachedir");
        grp.withDescription("Optional directory to cache software downloaded for future installer builds");
        ab = new ArgumentBuilder();
        fv = new FileValidator();
        fv.setExisting(false);
        ab.withDescription("Path to cache downloaded files in");
        ab.withName("dir");
        ab.withValidator(fv);
        ab.withMinimum(1);
        ab.withMaximum(1);
        grp.withArgument(ab.create());
        offlineGroup.withOption(grp.create());

        grp = new DefaultOptionBuilder();
        grp.withLongName("static");
        grp.withDescription("Use static content for offline installers");
        grp.withRequired(false);
        grp.withChildren(staticContent.create());
        offlineGroup.withOption(grp.create());

        grp = new DefaultOptionBuilder();
        grp.withLongName("offline");
        grp.withDescription("Build offline installers");
        grp.withRequired(false);
        grp.withChildren(offlineGroup.create());
        gr.withOption(grp.create());

        // launch4j
        grp = new DefaultOptionBuilder();
        grp.withLongName("launch4j");
        grp.withArgument(newDirectoryArgument(true));
        grp.withRequired(false);
        grp.withDescription("Directory containing Launch4J 3.0.1 or higher");
        gr.withOption(grp.create());

        // do all
        grp = new DefaultOptionBuilder();
        grp.withLongName("build-all");
        grp.withDescription("Build all available OS and architectures");
        gr.withOption(grp.create());

        // --build groups --os, --arch, --ws and --format, each created as required by
        // newStringOption.
        GroupBuilder buildArgs = new GroupBuilder();
        buildArgs.withOption(newStringOption("os",
                "Operating system (win32, macosx, linux)"));
        buildArgs.withOption(newStringOption("arch",
                "Architecture (x86, x86_64, ppc)"));
        buildArgs.withOption(newStringOption("ws",
                "Windowing system (win32, gtk, carbon)"));
        buildArgs.withOption(newStringOption("format",
                "Installer format (zip, tgz, exe)"));

        grp = new DefaultOptionBuilder();
        grp.withLongName("build");
        grp.withDescription("Build a specific OS and architecture");
        grp.withChildren(buildArgs.create());
        gr.withOption(grp.create());

        DefaultOptionBuilder root = new DefaultOptionBuilder();
        root.withLongName("brandinstaller");
        root.withDescription("Brand installers including customize properties and launch options.");
        root.withChildren(gr.create());
        return root.create();
    }

    /**
     * Creates a required long option whose single argument is named like the option; the argument
     * has a maximum of one value and no minimum set.
     */
    private Option newStringOption(String name, String description) {
        DefaultOptionBuilder b = new DefaultOptionBuilder();
        b.withLongName(name);
        b.withDescription(description);
        b.withRequired(true);
        ArgumentBuilder ab = new ArgumentBuilder();
        ab.withMaximum(1);
        ab.withName(name);
        b.withArgument(ab.create());
        return b.create();
    }
}
