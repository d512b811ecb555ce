/*
 * Creates a new delivery package by copying a template package under metavc/packages and applying
 * the request's name, id, security policy, workspace uploads and extra software.
 * invokeAuthenticated checks the name and reports the build queue size; createPackage then loads
 * the template through a ModelTransaction and lets populatePackage modify that object in place. It
 * marshals the result and commits it through CommitService, with DeliveryPackageStreamProvider
 * supplying package.xml, the template's files and the uploaded workspace files. After a successful
 * first commit the uploads are deleted, and a second, empty commit is issued with the promote and
 * build-on-promote flags set. The transaction is unlocked in a finally block whatever the outcome.
 */
package com.privavik.pulse.server.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.cloud.CreateDeliveryPackageRequest;
import com.privavik.pulse.common.delivery.ws.cloud.CreateDeliveryPackageResponse;
import com.privavik.pulse.common.delivery.ws.cloud.PackageWorkspaceTask;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.delegation.AdvancedTeamDelegationHelper;
import com.privavik.pulse.server.delivery.ws.internal.FileUploadRegistry;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.migration.GenerateID;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse.server.delivery.ws.promote.PackageBuildQueueService;
import com.privavik.pulse2.common.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Creates a new Delivery Package (based on pointed template) defining its name and extensions to it.
 */
public class CreateDeliveryPackageService
        extends
        AuthenticatedAdminWebService<CreateDeliveryPackageRequest, CreateDeliveryPackageResponse> {

    private static final long serialVersionUID = 8335482623278999191L;

    public CreateDeliveryPackageService() {
        super(CreateDeliveryPackageRequest.class);
    }

    /**
     * Access is granted only when the caller's key is authorized for API usage with this request.
     */
    @Override
    protected ClientAuthorization getAuthorization(
            CreateDeliveryPackageRequest request, AuthenticationKey key) {
        return key
                .isAuthorized(
                        AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE,
                        request);
    }

    @Override
    protected CreateDeliveryPackageResponse invokeAuthenticated(
            CreateDeliveryPackageRequest request) throws Exception {

        CreateDeliveryPackageResponse response = new CreateDeliveryPackageResponse();

        // A null or empty name is rejected before the queue or the model is touched; a name made
        // only of whitespace still passes.
        if (request.getPackageName() == null
                || request.getPackageName().length() == 0) {
            DeliveryLog.io().log(Level.WARNING,
                    "Must provide the new Delivery Package name");
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api",
                    "Must provide the new Delivery Package name"));
            return response;
        }

        // The queue size is set before createPackage runs, so it is reported even when creation
        // later fails.
        response.setQueueSize(PackageBuildQueueService.getInstance()
                .getQueueSize());
        createPackage(request, response);

        return response;
    }

    private void createPackage(CreateDeliveryPackageRequest request,
            CreateDeliveryPackageResponse response) {

        final String templateName = request.getTemplatePackage();
        final File dataDirectory = ModelTransaction.getDataDirectory();

        // check if the template exists based on some directory name... take
        // template's name
        if (!isWithinPackages(dataDirectory, templateName)
                || !new File(dataDirectory, "metavc/packages/" + templateName)
                        .isDirectory()) {
            // isWithinPackages rejects a null template name, names that resolve outside
            // metavc/packages such as "../x", and names that resolve to that directory itself. The
            // template must also exist there as a directory.
            DeliveryLog
                    .io()
                    .log(Level.WARNING,
                            "The template package " + templateName
                                    + " does not exist on the Delivery Hub");
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api",
                    "The template package " + templateName
                            + " does not exist on the Delivery Hub"));
            response.setError("The template package " + templateName
                    + " does not exist on the Delivery Hub");
            return;
        }

        String groupGUID = null;

        // The transaction is created outside the try block so that the finally clause can always
        // unlock it, whether or not the steps below succeed.
        ModelTransaction model = new ModelTransaction();
        try {
            // A non-empty requested id is used as given, after the same containment check as the
            // template. Otherwise, ids are generated until ModelCache has no package with that id.
            groupGUID = StringUtil.isNullOrEmpty(request.getUserPackage()) ? generatePackageGUID()
                    : request.getUserPackage(); // use the requested package id,
                                                // otherwise generate one
            if (!isWithinPackages(dataDirectory, groupGUID)) {
                throw new IllegalArgumentException("Invalid package id "
                        + groupGUID);
            }
            // This template object becomes the new package: populatePackage overwrites its id and
            // other fields, and it is then marshalled as the new package.xml.
            DeliveryPackage packageTemplate = model.getVersioned(
                    DeliveryPackage.class, templateName);
            final String newPackDirectoryPath = "metavc/packages/"
                    + groupGUID;

            populatePackage(packageTemplate, request, groupGUID, model);
            // The template's content provider is passed to the stream provider so that the
            // template's files are copied into the new package directory.
            IVersionedContentProvider vcr = packageTemplate
                    .getContentProvider();

            // commit new package definition

            byte[] data = DeliveryMarshaller.getInstance().marshalToByteArray(
                    packageTemplate);

            // The first commit, made as user "system" from version 0.0.0, writes package.xml, the
            // template's files and the uploaded workspace files into the new directory.
            CommitRequest cr = new CommitRequest();
            cr.setAuthentication(new AuthenticationKey());
            cr.getAuthentication().setUser("system");
            cr.setComment("Portal package creation");
            cr.setCurrentVersion("0.0.0");
            cr.setDirectoryPath(newPackDirectoryPath);
            cr.setStreamProvider(new DeliveryPackageStreamProvider(
                    newPackDirectoryPath, data, groupGUID,
                    request.getWorkspaceTasks(), vcr));

            CommitService cs = new CommitService(true, true);

            // If this commit fails, an IOException is thrown before the upload cleanup, so the
            // uploaded files stay in place.
            if (!cs.invokeAuthenticated(cr).isSuccess())
                throw new IOException("Can not commit package " + groupGUID);

            // Uploaded files are deleted only after the commit, because the stream provider reads
            // them during it. Tasks without an identifier have no upload and are skipped, and the
            // result of each delete is ignored.
            if (request.getWorkspaceTasks() != null) {
                for (PackageWorkspaceTask task : request.getWorkspaceTasks()) {
                    if (task.getIdentifier() != null) {
                        File f = FileUploadRegistry.getLocationFor(task
                                .getIdentifier());
                        f.delete();
                    }
                }
            }

            // The second commit carries no streams and sets the promote and build-on-promote flags
            // on the new package directory.
            cr = new CommitRequest();
            cr.setAuthentication(new AuthenticationKey());
            cr.getAuthentication().setUser("system");
            cr.setComment("Portal package creation");
            cr.setCurrentVersion("0.0.0");
            cr.setPromote(new FlagValue());
            cr.setBuildOnPromote(new FlagValue());
            cr.setDirectoryPath(newPackDirectoryPath);
            cr.setStreamProvider(new EmptyStreamProvider());

            cs = new CommitService(true, true);
            cs.invokeAuthenticated(cr);

            // The package is reloaded by its new id so that the response reports the version the
            // commits produced.
            DeliveryPackage saved = model.getVersioned(DeliveryPackage.class,
                    groupGUID);
            response.setGuid(groupGUID);
            response.setVersion(saved
                    .getContentProvider().getVCVersion());
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE,
                    "Can not update package from api request", e);
            response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api",
                    "Can not update package from api request", e));
            response.setError("Unable to update package from api request");
            return;
        } finally {
            model.unlock();
        }
    }

    /**
     * Both paths are canonicalized, and the target must start with the base path plus a separator.
     * For example, "abc" resolves to packages/abc and is accepted, while "../abc" resolves to
     * metavc/abc and is rejected. "" or "." resolve to the base itself, which lacks the trailing
     * separator, so they are rejected too. Nested names such as "a/b" pass. An IOException during
     * canonicalization counts as outside.
     */
    private static boolean isWithinPackages(File dataDirectory, String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = new File(dataDirectory, "metavc/packages")
                    .getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(
                    base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * This method modifies dp in place. A security override is applied only when
     * checkSecurityOverride finds an existing policy with that id; otherwise the template's policy
     * is kept.
     */
    private void populatePackage(
            DeliveryPackage dp,
            CreateDeliveryPackageRequest request,
            String groupGUID,
            ModelTransaction model) {

        if (request.getPackageName() != null
                && request.getPackageName().length() > 0) {
            dp.getBranding().setTitle(request.getPackageName());
        }

        // The new id is set on the object itself, so the marshalled package.xml carries it.
        dp.setId(groupGUID);

        // add components preferences
        SortedSet<IDValue> components = new TreeSet<IDValue>();

        // check if possible to override the security policy for packs

        if (request.getSecurityOverride() != null
                && checkSecurityOverride(request.getSecurityOverride())) {
            // add the override
            dp.getPolicies().setSecurityPolicy(
                    new IDValue(request.getSecurityOverride()));
        }

        // Each upload becomes a task with path "workspace/<fileName>", appended after any tasks
        // the template already has. Tasks without an identifier are still listed here, but the
        // stream provider supplies no file for them.
        List<PackageWorkspaceTask> workspaceTasks = request.getWorkspaceTasks();
        if (workspaceTasks != null) {
            DeliveryPackageWorkspaceTasks wrkTasks = dp.getWorkspaceTasks();
            // When the template has no task container, one is created with an empty list. An
            // existing container is assumed to hold a non-null list.
            if (wrkTasks == null) {
                wrkTasks = new DeliveryPackageWorkspaceTasks();
                dp.setWorkspaceTasks(wrkTasks);

                wrkTasks.setTasks(new ArrayList<DeliveryPackageWorkspaceTask>());
            }
            for (PackageWorkspaceTask source : workspaceTasks) {
                try {
                    DeliveryPackageWorkspaceTask target = new DeliveryPackageWorkspaceTask();
                    target.setPath("workspace/" + source.getFileName());
                    target.setFromPolicy(false);
                    target.setChecksum(source.getChecksum());
                    target.setModifiedOn(source.getModifiedOn());
                    target.setFromPolicy(false);
                    wrkTasks.getTasks().add(target);
                } catch (Exception e) {
                    DeliveryLog.io().log(Level.WARNING,
                            "Can not create workspace task", e);
                }
            }

        }

        // now check the software
        SortedSet<DeliveryPackageIncludeExposedSoftware> software = new TreeSet<DeliveryPackageIncludeExposedSoftware>();
        SortedSet<DeliveryPackageIncludeExposedIU> iu = new TreeSet<DeliveryPackageIncludeExposedIU>();
        // Each entry has the form "<type>.<rest>", where type is pack, component or eclipsesite.
        // Empty entries are skipped, and a null list throws, which createPackage reports as a
        // failure.
        for (String sw : request.getExtraSoftware()) {
            if (sw.length() == 0) {
                continue;
            }

            int dot = sw.indexOf('.');
            if (dot == -1) {
                DeliveryLog
                        .io()
                        .log(Level.WARNING,
                                "Unexpected source software passed from cloud connect portal: "
                                        + sw);
                continue;
            }

            String type = sw.substring(0, dot);
            if (!type.equals("pack") && !type.equals("component")
                    && !type.equals("eclipsesite")) {
                DeliveryLog
                        .io()
                        .log(Level.WARNING,
                                "Unexpected source software passed from cloud connect portal: "
                                        + sw);
                continue;
            }

            // now add the component to the system defaults
            if (type.equals("component")) {
                // For example, "component.lib::core" yields the id "lib::core" and adds the
                // component "core". An entry with no "::" is skipped without a log message.
                String id = sw.substring(dot + 1);
                int sep = id.indexOf("::"); // separator
                if (sep == -1) {
                    continue;
                }
                components.add(new IDValue(id.substring(sep + 2)));
                continue;
            }
            // it is our generated content - so it should be parsable
            if (type.equals("eclipsesite")) {
                // For example, "eclipsesite.s::org.x" becomes an IU "org.x" included from the
                // "eclipse-discovery" reference as a PACK.
                String id = sw.substring(dot + 1);
                int sep = id.indexOf("::"); // separator
                if (sep == -1) {
                    continue;
                }
                DeliveryPackageIncludeExposedIU peiu = new DeliveryPackageIncludeExposedIU();
                peiu.setId(id.substring(sep + 2));
                peiu.setReference("eclipse-discovery");
                peiu.setFrom(DeliveryPackageIncludeExposedIU.IncludeFrom.PACK);
                iu.add(peiu);
                continue;
            }

            if (type.equals("pack")) {
                // The format here is "pack.<ref>.<software>[::<optional>]". For example,
                // "pack.base.tools::extra" gives ref "base", software "tools" and optional
                // "extra". The ref ends at the second dot, so it cannot itself contain a dot.
                int sep = sw.indexOf('.', dot + 1);
                if (sep == -1) {
                    DeliveryLog
                            .io()
                            .log(Level.WARNING,
                                    "Unexpected source software passed from cloud connect portal: "
                                            + sw);
                    continue;
                }
                String refID = sw.substring(dot + 1, sep);
                String swID = sw.substring(sep + 1);

                sep = swID.indexOf("::");
                String opID = null;
                if (sep != -1) {
                    opID = swID.substring(sep + 2);
                    swID = swID.substring(0, sep);
                }

                if (opID != null) {
                    setupOptionalSoftware(software, refID, swID, opID);
                    continue;
                }
                setupSoftware(software, refID, swID);

            }

        }

        // Each collection is written to the package only when it is non-empty, so otherwise the
        // template's existing values are kept.
        if (!software.isEmpty()) {
            dp.setIncludedSoftware(software);
        }

        if (!iu.isEmpty()) {
            dp.setIncludedIUs(iu);
        }

        // Collected components replace any components on the primary pack's requirements, which
        // are created if missing. Component presets are cleared whenever components are set this
        // way.
        if (!components.isEmpty()) {
            // set the predefined ones
            DeliveryPackageReferencedPack primaryPack = AdvancedTeamDelegationHelper
                    .getPrimaryPack(dp);
            if (primaryPack.getRequirements() == null) {
                primaryPack.setRequirements(new DeliveryPackagePackRequirements());
            }
            primaryPack.getRequirements().setComponents(components);
            dp.setAllowComponentPresets(null); // make sure we do not have true
                                               // in this case
        }

    }

    /**
     * Returns true only when the policy can be loaded. A missing policy or a lookup error is
     * logged as SEVERE and returns false, and this method unlocks its own transaction.
     */
    protected boolean checkSecurityOverride(String destPolicy) {
        ModelTransaction mt = new ModelTransaction();
        try {
            SecurityPolicy existingPolicy = mt.getVersioned(
                    SecurityPolicy.class, destPolicy);
            if (existingPolicy != null) {
                return true;
            }

            DeliveryLog.io()
                    .log(Level.SEVERE,
                            "Could not find security policy " + destPolicy
                                    + " to override");
            return false;
        } catch (Exception e) {
            DeliveryLog.io().log(
                    Level.SEVERE,
                    "Could not find security policy " + destPolicy
                            + " to override", e);
            return false;
        } finally {
            mt.unlock();
        }
    }

    /**
     * The entry for parentID is found by a linear scan, or created if missing, and childID is
     * added to its optional set. For example, "pack.b.tools::x" followed by "pack.b.tools::y"
     * gives one "tools" entry with optional {x, y}.
     */
    protected void setupOptionalSoftware(
            SortedSet<DeliveryPackageIncludeExposedSoftware> software,
            String refImport, String parentID, String childID) {

        DeliveryPackageIncludeExposedSoftware def = null;
        // An existing entry is matched by id alone; its reference is not compared with refImport.
        for (DeliveryPackageIncludeExposedSoftware sw : software) {
            if (sw.getId().equals(parentID)) {
                def = sw;
                break;
            }
        }

        if (def == null) {
            def = setupSoftware(software, refImport, parentID);
        }
        if (def.getOptional() == null) {
            def.setOptional(new TreeSet<IDValue>());
        }
        def.getOptional().add(new IDValue(childID));

    }

    /**
     * Always creates a new entry, with an empty version, and adds it to the set.
     */
    protected DeliveryPackageIncludeExposedSoftware setupSoftware(
            SortedSet<DeliveryPackageIncludeExposedSoftware> software,
            String refImport, String parentID) {

        DeliveryPackageIncludeExposedSoftware def = new DeliveryPackageIncludeExposedSoftware();
        def.setReference(refImport);
        def.setVersion(Version.emptyVersion);
        def.setId(parentID);
        software.add(def);
        return def;

    }

    /**
     * Supplies the file set for the first commit. Each name is the new package directory plus a
     * relative path, and each is resolved to package.xml, an uploaded workspace file or a file
     * from the template.
     */
    private final class DeliveryPackageStreamProvider implements
            IBinaryStreamProvider {
        private final byte[] contents;
        private final String entryName;
        private IVersionedContentProvider contentProvider;

        private List<PackageWorkspaceTask> workspaceTasks;
        private String directoryPath;

        private DeliveryPackageStreamProvider(String path, byte[] data,
                String groupID, List<PackageWorkspaceTask> workspaceTasks,
                IVersionedContentProvider vcr) {
            this.directoryPath = path;
            this.workspaceTasks = workspaceTasks;
            this.contentProvider = vcr;
            this.contents = data;
            this.entryName = path + "/package.xml";
        }

        /**
         * Template paths are re-rooted under the new directory. Failing to list them aborts the
         * commit with an IllegalStateException. Workspace names are added only for tasks that have
         * an upload identifier.
         */
        public Set<String> getStreamNames() {
            Set<String> names = new HashSet<String>();

            try {
                for (String path : contentProvider.getAllChildPaths()) {
                    names.add(directoryPath + "/" + path);
                }
            } catch (Exception e) {
                DeliveryLog
                        .io()
                        .log(Level.SEVERE,
                                "Can not get all contents to package creation",
                                e);
                throw new IllegalStateException(
                        "Can not get all contents to package creation", e);
            }

            names.add(entryName);
            if (workspaceTasks != null) {
                for (PackageWorkspaceTask task : workspaceTasks) {
                    if (task.getIdentifier() != null) {
                        names.add(directoryPath + "/workspace/"
                                + task.getFileName());
                    }
                }
                return names;
            }
            return names;
        }

        /**
         * Names are resolved in this order: the generated package.xml, then names under
         * "workspace/", then template files. A workspace name is matched on the text after its
         * last slash and never falls back to the template. Null is returned when no upload matches
         * or the upload file is gone.
         */
        public InputStream getStreamByName(String name) throws IOException {
            if (entryName.equals(name)) {
                return new ByteArrayInputStream(contents);
            }

            if (workspaceTasks != null
                    && name.startsWith(directoryPath + "/workspace/")) {
                String fileName = name.substring(name.lastIndexOf("/") + 1);
                for (PackageWorkspaceTask task : workspaceTasks) {
                    if (task.getIdentifier() != null
                            && task.getFileName().equals(fileName)) {
                        File file = FileUploadRegistry.getLocationFor(task
                                .getIdentifier());
                        if (file.exists()) {
                            return new FileInputStream(file);
                        }
                    }
                }

                return null;
            }

            // The directory prefix and its slash are stripped to give the template-relative path;
            // for example, "metavc/packages/abc/x/y.xml" becomes "x/y.xml".
            File file = contentProvider.getFileFor(name.substring(directoryPath
                    .length() + 1));
            if (file != null) {
                return new FileInputStream(file);
            }

            return null;
        }
    }

    /**
     * Loops until a generated id is unknown to ModelCache; an id is checked only against packages
     * the cache already holds.
     */
    private String generatePackageGUID() {
        String guid = GenerateID.generateID();
        while (!isDeliveryGroupIDUnique(guid)) {
            guid = GenerateID.generateID();
        }
        return guid;
    }

    private boolean isDeliveryGroupIDUnique(String packageID) {
        // check in the model
        return ModelCache.getInstance().getPackageByID(packageID) == null
                ? true
                : false;
    }

    /**
     * Supplies no streams and fails every lookup. It is used for the second commit, which carries
     * only the promote and build flags.
     */
    private static final class EmptyStreamProvider implements
            IBinaryStreamProvider {

        public Set<String> getStreamNames() {
            return Collections.emptySet();
        }

        public InputStream getStreamByName(String name) throws IOException {
            throw new FileNotFoundException(name);
        }
    }

}
