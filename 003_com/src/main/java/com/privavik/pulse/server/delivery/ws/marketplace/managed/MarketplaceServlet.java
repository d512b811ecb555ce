/*
 * Serves marketplace XML for a delivery package. doGet reads the path info as
 * /<packageGuid>[_<marketplaceGuid>]/<version>/<action path> and first answers the special cases:
 * a missing version, client install reports and placeholder versions. Next it looks in a static
 * in-memory cache keyed by version, package, marketplace, action parameter and action class. On a
 * miss it loads the package inside a ModelTransaction and picks a security policy and catalog, one
 * way for legacy packages and another for marketplace-backed ones. It then calls
 * handleMarketplaceRequest, which renders the action's XML to UTF-8 bytes, caches them if the
 * action allows, and writes them. The cache is shared by all instances and every access
 * synchronizes on the map; cleanCache and cleanMarketplaceCache empty it.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageSecurity;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwarePolicy;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSet;
import com.privavik.pulse.server.delivery.ws.DeliveryJspServlet;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketplaceAction;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketplaceActionFactory;
import com.privavik.pulse.server.delivery.ws.marketplace.common.MarketplaceCacheDescriptor;
import com.privavik.pulse.server.delivery.ws.marketplace.common.MarketplaceCacheMap;
import com.privavik.pulse.server.delivery.ws.marketplace.common.MarketplaceSearchIndexerJob;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogPolicy;
import com.privavik.pulse.server.delivery.ws.marketplace.search.MarketplaceIndexer;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Version;

/**
 * Generate marketplace xml and search xml  
 */
public class MarketplaceServlet extends HttpServlet{

    /**
     * Marker segment for on-demand requests. When it appears anywhere in the path info, the
     * segment after it gives the Eclipse version and the rest gives the action path.
     */
    private static final String ONDEMAND = "ondemand";
    private static final long serialVersionUID = -3982140182496764553L;    
    /**
     * Request parameter used for the Eclipse runtime version only when no restricted version
     * applies and the path has no on-demand segment.
     */
    private static final String META_PARAM_RUNTIME_VERSION = "runtime.version";
    
    /**
     * Static, so one cache serves every servlet instance; every read, write and clear synchronizes
     * on this map.
     */
    private static Map<MarketplaceCacheDescriptor, byte[]> marketplaceCache = new MarketplaceCacheMap(); 
    
    /**
     * Default constructor
     */
    public MarketplaceServlet() {
        super();
    }

    
    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST requests go through exactly the same handling as GET.
        doGet(request, response);
    }
    
    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        // At least "/x" is needed, because the first segment carries the package GUID.
        if(pathInfo == null || pathInfo.length() < 2) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // End of the "package[_marketplace]" segment; with no second slash there is no version, so
        // the request is rejected.
        int slash = pathInfo.indexOf('/', 1);
        if(slash == -1) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        BundledDeliveryPackage bdp = null;
        String packageGuid = getPackageGuid(pathInfo, slash);
        String marketplaceGuid = getMarketplaceGuid(pathInfo, slash);
        String eclipseVersion = null;
        // End of the version segment; e.g. "/abc_m1/1.0.0/featured" gives slash 7 and slash2 13,
        // so version is "1.0.0", path is "/featured", package is "abc" and marketplace is "m1".
        int slash2 = pathInfo.indexOf('/', slash + 1);
        if(slash2 == -1) {
            // A client request with mpc=true and no version is redirected instead of answered with
            // 404.
            if("true".equals(request.getParameter("mpc"))) {
                //cannot display managed catalog, but we can as better find and redirect the user to the more solutions action
                redirectMoreSolutionsAction(response, packageGuid);
                return;
            }
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String version = pathInfo.substring(slash + 1, slash2);

        byte[] chacheIfAvailable = null;
        Object chacheAction = null;
        
        // The word "install" in the version position marks a client error report; it is only
        // logged, and the response keeps its default status with an empty body.
        if("install".equals(version)) {
            //install report from client
            DeliveryLog.io().log(Level.WARNING, new StringBuilder()
                    .append("Marketplace install error report \n")
                    .append("Node: ").append(request.getParameter("node")).append("\n")
                    .append("Message: ").append(request.getParameter("detailedMessage"))
                    .toString());
            return;
        }
        
        String path = null;
        // On-demand example: "/abc/1.0/ondemand/4.2/featured" leaves "4.2/featured" after
        // "ondemand/", whose first slash is at 3, so path becomes "/featured"; with no slash after
        // the Eclipse version the request gets 404, which getEclipsePackageVersion relies on.
        if(pathInfo.contains(ONDEMAND)){
            int index = pathInfo.indexOf(ONDEMAND);
            String substring = pathInfo.substring(index+ONDEMAND.length() + 1);
            int indexOf = substring.indexOf("/");
            if(indexOf == -1) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            path = substring.substring(indexOf);
        }else
            path = pathInfo.substring(slash2);
        
        // Placeholder versions are answered as unavailable using 0.0 versions and no package;
        // chacheAction is still null here, so false is passed.
        if ("S.0".equals(version) || "0.0.0".equals(version)) {
            try {
                MarketplaceAction managedAction = MarketplaceActionFactory.getManagedAction(path, null, null, null, new Version("0.0"), Version.parseVersion("0.0.0"), null, request);
                managedAction.returnUnavailable(response, chacheAction != null, packageGuid, "0.0");
            } catch (Exception e1) {
                e1.printStackTrace();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return;
        }
        
        // The cache is checked before any model access, so a hit opens no transaction.
        chacheIfAvailable = getChacheIfAvailable(packageGuid, marketplaceGuid, version, path);
        if(chacheIfAvailable != null){
            writeResponseData(response, chacheIfAvailable);
            return;
        }
        
        try {
            ModelTransaction transaction = new ModelTransaction();
            SecureCatalogSoftwarePolicy securityPolicy = null;
            SecureCatalogSoftwareSet catalog = null;
            try {
                // The bundled package is loaded only when the package exists in the model;
                // otherwise bdp stays null and the unavailable branch below runs.
                DeliveryPackage pack = transaction.getVersioned(DeliveryPackage.class, packageGuid);
                if (pack != null){
                    bdp = BundledDeliveryPackageUtil.getDeliveryPackage(packageGuid, version);
                }

                // A marketplace GUID given in the URL takes precedence over the one stored on the
                // bundled package.
                if (marketplaceGuid == null && bdp != null){
                    marketplaceGuid = bdp.getMarketplaceGUID();
                }
                
                eclipseVersion = getEclipsePackageVersion(request, packageGuid, version, transaction).toString();
                
                // packs without a marketplace id are treated as legacy
                boolean isLegacy = false;
                // A package counts as legacy when its marketplace GUID is null or only whitespace.
                if (bdp != null && (bdp.getMarketplaceGUID() == null || bdp.getMarketplaceGUID().trim().length() == 0)){
                    isLegacy = true;
                }
                
                // Unavailable when there is no bundled package, or when a legacy package has no
                // software catalog; pack != null tells the action whether the package itself
                // exists.
                if (bdp == null || (isLegacy && !bdp.getSecurity().hasSoftwareCatalog())){
                    BundledDeliveryPackageSecurity security = bdp == null ? null: bdp.getSecurity();
                    MarketplaceActionFactory.getManagedAction(path, bdp, security, security, new Version(version), Version.parseVersion(eclipseVersion), null, request).returnUnavailable(response, pack != null, packageGuid, version);
                    return;
                }else if(bdp != null && isLegacy){
                    if(bdp.getSecurity().hasSoftwareCatalog()){
                        marketplaceGuid = "1954";
                    }
                    // Legacy packages use their own security object as both the policy and the
                    // catalog.
                    securityPolicy = bdp.getSecurity();
                    catalog = bdp.getSecurity();
                }else{
                    // Marketplace-backed packages use a new policy built with true and the catalog
                    // of the Marketplace entity named by marketplaceGuid.
                    securityPolicy = new SecureCatalogPolicy(true);
                    catalog = (SecureCatalogSoftwareSet) transaction.getVersioned(Marketplace.class, marketplaceGuid).getCatalog();
                }
                
            } catch (Exception e) {
                DeliveryPackage pack = transaction.getVersioned(DeliveryPackage.class, packageGuid);
                String url = MessageFormat.format("/p/{0}/{1}/", pack.getId(), pack.getBranding().getActiveShortTitle());
                DeliveryJspServlet.sendHtmlRedirect(request, response, url);
                return;
            } finally {
                // Runs on every exit from the block above, including the early returns, so the
                // transaction is always unlocked.
                transaction.unlock();            
            }

            // Rendering happens after the transaction has been unlocked and uses only the values
            // collected above.
            Version versionFromString = Version.parseVersion(version);
            handleMarketplaceRequest(bdp, versionFromString, request, response, path, securityPolicy, catalog, Version.parseVersion(eclipseVersion), marketplaceGuid);
        } catch (Exception e) {
            // Failures are logged at INFO, with the full path info, and answered with 500.
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Can not get marketplace for " + pathInfo, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    protected byte[] getChacheIfAvailable(String packageGuid, String marketplaceGuid, String version, String path) {
        // Until the indexer reports that indexing is done, every request bypasses the cache.
        if (!MarketplaceIndexer.getInstance().isIndexed())
            return null;
        
        try {
            byte[] data = null; 
            Version versionFromString = Version.parseVersion(version);
            Class actionClass = MarketplaceActionFactory.getActionClass(path, true);
            String parameterTest = MarketplaceActionFactory.getPathParameter(path, actionClass);
            // The key keeps only major.minor.micro, so "1.0.0.v1" and "1.0.0" share an entry; a
            // hit needs an action descriptor equal to this key, stored earlier by
            // handleMarketplaceRequest.
            MarketplaceCacheDescriptor key = new MarketplaceCacheDescriptor(MessageFormat.format("{0}.{1}.{2}", versionFromString.getMajor(), versionFromString.getMinor(), versionFromString.getMicro()), packageGuid, marketplaceGuid, parameterTest, actionClass.getName());
            synchronized (marketplaceCache) {
                data = marketplaceCache.get(key);
            }
            return data;
        } catch (Exception e) {
            // Any failure, such as an unparsable version or path, is logged and treated as a cache
            // miss.
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Unable to find cache for request package {0}, marketplace {1}, version {2}, with path {3}", packageGuid, marketplaceGuid, version, path));
            return null;
        }
    }

    public static void cleanMarketplaceCache(){
        synchronized (marketplaceCache) {
            marketplaceCache.clear();
        }
        // Unlike cleanCache, this also schedules a search indexer job, passing 10000 to schedule.
        new MarketplaceSearchIndexerJob(true).schedule(10000);
    }

    protected void redirectMoreSolutionsAction(HttpServletResponse response, String packageGuid) throws IOException {
        // With a GUID, the redirect goes to the package's portal page under the PORTALEND base; if
        // the lookup fails or there is no GUID, it goes to a fixed external page.
        if(packageGuid != null){
            ModelTransaction transaction = new ModelTransaction();
            try {
                DeliveryPackage pack = transaction.getVersioned(DeliveryPackage.class, packageGuid);
                response.sendRedirect(DeliveryURLService.getURLTo(WSType.PORTALEND, MessageFormat.format("/p/{0}/{1}/", pack.getId(), pack.getBranding().getActiveShortTitle())));
            } catch (Exception e) {
                response.sendRedirect("http://vendor.example/sdc");
            } finally {
                transaction.unlock();            
            }
            return;
        }else
            response.sendRedirect("http://vendor.example/sdc");
    }

    private Version getEclipsePackageVersion(HttpServletRequest request, String packageGuid, String version, ModelTransaction transaction) {
        BundledDeliveryPackage pack = BundledDeliveryPackageUtil.getDeliveryPackage(packageGuid, version);
        // Priority order: a restricted Eclipse version for the package's best primary pack
        // version, then the on-demand segment, then the runtime.version parameter.
        final SoftwarePackVersion restrictedEclipseVersion = pack == null ? null : NodeService.getRestrictedEclipseVersion(NodeService.determineBestVersionOf(pack.getPrimaryPackID(), null, pack, transaction), pack, transaction);
        if (restrictedEclipseVersion != null)
            return (restrictedEclipseVersion).getVersion();
        String string = request.getParameter(META_PARAM_RUNTIME_VERSION);
        String pathInfo = request.getPathInfo();
        // The slash after the on-demand version is assumed to exist; doGet has already returned
        // 404 when it is missing.
        if(pathInfo.contains(ONDEMAND)){
            int index = pathInfo.indexOf(ONDEMAND);
            String substring = pathInfo.substring(index+ONDEMAND.length() + 1);
            int indexOf = substring.indexOf("/");
            return Version.parseVersion(substring.substring(0, indexOf));
        }else
            return Version.parseVersion(string);
    }

    private String getPackageGuid(String pathInfo, int slash) {
        String versionAndGuid = null;
        String substring = pathInfo.substring(1, slash);
        // Splits at the first underscore: "abc_m1" gives "abc", and a segment with no underscore
        // is returned whole.
        if(substring.contains("_")){
            int indexOf = substring.indexOf("_");
            versionAndGuid = substring.substring(0, indexOf);
        }else
            return substring;
        return versionAndGuid;
    }

    private String getMarketplaceGuid(String pathInfo, int slash) {
        String versionAndGuid = null;
        String substring = pathInfo.substring(1, slash);
        // Everything after the first underscore: "abc_m1_x" gives "m1_x"; with no underscore the
        // result is null.
        if(substring.contains("_")){
            int indexOf = substring.indexOf("_");
            versionAndGuid = substring.substring(indexOf + 1);
        }
        return versionAndGuid;
    }

    protected void handleMarketplaceRequest(BundledDeliveryPackage pack, 
                                            Version version,
                                            HttpServletRequest request, 
                                            HttpServletResponse response, 
                                            String path, 
                                            SecureCatalogSoftwarePolicy securityPolicy, 
                                            SecureCatalogSoftwareSet catalog, 
                                            Version eclipseVersion, 
                                            String marketplaceGuid) throws Exception {
        MarketplaceAction marketplaceAction = MarketplaceActionFactory.getManagedAction(path, pack, securityPolicy, catalog, version, eclipseVersion, marketplaceGuid, request);
        // An unknown action path gives 404.
        if(marketplaceAction == null){
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The whole XML is rendered into memory first, so the same bytes can be cached and sent
        // with an exact Content-Length.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF-8");
        PrintWriter out = new PrintWriter(osw);
        marketplaceAction.printXML(out);
        // Flushing pushes the writer's buffered characters into baos; without it, toByteArray
        // could miss the end of the XML.
        out.flush();
        byte[] data = baos.toByteArray();
        // Only cacheable actions are stored, under the descriptor that getChacheIfAvailable later
        // rebuilds from the request.
        if(marketplaceAction.isCacheable()){
            synchronized (marketplaceCache) {
                marketplaceCache.put(marketplaceAction.getDescriptor(), data);
            }
        }
        writeResponseData(response, data);
    }

    protected void writeResponseData(HttpServletResponse response, byte[] data) throws IOException {
        response.setContentLength(data.length);
        response.setContentType("text/xml");
        // Last-Modified is set to the current time on every response, including those served from
        // the cache.
        response.setDateHeader("Last-Modified", System.currentTimeMillis());
        OutputStream responseOutputStream = response.getOutputStream();
        responseOutputStream.write(data);
        responseOutputStream.flush();
    }

    public static void cleanCache() {
        synchronized (marketplaceCache) {
            marketplaceCache.clear();
        }        
    }

}
