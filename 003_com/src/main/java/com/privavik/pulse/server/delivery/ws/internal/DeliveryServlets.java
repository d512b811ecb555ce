/*
 * Builds the table that maps aliases to servlets for the delivery server and keeps that table
 * registered with each OSGi HTTP service the tracker reports. servlets() makes a new ordered map
 * with new servlet objects on every call. Its aliases come either from a WSType prefix plus a
 * relative path, through alias, or from the static WSPath of an XML request class. When a service
 * arrives, addingService registers every entry of a new table in order and records the aliases
 * that succeeded. removedService unregisters exactly those aliases and releases the service, and
 * aliasesByService is the only state that the two callbacks share.
 */
package com.privavik.pulse.server.delivery.ws.internal;

import com.peltalin.pulse.server.delivery.ws.notifications.PushPackageNotificationsLiveService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsRequest;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthRequest;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.DeleteLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseRequest;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIUpdatePackageRequest;
import com.privavik.pulse.common.delivery.ws.cloud.CreateDeliveryPackageRequest;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIExportPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFinalizeLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPrepareLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenRequest;
import com.privavik.pulse.common.delivery.ws.cloud.WorkspaceTaskDownloadRequest;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesRequest;
import com.privavik.pulse.common.delivery.ws.logs.ServerLogsDownloadRequest;
import com.privavik.pulse.common.delivery.ws.mappings.SetWebMappingsRequest;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RevertChangesRequest;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.notifications.PushPackageNotificationsLiveRequest;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionRequest;
import com.privavik.pulse.common.delivery.ws.pack.FinalizeSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.pack.ValidateSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsRequest;
import com.privavik.pulse.common.delivery.ws.settings.SystemWideSettingsRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningFinalizeWorkRequest;
import com.privavik.pulse.common.delivery.myeclipse.ws.MyEclipseLicenseRequest;
import com.privavik.pulse.server.delivery.myeclipse.ws.license.MyEclipseSecureActivationFileService;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningWorkErrorRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.AddPackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.RemovePackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.support.DeleteSupportRequest;
import com.privavik.pulse.common.delivery.ws.support.SupportChangeStatusRequest;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
import com.privavik.pulse.common.delivery.ws.event.EventRequest;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.export.ExportThirdPartyLibraryRequest;
import com.privavik.pulse.common.delivery.ws.library.export.ImportThirdPartyLibraryRequest;
import com.privavik.pulse.common.delivery.ws.user.AddDeliveryGroupUserRequest;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordRequest;
import com.privavik.pulse.common.delivery.ws.user.CreateUserRequest;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditDeliveryGroupUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditUserRequest;
import com.privavik.pulse.common.delivery.ws.user.RemoveDeliveryGroupUserRequest;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsRequest;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersRequest;
import com.privavik.pulse.server.delivery.ws.PingServlet;
import com.privavik.pulse.server.delivery.ws.admin.AddDeliveryGroupUserService;
import com.privavik.pulse.server.delivery.ws.admin.AdminChangePasswordService;
import com.privavik.pulse.server.delivery.ws.admin.AdminLoginService;
import com.privavik.pulse.server.delivery.ws.admin.CreateUserService;
import com.privavik.pulse.server.delivery.ws.admin.DeleteUserService;
import com.privavik.pulse.server.delivery.ws.admin.EditDeliveryGroupUserService;
import com.privavik.pulse.server.delivery.ws.admin.EditUserService;
import com.privavik.pulse.server.delivery.ws.admin.RemoveDeliveryGroupUserService;
import com.privavik.pulse.server.delivery.ws.admin.RetrieveAdminsService;
import com.privavik.pulse.server.delivery.ws.admin.SearchForUsersService;
import com.privavik.pulse.server.delivery.ws.alert.GetAlertsService;
import com.privavik.pulse.server.delivery.ws.api.APIBuildPackService;
import com.privavik.pulse.server.delivery.ws.api.APIFindPackagesService;
import com.privavik.pulse.server.delivery.ws.api.APIInstallPackService;
import com.privavik.pulse.server.delivery.ws.api.APIPromotePackageService;
import com.privavik.pulse.server.delivery.ws.api.APIUpdatePackageService;
import com.privavik.pulse.server.delivery.ws.cloud.CreateDeliveryPackageService;
import com.privavik.pulse.server.delivery.ws.promote.BuildPackageService;
import com.privavik.pulse.server.delivery.ws.api.APIExportPackagesService;
import com.privavik.pulse.server.delivery.ws.api.APIFinalizeLibraryVersionImportService;
import com.privavik.pulse.server.delivery.ws.api.APIImportPackagesValidationService;
import com.privavik.pulse.server.delivery.ws.api.APIPrepareLibraryVersionImportService;
import com.privavik.pulse.server.delivery.ws.api.APIRemoveLibraryVersionsService;
import com.privavik.pulse.server.delivery.ws.api.APITokenLoginService;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportPackageService;
import com.privavik.pulse.server.delivery.ws.auth.GetPublicKey;
import com.privavik.pulse.server.delivery.ws.event.ReceiveEventsService;
import com.privavik.pulse.server.delivery.ws.health.SystemHealthService;
import com.privavik.pulse.server.delivery.ws.installer.RegisterInstallerServlet;
import com.privavik.pulse.server.delivery.ws.license.AddLicenseServlet;
import com.privavik.pulse.server.delivery.ws.license.DeleteLicenseServlet;
import com.privavik.pulse.server.delivery.ws.license.RevokeLicenseService;
import com.privavik.pulse.server.delivery.ws.library.DeleteLibraryVersionService;
import com.privavik.pulse.server.delivery.ws.library.ExportThirdPartyLibraryService;
import com.privavik.pulse.server.delivery.ws.library.ImportLibraryVersionService;
import com.privavik.pulse.server.delivery.ws.library.ImportThirdPartyLibraryService;
import com.privavik.pulse.server.delivery.ws.mapping.CheckMappingDlAdmin;
import com.privavik.pulse.server.delivery.ws.mapping.CheckMappingDlSite;
import com.privavik.pulse.server.delivery.ws.mapping.CheckMappingMarketplace;
import com.privavik.pulse.server.delivery.ws.mapping.CheckMappingPortalEnd;
import com.privavik.pulse.server.delivery.ws.mapping.CheckMappingPortalFull;
import com.privavik.pulse.server.delivery.ws.mapping.CheckMappingWsAdmin;
import com.privavik.pulse.server.delivery.ws.mapping.CheckMappingWsBuild;
import com.privavik.pulse.server.delivery.ws.mapping.CheckMappingWsEnd;
import com.privavik.pulse.server.delivery.ws.ping.FastPingServlet;
import com.privavik.pulse.server.delivery.ws.admin.ScheduleScanService;
import com.privavik.pulse.server.delivery.ws.admin.UploadKeystoreService;
import com.privavik.pulse.server.delivery.ws.api.APITokenService;
import com.privavik.pulse.server.delivery.ws.auth.InProductAuthorizationServlet;
import com.privavik.pulse.server.delivery.ws.delegation.PrincipalPackageChangesService;
import com.privavik.pulse.server.delivery.ws.installer.CheckClientVersionService;
import com.privavik.pulse.server.delivery.ws.logs.download.ServerLogsDownloadService;
import com.privavik.pulse.server.delivery.ws.mappings.SetWebMappingsServlet;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.metavc.RetrieveFileService;
import com.privavik.pulse.server.delivery.ws.metavc.RetrieveMetaAreaService;
import com.privavik.pulse.server.delivery.ws.metavc.RetrieveVersionFromServerService;
import com.privavik.pulse.server.delivery.ws.metavc.SyncMetaAreaService;
import com.privavik.pulse.server.delivery.ws.metrics.TrackPackageMetricServlet;
import com.privavik.pulse.server.delivery.ws.pack.DeleteSoftwarePackVersionService;
import com.privavik.pulse.server.delivery.ws.pack.FinalizeSoftwarePackAdditionService;
import com.privavik.pulse.server.delivery.ws.pack.ValidateSoftwarePackAdditionService;
import com.privavik.pulse.server.delivery.ws.ping.SigningAgentHealthServlet;
import com.privavik.pulse.server.delivery.ws.rcp.DiscoverRcpIDsServlet;
import com.privavik.pulse.server.delivery.ws.settings.SystemWideSettingsService;
import com.privavik.pulse.server.delivery.ws.signing.InstallerSigningServiceFileServlet;
import com.privavik.pulse.server.delivery.ws.signing.InstallerSigningSettingService;
import com.privavik.pulse.server.delivery.ws.signing.SigningFinalizeService;
import com.privavik.subscriptionmgmt.web.ActivationServlet;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.JetBrainsPackageUpdatesServlet;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.patch.JetBrainsPackagePatchUpdateSite;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.patch.JetBrainsPackagePatchesServlet;
import com.privavik.pulse.server.delivery.ws.signing.SigningGetWorkService;
import com.privavik.pulse.server.delivery.ws.signing.SigningLoginService;
import com.privavik.pulse.server.delivery.ws.signing.SigningWorkErrorService;
import com.privavik.pulse.server.delivery.ws.snapshot.AddPackageSnapshotService;
import com.privavik.pulse.server.delivery.ws.snapshot.RemovePackageSnapshotService;
import com.privavik.pulse.server.delivery.ws.support.SupportChangeStatusService;
import com.privavik.pulse.server.delivery.ws.support.SupportDeleteService;
import com.privavik.pulse.server.delivery.ws.upload.FileUploadService;
import com.privavik.pulse.server.delivery.ws.workspace.download.WorkspaceTasksDownloadService;
import com.privavik.pulse.common.delivery.ws.packages.PackagePortalUrlRequest;
import com.privavik.pulse.common.delivery.ws.sdcagent.SDCAgentRequest;
import com.privavik.pulse.server.delivery.ws.download.HelpServlet;
import com.privavik.pulse.server.delivery.ws.download.PackageRuntimeSiteServlet;
import com.privavik.pulse.server.delivery.ws.installer.InstallerSiteServlet;
import com.privavik.pulse.server.delivery.ws.library.LibrarySiteServlet;
import com.privavik.pulse.server.delivery.ws.marketplace.MarketplaceBrandingServlet;
import com.privavik.pulse.server.delivery.ws.marketplace.MarketplaceResourcesServlet;
import com.privavik.pulse.server.delivery.ws.marketplace.MarketplaceThirdpartySoftwareResourceServlet;
import com.privavik.pulse.server.delivery.ws.marketplace.OnDemandUpdateSiteServlet;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.MarketplaceCompositeUpdatesiteServlet;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.MarketplaceServlet;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.MarketplaceSoftwareUpdateSiteServlet;
import com.privavik.pulse.server.delivery.ws.packages.PackagePortalUrlService;
import com.privavik.pulse.server.delivery.ws.portal.AdminConsoleServlet;
import com.privavik.pulse.server.delivery.ws.portal.GetConsoleServlet;
import com.privavik.pulse.server.delivery.ws.portal.GetPackageServlet;
import com.privavik.pulse.server.delivery.ws.portal.GetSnapshotServlet;
import com.privavik.pulse.server.delivery.ws.portal.GetWebInstallerServlet;
import com.privavik.pulse.server.delivery.ws.portal.HomeServlet;
import com.privavik.pulse.server.delivery.ws.portal.LoginService;
import com.privavik.pulse.server.delivery.ws.sdcagent.SDCAgentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.Servlet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The servlets of the delivery server and the paths they answer at, registered with every HTTP
 * service that comes up. Each later service adds its line to {@link #servlets()}: a plain servlet
 * under its WSType prefix, an XML service at its request's WSPath.
 */
public class DeliveryServlets implements ServiceTrackerCustomizer<HttpService, HttpService> {

	/**
	 * The bundle context that addingService uses to get each tracked HTTP service and that
	 * removedService uses to release it, so every getService call is paired with one ungetService
	 * call.
	 */
	private final BundleContext context;

	/**
	 * For each tracked HTTP service reference, the aliases that registered without an exception on
	 * that service. Aliases that failed are left out, so removedService never unregisters an alias
	 * this class did not register there. addingService adds the entry and removedService removes
	 * it, so a service that comes back gets a new list.
	 */
	private final Map<ServiceReference<HttpService>, List<String>> aliasesByService = new HashMap<ServiceReference<HttpService>, List<String>>();

	/**
	 * The customizer only stores the context; nothing is registered until the ServiceTracker that
	 * owns this customizer is opened and reports an HTTP service.
	 */
	public DeliveryServlets(BundleContext context) {
		this.context = context;
	}

	/**
	 * Alias to servlet, in the order of registration.
	 */
	public static Map<String, Servlet> servlets() {
		// A LinkedHashMap keeps the order of the put calls, and addingService registers in that
		// order. If two lines produce the same alias, the later servlet replaces the earlier one
		// but keeps the earlier one's position. Under the HTTP service, a request goes to the
		// longest alias that matches its path, so the "/" entry only answers paths that no other
		// alias claims.
		Map<String, Servlet> servlets = new LinkedHashMap<String, Servlet>();

		// installer builds register each installer.xml here and get it back encrypted
		servlets.put(alias(WSType.WSEND, "installer/register"), new RegisterInstallerServlet());

		// reverse-proxy mapping checks: each answers its WSType's name at <prefix>/mapping/<type>
		servlets.put(mapping(WSType.PORTALFULL), new CheckMappingPortalFull());
		// Each mapping line builds its alias from the WSType constant it receives, so each of the
		// eight types gets its own check servlet at its own prefix. A reverse proxy that sends a
		// prefix to the wrong place answers with the wrong name.
		servlets.put(mapping(WSType.PORTALEND), new CheckMappingPortalEnd());
		servlets.put(mapping(WSType.WSEND), new CheckMappingWsEnd());
		servlets.put(mapping(WSType.MARKET), new CheckMappingMarketplace());
		servlets.put(mapping(WSType.DLSITE), new CheckMappingDlSite());
		servlets.put(mapping(WSType.DLADMIN), new CheckMappingDlAdmin());
		servlets.put(mapping(WSType.WSADMIN), new CheckMappingWsAdmin());
		servlets.put(mapping(WSType.WSBUILD), new CheckMappingWsBuild());

		// XML services, each at its request's WSPath:
		// servlets.put(alias(XRequest.class), new XService());

		// admin login and user administration
		servlets.put(alias(WSType.WSADMIN, "auth/public-key"), new GetPublicKey());
		// From here on, most aliases are the static PATH of a request class turned into a full
		// URL. This means the client that sends the request and the servlet that answers it share
		// one definition of the path.
		servlets.put(AdminLoginRequest.PATH.getFullURL(), new AdminLoginService());
		servlets.put(CreateUserRequest.PATH.getFullURL(), new CreateUserService());
		servlets.put(EditUserRequest.PATH.getFullURL(), new EditUserService());
		servlets.put(DeleteUserRequest.PATH.getFullURL(), new DeleteUserService());
		servlets.put(SearchForUsersRequest.PATH.getFullURL(), new SearchForUsersService());
		servlets.put(RetrieveAdminsRequest.PATH.getFullURL(), new RetrieveAdminsService());
		servlets.put(AdminChangePasswordRequest.PATH.getFullURL(), new AdminChangePasswordService());
		servlets.put(AddDeliveryGroupUserRequest.PATH.getFullURL(), new AddDeliveryGroupUserService());
		servlets.put(EditDeliveryGroupUserRequest.PATH.getFullURL(), new EditDeliveryGroupUserService());
		servlets.put(RemoveDeliveryGroupUserRequest.PATH.getFullURL(), new RemoveDeliveryGroupUserService());
		// events the signed-in consoles and Ant builds poll
		servlets.put(EventRequest.PATH.getFullURL(), new ReceiveEventsService());
		// The API token sign-in is registered next to the event polling, ahead of the Ant-task
		// services that follow.
		servlets.put(APITokenLoginRequest.PATH.getFullURL(), new APITokenLoginService());
		// third-party libraries and package export/import (the Ant tasks)
		servlets.put(APIPrepareLibraryVersionImportRequest.PATH.getFullURL(), new APIPrepareLibraryVersionImportService());
		// The library import is split into prepare and finalize requests, and each has its own
		// path and its own service instance here.
		servlets.put(APIFinalizeLibraryVersionImportRequest.PATH.getFullURL(), new APIFinalizeLibraryVersionImportService());
		servlets.put(APIRemoveLibraryVersionsRequest.PATH.getFullURL(), new APIRemoveLibraryVersionsService());
		servlets.put(ExportThirdPartyLibraryRequest.PATH.getFullURL(), new ExportThirdPartyLibraryService());
		servlets.put(ImportThirdPartyLibraryRequest.PATH.getFullURL(), new ImportThirdPartyLibraryService());
		servlets.put(ImportLibraryVersionRequest.PATH.getFullURL(), new ImportLibraryVersionService());
		servlets.put(DeleteLibraryVersionRequest.PATH.getFullURL(), new DeleteLibraryVersionService());
		servlets.put(APIExportPackagesRequest.PATH.getFullURL(), new APIExportPackagesService());
		servlets.put(APIImportPackagesValidationRequest.PATH.getFullURL(), new APIImportPackagesValidationService());
		servlets.put(APIImportPackageRequest.PATH.getFullURL(), new APIImportPackageService());

		// the admin console: its meta area, uploads, server logs, API tokens and settings
		servlets.put(SyncMetaAreaRequest.PATH.getFullURL(), new SyncMetaAreaService());
		// The meta-area services (sync, commit, retrieve area, retrieve file) are registered one
		// after another, each at its own request's PATH.
		servlets.put(CommitRequest.PATH.getFullURL(), new CommitService());
		servlets.put(RetrieveMetaAreaRequest.PATH.getFullURL(), new RetrieveMetaAreaService());
		servlets.put(RetrieveFileRequest.PATH.getFullURL(), new RetrieveFileService());
		// The path of RevertChangesRequest is answered by RetrieveVersionFromServerService. Which
		// class answers is decided by this line alone, so changing one side means changing this
		// pairing.
		servlets.put(RevertChangesRequest.PATH.getFullURL(), new RetrieveVersionFromServerService());
		servlets.put(FileUploadRequest.PATH.getFullURL(), new FileUploadService());
		servlets.put(ServerLogsDownloadRequest.PATH.getFullURL(), new ServerLogsDownloadService());
		servlets.put(APITokenRequest.PATH.getFullURL(), new APITokenService());
		servlets.put(UploadKeystoreRequest.PATH.getFullURL(), new UploadKeystoreService());
		servlets.put(SystemWideSettingsRequest.PATH.getFullURL(), new SystemWideSettingsService());
		servlets.put(PrincipalPackageChangesRequest.PATH.getFullURL(), new PrincipalPackageChangesService());
		servlets.put(SetWebMappingsRequest.PATH.getFullURL(), new SetWebMappingsServlet());
		servlets.put(DiscoverRcpIDsRequest.PATH.getFullURL(), new DiscoverRcpIDsServlet());
		servlets.put(AddPackageSnapshotRequest.PATH.getFullURL(), new AddPackageSnapshotService());
		servlets.put(RemovePackageSnapshotRequest.PATH.getFullURL(), new RemovePackageSnapshotService());
		servlets.put(PushPackageNotificationsLiveRequest.PATH.getFullURL(), new PushPackageNotificationsLiveService());
		servlets.put(SupportChangeStatusRequest.PATH.getFullURL(), new SupportChangeStatusService());
		servlets.put(DeleteSupportRequest.PATH.getFullURL(), new SupportDeleteService());
		servlets.put(WorkspaceTaskDownloadRequest.PATH.getFullURL(), new WorkspaceTasksDownloadService());
		servlets.put(DeleteSoftwarePackVersionRequest.PATH.getFullURL(), new DeleteSoftwarePackVersionService());
		// GET <path>/<catalog>|all[?w=true]: rescan the data directory's catalog
		servlets.put(alias(WSType.WSADMIN, "scan"), new ScheduleScanService());
		// clients and package runtimes
		servlets.put(CheckClientVersionRequest.PATH.getFullURL(), new CheckClientVersionService());
		// POST properties username, password, version, guid, package.version: 200 when the user may run the package
		servlets.put(alias(WSType.WSEND, "auth/inproduct"), new InProductAuthorizationServlet());

		// signing agents: sign-in, work, its files (AbstractSignWork's URL) and their health (?os=)
		servlets.put(SigningLoginRequest.PATH.getFullURL(), new SigningLoginService());
		// The signing agent's steps after sign-in (getting work, finalizing it, reporting an
		// error, reading settings) each have their own request PATH and their own service.
		servlets.put(SigningGetWorkRequest.PATH.getFullURL(), new SigningGetWorkService());
		servlets.put(SigningFinalizeWorkRequest.PATH.getFullURL(), new SigningFinalizeService());
		servlets.put(SigningWorkErrorRequest.PATH.getFullURL(), new SigningWorkErrorService());
		servlets.put(SigningSettingRequest.PATH.getFullURL(), new InstallerSigningSettingService());
		servlets.put(alias(WSType.WSBUILD, "signing/retrieve"), new InstallerSigningServiceFileServlet());
		servlets.put(alias(WSType.WSEND, "ping/signing"), new SigningAgentHealthServlet());
		// metric ticks of the installers and package runtimes (027's metric processors), written lazily
		servlets.put(alias(WSType.WSEND, "packages/track"), new TrackPackageMetricServlet());
		// alerts, kept in the database; licences
		servlets.put(GetAlertsRequest.PATH.getFullURL(), new GetAlertsService());
		// the packages a user may install, for the SDC agent
		servlets.put(SDCAgentRequest.PATH.getFullURL(), new SDCAgentService());
		// this machine's and the server process's figures (Sigar)
		servlets.put(SystemHealthRequest.PATH.getFullURL(), new SystemHealthService());
		// The licence servlets for adding and deleting, and the service for revoking, each sit at
		// the PATH of their request class.
		servlets.put(AddLicenseRequest.PATH.getFullURL(), new AddLicenseServlet());
		servlets.put(DeleteLicenseRequest.PATH.getFullURL(), new DeleteLicenseServlet());
		servlets.put(RevokeLicenseRequest.PATH.getFullURL(), new RevokeLicenseService());

		// portal: the pages below "/" (webcontent/), web sign-in, downloads of promoted packages,
		// snapshots, web installers and admin consoles
		servlets.put("/", new HomeServlet());
		// Web sign-in sits under the WSEND prefix, while the portal downloads below it sit under
		// PORTALFULL and DLADMIN.
		servlets.put(alias(WSType.WSEND, "portal/login"), new LoginService());
		// GetPackageServlet is also registered a second time, under WSEND at "package". Each put
		// creates its own instance, so the two aliases do not share one servlet object.
		servlets.put(alias(WSType.PORTALFULL, "dl/package"), new GetPackageServlet());
		servlets.put(alias(WSType.PORTALFULL, "dl/snapshot"), new GetSnapshotServlet());
		servlets.put(alias(WSType.PORTALFULL, "dl/webinstaller"), new GetWebInstallerServlet());
		servlets.put(alias(WSType.DLADMIN, "console"), new GetConsoleServlet());
		servlets.put(alias(WSType.DLADMIN, "consoles"), new AdminConsoleServlet());
		servlets.put(PackagePortalUrlRequest.PATH.getFullURL(), new PackagePortalUrlService());
		// update sites: a package's (check for updates), libraries', the package runtime's, the
		// installer's and the on-demand site (one alias per file, as it reads its servlet path)
		servlets.put(alias(WSType.WSEND, "package"), new GetPackageServlet());
		// LibrarySiteServlet takes the bare DLSITE prefix. Because the longest alias wins, a
		// request under DLSITE's "runtime" or "ondemand/content.jar" goes to the servlets
		// registered for those paths, and any other path under the prefix goes here.
		servlets.put(WSType.DLSITE.getPrefix(), new LibrarySiteServlet());
		servlets.put(alias(WSType.DLSITE, "runtime"), new PackageRuntimeSiteServlet());
		servlets.put(alias(WSType.DLADMIN, "site/installer"), new InstallerSiteServlet());
		// Each of the three file names gets its own alias and its own new
		// OnDemandUpdateSiteServlet. For example, "p2.index" becomes alias(DLSITE,
		// "ondemand/p2.index"). No single alias covers the directory.
		for (String file : new String[] { "content.jar", "artifacts.jar", "p2.index" }) {
			servlets.put(alias(WSType.DLSITE, "ondemand/" + file), new OnDemandUpdateSiteServlet());
		}
		// HelpServlet is registered twice, at the HELPEND prefix and at "/learning-center", and
		// each alias gets its own instance.
		servlets.put(WSType.HELPEND.getPrefix(), new HelpServlet());
		servlets.put("/learning-center", new HelpServlet());
		// secure marketplace: catalogs and nodes, their update sites and images
		servlets.put(WSType.MARKET.getPrefix(), new MarketplaceServlet());
		// These five aliases are longer than the bare MARKET prefix taken by MarketplaceServlet,
		// so requests to site/node, site/software and the three image paths go to them, and all
		// other marketplace paths go to MarketplaceServlet.
		servlets.put(alias(WSType.MARKET, "site/node"), new MarketplaceCompositeUpdatesiteServlet());
		servlets.put(alias(WSType.MARKET, "site/software"), new MarketplaceSoftwareUpdateSiteServlet());
		servlets.put(alias(WSType.MARKET, "image/branding"), new MarketplaceBrandingServlet());
		servlets.put(alias(WSType.MARKET, "image/library"), new MarketplaceThirdpartySoftwareResourceServlet());
		servlets.put(alias(WSType.MARKET, "image/software"), new MarketplaceResourcesServlet());

		// packs and delivery packages, driven by the Ant tasks: pack builds, pack installs, package lookups
		servlets.put(APIBuildPackRequest.PATH.getFullURL(), new APIBuildPackService());
		// Adding a pack is split into a validate request and a finalize request, with the install
		// request between them in this table; each has its own PATH.
		servlets.put(ValidateSoftwarePackAdditionRequest.PATH.getFullURL(), new ValidateSoftwarePackAdditionService());
		servlets.put(APIInstallPackRequest.PATH.getFullURL(), new APIInstallPackService());
		servlets.put(FinalizeSoftwarePackAdditionRequest.PATH.getFullURL(), new FinalizeSoftwarePackAdditionService());
		servlets.put(APIFindPackagesRequest.PATH.getFullURL(), new APIFindPackagesService());
		// delivery packages: promotions and updates through the API, builds of promoted packages, new packages from a template
		servlets.put(APIPromotePackageRequest.PATH.getFullURL(), new APIPromotePackageService());
		// Updating a package through the API has its own request PATH, separate from promotion on
		// the line above.
		servlets.put(APIUpdatePackageRequest.PATH.getFullURL(), new APIUpdatePackageService());
		servlets.put(BuildPackageRequest.PATH.getFullURL(), new BuildPackageService());
		servlets.put(CreateDeliveryPackageRequest.PATH.getFullURL(), new CreateDeliveryPackageService());

		// licences of the myeclipse packs (004_privavik): activation, the activation file for builds
		servlets.put(alias(WSType.WSEND, "myeclipse/activation"), new ActivationServlet());
		// The activation file service is found through its request's PATH, while activation itself
		// uses a plain WSEND alias.
		servlets.put(MyEclipseLicenseRequest.PATH.getFullURL(), new MyEclipseSecureActivationFileService());

		// IDE packages (032_ws): the IDE's update feed, its patches, the patch sites of online installs
		servlets.put(alias(WSType.WSEND, "intellij/updates"), new JetBrainsPackageUpdatesServlet());
		// The update feed, the patches and the patch update site use three distinct paths under
		// WSEND, so each request reaches its own servlet.
		servlets.put(alias(WSType.WSEND, "intellij/patches"), new JetBrainsPackagePatchesServlet());
		servlets.put(alias(WSType.WSEND, "intellij/site/patches"), new JetBrainsPackagePatchUpdateSite());

		// liveness last, so that a ping that answers means every service above is registered:
		// the installers' health check and a bare 200
		servlets.put(alias(WSType.WSEND, "installer/ping"), new PingServlet());
		// The WSEND ping is the last put, so on each HTTP service it is the last alias registered.
		servlets.put(alias(WSType.WSEND, "ping"), new FastPingServlet());

		// The caller owns the returned map and its servlet objects. Each call builds new ones, so
		// two HTTP services never register the same servlet instance.
		return servlets;
	}

	/**
	 * The path of a servlet under a type's prefix: alias(WSEND, "installer/ping") is
	 * "/ws/user/installer/ping".
	 */
	public static String alias(WSType type, String path) {
		// WSPath turns the type and the relative path into the full alias. The result must meet
		// the HTTP service's alias rules, starting with "/" and not ending with "/" unless it is
		// "/" itself, or registerServlet throws and addingService logs that entry.
		return new WSPath(type, path).getFullURL();
	}

	/**
	 * The path of an XML service: the WSPath its request class names.
	 */
	public static String alias(Class<? extends DeliveryWebServiceRequest<?>> requestClass) {
		// The request class needs a no-argument constructor that can be reached. Otherwise
		// newInstance fails with a ReflectiveOperationException.
		try {
			// A throwaway instance is created just to read its relative WSPath. This means
			// building an alias runs the request's constructor.
			return requestClass.getDeclaredConstructor().newInstance().getWSRelativePath().getFullURL();
		} catch (ReflectiveOperationException e) {
			// Reflective failures are turned into an unchecked exception that keeps the cause and
			// names the class. Exceptions that getWSRelativePath or getFullURL throw on their own
			// pass through unchanged.
			throw new IllegalArgumentException("No WSPath for " + requestClass.getName(), e);
		}
	}

	/**
	 * The alias where a type's reverse-proxy mapping check answers.
	 */
	public static String mapping(WSType type) {
		// The enum constant's name is lowercased and placed under "mapping/". For example, WSEND
		// becomes alias(WSEND, "mapping/wsend"), which is "/ws/user/mapping/wsend" with the prefix
		// from alias's example.
		return alias(type, "mapping/" + type.name().toLowerCase());
	}

	/**
	 * The ServiceTracker calls this for each HTTP service it starts tracking, including services
	 * already present when the tracker is opened.
	 */
	public HttpService addingService(ServiceReference<HttpService> reference) {
		// This call takes a reference to the service for this bundle; removedService gives it back
		// through ungetService.
		HttpService http = context.getService(reference);
		// The list collects only the aliases that succeeded, in registration order.
		List<String> aliases = new ArrayList<String>();
		// The list goes into the map before the loop fills it, so the map points to the same list
		// object that the loop adds to.
		aliasesByService.put(reference, aliases);
		// A new table is built for this service and walked in its insertion order, so the ping
		// entries come last.
		for (Map.Entry<String, Servlet> servlet : servlets().entrySet()) {
			// Each registration has its own try, so one alias that is already in use or one
			// servlet whose init fails costs only that entry, and the loop goes on.
			try {
				// Passing null for the init parameters and the HttpContext gives the servlet the
				// HTTP service's default context, with no parameters.
				http.registerServlet(servlet.getKey(), servlet.getValue(), null, null);
				// The alias is recorded only after registerServlet returns, so a failed alias is
				// never unregistered later.
				aliases.add(servlet.getKey());
			} catch (Exception e) {
				// A failure is logged with its alias and cause. The servlet stays unregistered on
				// this service until the service is tracked again.
				DeliveryLog.io().log(Level.SEVERE, "Unable to register " + servlet.getKey(), e);
			}
		}
		// The tracker keeps the returned HttpService as its tracked object and passes it back to
		// removedService. A null here means the tracker does not track the service.
		return http;
	}

	/**
	 * Property changes on a tracked HTTP service leave its registrations as they are.
	 */
	public void modifiedService(ServiceReference<HttpService> reference, HttpService http) {
	}

	/**
	 * The HTTP service is going away or this bundle stops: its aliases go with it.
	 */
	public void removedService(ServiceReference<HttpService> reference, HttpService http) {
		// The tracker calls this only for services that addingService accepted, and addingService
		// stores the list before returning. Removing the entry while reading it means a later
		// return of the same service starts with an empty list. For each alias, unregister makes
		// the HTTP service destroy the servlet behind it.
		for (String alias : aliasesByService.remove(reference)) {
			http.unregister(alias);
		}
		// This releases the use that getService took in addingService, after all of this service's
		// aliases are gone.
		context.ungetService(reference);
	}
}
