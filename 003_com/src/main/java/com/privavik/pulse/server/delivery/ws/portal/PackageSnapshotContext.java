/*
 * Builds the view state for a package snapshot page. initialize reads "snapshot.guid" and
 * "snapshot.version", resolves the optional logged-in user and asks PortalHelper for the
 * snapshot's installers description. It returns true only when a description is found. The other
 * methods read that description, so they assume initialize succeeded, and authorization reuses
 * PortalHelper's package check.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.available.installers.CommitDescriptor;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageWorkspaceTask;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PackageSnapshotContext
	extends AbstractContext
{

	private AvailableInstallersDescription installersDescription;
	private ResolvedUser userLoggedIn;
	/**
	 * Kept as requested even when no snapshot matches, so getSnapshotID echoes the request
	 * parameter.
	 */
	private String snapshotId;

	/**
	 * A login failure is only logged and leaves userLoggedIn null; only a missing snapshot makes
	 * this return false.
	 */
	public boolean initialize( HttpServletRequest request, HttpServletResponse response )
	{
		this.snapshotId = request.getParameter( "snapshot.guid" );
		String snapshotVersion = request.getParameter( "snapshot.version" );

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
		
		this.installersDescription =
			PortalHelper
			.getInstance()
			.getSnapshotInstallersDescription( this.snapshotId, snapshotVersion );

		if ( this.installersDescription != null )
			return true;
		else
			return false;
	}

	public AvailableInstallersDescription getInstallersDescription( )
	{
		return this.installersDescription;
	}
	
	/**
	 * Copies the history into a new set ordered newest first by commit time; commits with equal
	 * timestamps collapse to the first one added.
	 */
	public SortedSet<CommitDescriptor> getHistory( )
	{
		SortedSet<CommitDescriptor> descriptors = new TreeSet<>( new CommitComparator() );
		descriptors.addAll( this.installersDescription.getHistory() );
		return descriptors;
	}
	
	private final class CommitComparator
		implements Comparator<CommitDescriptor>
	{
		/**
		 * Returns the sign of o2 minus o1. For example, o1 at 300 and o2 at 100 gives -200 and so
		 * -1, which places the later commit first.
		 */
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
	 * Any task type not listed is shown by its enum name.
	 */
	public String getPrettyWorkspaceTaskType( BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType taskType )
	{
		switch( taskType )
		{
			case ARBITRARY_FILE:
				return "Arbitrary File";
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
	 * Snapshots are authorized with the same rule as packages, passing null for an anonymous
	 * visitor.
	 */
	public boolean isAuthorizedForSnapshot( )
	{
		return PortalHelper
			.getInstance()
			.isAuthorizedForPackage( this.userLoggedIn, this.installersDescription );
	}
	
	public ResolvedUser getUserLoggedIn( )
	{
		return this.userLoggedIn;
	}
	
	public String getSnapshotID( )
	{
		return this.snapshotId;
	}
	
	/**
	 * True only when one of the installers is a PORTAL_INSTALLER artifact.
	 */
	public boolean hasAppletInstaller( )
	{
		for( PackagePromotionArtifact arti : this.installersDescription.getInstallers() )
			if ( arti.getType() == PackagePromotionArtifact.ArtifactType.PORTAL_INSTALLER )
				return true;
		
		return false;
	}	

}
