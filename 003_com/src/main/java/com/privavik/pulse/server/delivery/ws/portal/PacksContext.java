/*
 * Builds the view state for a page listing pack builds. initialize resolves the optional logged-in
 * user and reads every PackBuildResult in one model transaction, unlocking it in all cases. The
 * helper methods derive, for each build and operating system, download URLs, titles, build times,
 * installer presence and sizes. Each picks the installer file the same way: "win32" and "linux"
 * are chosen by name, and any other value selects the Mac file.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.pack.PackBuildResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PacksContext
	extends AbstractContext
{

	/**
	 * Ordered by PackBuildResult's natural ordering; stays null when reading fails.
	 */
	private SortedSet<PackBuildResult> packBuilds;
	private ResolvedUser userLoggedIn;
	
	/**
	 * Returns true only when at least one pack build was read; a read failure and an empty store
	 * both give false.
	 */
	public boolean initialize( HttpServletRequest request, HttpServletResponse response )
	{
		try
		{
			this.userLoggedIn =
				AuthenticationService
					.getInstance()
					.getOrValidateUserForWebRequest( request, response );
		}
		catch( Exception e )
		{
			DeliveryLog
				.io()
				.log( Level.WARNING, "Unable to validate login", e );
		}
		
		ModelTransaction transaction = new ModelTransaction();
		try
		{
			this.packBuilds = new TreeSet<>( transaction.getAllImmutable( PackBuildResult.class ) );			
		}
		catch( Exception e )
		{
			DeliveryLog
				.io()
				.log( Level.WARNING, "Unable to read pack builds from disk", e );
		}
		finally
		{
			// Unlocking in finally releases the transaction whether or not the read threw.
			transaction.unlock();
		}
		
		if ( this.packBuilds != null && !this.packBuilds.isEmpty() )
			return true;
		else
			return false;
	}

	public ResolvedUser getUserLoggedIn( )
	{
		return this.userLoggedIn;
	}
	
	/**
	 * Only group admins or system admins are authorized; an anonymous visitor, with a null user,
	 * never is.
	 */
	public boolean isAuthorized( )
	{
		if ( this.userLoggedIn != null )
			if ( this.userLoggedIn.isAdminOfAnyGroup() || this.userLoggedIn.isSystemAdmin() )
				return true;
		
		return false;
	}
	
	public SortedSet<PackBuildResult> getPackBuilds( )
	{
		return this.packBuilds;
	}

	/**
	 * Builds the DLADMIN URL "packbuild/<id>/<version>/packicon.png" for the build's icon.
	 */
	public String getPackImagePath( PackBuildResult pack )
	{
		return DeliveryURLService.getURLTo(
			WSType.DLADMIN,
			"packbuild/" + pack.getId() + "/" + pack.getVersion() + "/packicon.png"
		);
	}

	public String getPackTitle( PackBuildResult pack )
	{
		return pack.getBranding().getTitle() + " v" + pack.getVersion();
	}
	
	/**
	 * Any os other than "win32" or "linux" selects the Mac installer; the file name is appended to
	 * the build's packbuild/<id>/<version>/ path.
	 */
	public String getPackInstallerPath( PackBuildResult pack, String os )
	{
		String fileName = null;
		if ( "win32".equals( os ) )
			fileName = pack.getInstallers().getWindowsFile();
		else if ( "linux".equals( os ) )
			fileName = pack.getInstallers().getLinuxFile();
		else
			fileName = pack.getInstallers().getMacFile();
		
		return DeliveryURLService.getURLTo(
			WSType.DLADMIN,
			"packbuild/" + pack.getId() + "/" + pack.getVersion() + "/" + fileName
		);
	}
	
	public String getPackBuiltAt( PackBuildResult pack )
	{
		// A new formatter per call keeps the non-thread-safe SimpleDateFormat unshared; the
		// pattern prints the hour without padding and adds the time zone.
		SimpleDateFormat format = new SimpleDateFormat( "yyyy.MM.dd H:mm z" );
		return format.format( new Date( pack.getWhen() ) );
	}
	
	/**
	 * Returns false when the build names no installer for that os; otherwise returns whether the
	 * file exists as a regular file in the build's content.
	 */
	public boolean hasInstallerFor( PackBuildResult pack, String os )
	{
		String fileName = null;
		if ( "win32".equals( os ) )
			fileName = pack.getInstallers().getWindowsFile();
		else if ( "linux".equals( os ) )
			fileName = pack.getInstallers().getLinuxFile();
		else
			fileName = pack.getInstallers().getMacFile();
		
		if ( fileName == null )
			return false;
		
		File artifact = pack.getContentProvider().getFileFor( fileName );
		return artifact.isFile();
	}

	/**
	 * Reads the file length in bytes; File.length gives 0 for a file that does not exist.
	 */
	public long getPackInstallerSize( PackBuildResult pack, String os )
	{
		String fileName = null;
		if ( "win32".equals( os ) )
			fileName = pack.getInstallers().getWindowsFile();
		else if ( "linux".equals( os ) )
			fileName = pack.getInstallers().getLinuxFile();
		else
			fileName = pack.getInstallers().getMacFile();
		
		File artifact = pack.getContentProvider().getFileFor( fileName );
		return artifact.length();
	}
}
