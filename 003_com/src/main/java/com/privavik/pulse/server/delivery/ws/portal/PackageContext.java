/*
 * Builds the view state for one promoted package page from a web request. initialize must run
 * first: it resolves the optional logged-in user, looks up the package description by the
 * "package.guid" parameter and, when the package names a marketplace, loads that marketplace in a
 * model transaction. The other methods read those fields to produce the history, titles, URLs,
 * authorization answers and the marketplace software list. Most of them dereference the package
 * description, so they assume initialize returned true.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.available.installers.CommitDescriptor;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageWorkspaceTask;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogServices;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Version;

public class PackageContext
	extends AbstractContext
{
	/**
	 * Node IDs starting with this prefix are listed as "Software" in getMarketplaceSoftware, and
	 * all other nodes as "Library".
	 */
	private static final String PREFIX_PACK = "pack.";

	/**
	 * Set by initialize; null when no promoted package matches the requested ID.
	 */
	private AvailableInstallersDescription installersDescription;
	/**
	 * Null when login validation fails or throws; the failure is only logged, so the page carries
	 * on for an anonymous visitor.
	 */
	private ResolvedUser userLoggedIn;
    /**
     * Stays null when the package has no marketplace ID or loading it fails;
     * getMarketplaceSoftware then returns an empty set.
     */
    private Marketplace marketplace;
	
	/**
	 * Returns true only when a promoted package was found; login and marketplace failures are
	 * logged and do not change the result.
	 */
	public boolean initialize( HttpServletRequest request, HttpServletResponse response )
	{
		try
		{
			this.userLoggedIn = AuthenticationService.getInstance().getOrValidateUserForWebRequest( request, response );
		}
		catch( Exception e )
		{
			DeliveryLog
				.io()
				.log( Level.WARNING, "Unable to validate login", e );
		}
		
		String packageID = request.getParameter( "package.guid" );
		this.installersDescription =
			ModelCache
				.getInstance()
				.getPromotedPackageByID( packageID );
        // A missing package skips the lookup entirely, and a package without a marketplace ID
        // leaves marketplace null.
        if ( this.installersDescription != null && this.installersDescription.getMarketplaceId() != null ) {
            ModelTransaction tx = new ModelTransaction();
            try {
                // load the marketplace referenced by the package
                this.marketplace = tx.getVersioned( Marketplace.class, this.installersDescription.getMarketplaceId() );
            }
            catch( Exception e ) {
                DeliveryLog
                    .io()
                    .log( Level.WARNING, "Unble to load Marketplace " + this.installersDescription.getMarketplaceId(), e );
            }
        }
		
		if ( this.installersDescription != null )
			return true;
		else
			return false;
	}
	
	public ResolvedUser getUserLoggedIn( )
	{
		return this.userLoggedIn;		
	}

	public String getID( )
	{
		return this.installersDescription.getId();
	}
	
	public AvailableInstallersDescription getInstallersDescription( )
	{
		return this.installersDescription;
	}
	
	/**
	 * Returns a fresh set ordered newest first, so callers cannot change the description's own
	 * history collection through it.
	 */
	public SortedSet<CommitDescriptor> getHistory( )
	{
		SortedSet<CommitDescriptor> descriptors = new TreeSet<>( new CommitComparator() );
		descriptors.addAll( this.installersDescription.getHistory() );
		return descriptors;
	}
	
	/**
	 * Orders by committedOn descending: for o1 at 100 and o2 at 200 the difference is 100, so
	 * compare returns 1 and o1 sorts after o2. Equal timestamps compare as 0, so a TreeSet keeps
	 * only the first commit added for a given timestamp.
	 */
	private final class CommitComparator
		implements Comparator<CommitDescriptor>
	{
		@Override
		public int compare( CommitDescriptor o1, CommitDescriptor o2 )
		{
			long duration = o2.getCommittedOn() - o1.getCommittedOn();
			if ( duration == 0 )
				return 0;
			else if ( duration < 0 )
				return -1;
			else
				return 1;
		}
	}
	
	/**
	 * Maps each listed task type to a display label; any constant not listed falls back to its
	 * enum name.
	 */
	public String getPrettyWorkspaceTaskType( BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType taskType )
	{
		switch( taskType )
		{
			case ARBITRARY_FILE:
				return "Workspace File";
			case CLASS:
				return "Java Task";
			case GIT_PROJECTS:
				return "Git Projects";
			case PREFERENCES:
				return "Preferences";
			case PROJECT_SET:
				return "Project Set";
			case TARGET_PLATFORM:
				return "Target Platform";
			case UNKNOWN:
				return "Custom Task";
			default:
				return taskType.name();
		}
	}
	
	/**
	 * Passes the user as is, which is null for an anonymous visitor.
	 */
	public boolean isAuthorizedForPackage( )
	{
		return PortalHelper
			.getInstance()
			.isAuthorizedForPackage( this.userLoggedIn, this.installersDescription );
	}
	
	public boolean isPrivate( )
	{
		return this.installersDescription.getAuthenticationLevel().requiresLogin();
	}

	public boolean allowDragAndDrop( )
	{
		return this.installersDescription.isAllowDrag();
	}
	
	/**
	 * For each software item available in the loaded marketplace, resolves its catalog node and
	 * records its name, version and kind. Items whose node ID or node cannot be resolved are
	 * logged and skipped. Returns an empty set when no marketplace was loaded.
	 */
	public SortedSet<MarketplaceSoftwareDescriptor> getMarketplaceSoftware( )
	{
	    SortedSet<MarketplaceSoftwareDescriptor> result = new TreeSet<>( );
        if ( this.marketplace == null )
            return new TreeSet<>( );
	    ModelTransaction tx = new ModelTransaction();
	    for( SecureCatalogSoftware software : SecureCatalogServices.getAvailableSoftware( tx, this.marketplace ) ) {
	        String   nodeID = null;
	        SecureCatalogNode node = null;
	        // An exception here leaves nodeID or node null, so the checks below log and skip that
	        // item instead of failing the whole list.
	        try {
    	        nodeID = NodeService.getNodeIDFor( software );        
    	        node = NodeService.findNodeFor( tx, this.marketplace.getCatalog().getSoftwareMetadata(), nodeID, Version.parseVersion( "3.7.0" ) );
	        } catch( Exception e ) {
                DeliveryLog
                    .io()
                    .log( Level.WARNING, "Unable to locate software for " + software.getId() );
	        }
	        if ( nodeID == null ) {
                DeliveryLog
                    .io()
                    .log( Level.WARNING, "Unable to locate software for " + software.getId() );
	            continue;
	        }
	        if ( node == null ) {
                DeliveryLog
                    .io()
                    .log( Level.WARNING, "Unable to locate software for " + nodeID );
	            continue;	            
	        }
	        // "pack." nodes take their version from the installable root; other nodes use their
	        // own version, or the empty version's string when it is null.
	        if ( nodeID.startsWith( PREFIX_PACK ) ) {
	            result.add ( new MarketplaceSoftwareDescriptor( node.getName(), node.getInstallableRoot().getVersion().toString(), "Software" ) );
	        } else {
	            result.add ( new MarketplaceSoftwareDescriptor( node.getName(), node.getVersion() == null? Version.emptyVersion.toString() : node.getVersion(), "Library" ) );	            
	        }
	    }
	    return result;
	}
	
	public Marketplace getMarketplace( ) {
	    return this.marketplace;
	}
	
	/**
	 * Resolves the package URL from getPackageURL against the PORTALEND service.
	 */
	public String getUpdateSiteAddress( ) {
		return DeliveryURLService.getURLTo( WSType.PORTALEND, this.getPackageURL( this.installersDescription ) );
	}
	
	public boolean isAllowDragAndDrop( )
	{
		return this.installersDescription.isAllowDrag();
	}
	
	/**
	 * Prefers a non-empty short title; otherwise falls back to the full title passed through
	 * cleanTitle.
	 */
	public String getSafeTitle( )
	{
		String shortTitle = this.installersDescription.getShortTitle();
		if ( shortTitle != null && shortTitle.length() > 0 )
			return shortTitle;
		else
			return this.cleanTitle( this.installersDescription.getTitle() );
	}

	/**
	 * True when any installer artifact of the package is a PORTAL_INSTALLER; an empty installer
	 * list gives false.
	 */
	public boolean hasAppletInstaller( )
	{
		for( PackagePromotionArtifact arti : this.installersDescription.getInstallers() )
			if ( arti.getType() == PackagePromotionArtifact.ArtifactType.PORTAL_INSTALLER )
				return true;
		
		return false;
	}
}
