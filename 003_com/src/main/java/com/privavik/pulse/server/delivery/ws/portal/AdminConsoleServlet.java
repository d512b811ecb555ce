/*
 * Answers an authorized POST with an XML list of admin console installers for Windows, Mac and
 * Linux. For each OS it searches the installers directory under the admin console data dir for a
 * matching file. A found file gives a Built entry with its size in MB and a download URL, and a
 * missing one gives a Pending entry. The XML is concatenated as a string and written to the
 * response writer in one piece.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Get XML of all available admin console installers for all os's.
 */
public class AdminConsoleServlet extends HttpServlet {
	
	private static final long serialVersionUID = 7064324046345827080L;

	@SuppressWarnings("deprecation")
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		// The check is handed the response as well as the request; when it returns false nothing
		// more is written here.
		if( !AuthenticationService.getInstance().isWebAdminAuthorized( req, resp ) ) {
			return;
		}
		
		resp.setContentType( "text/xml" );
		
		String xml = "<console-installers>";

		// The OS strings are matched as substrings of file names, so "windows" finds a name such
		// as "console-windows.exe".
		File winFile = getAdminConsoleInstallerFile( "windows" );
		File osxFile = getAdminConsoleInstallerFile( "macosx" );
		File lnxFile = getAdminConsoleInstallerFile( "linux" );
		
		if( winFile != null ) {
		    xml += "<installer status='Built'";
            xml += " size='" + AbstractContext.convertToMB( 
            		PlatformServices.getInstance().calculateDiskUsage( winFile ) ) + "'";
            xml += " url='" + getAdminConsoleInstallerUrl( winFile.getName() ) + "'";
		    xml += ">Windows</installer>";
		} else {
		   xml += "<installer status='Pending'>Windows</installer>";			
		}
		
        if( osxFile != null ) {
            xml += "<installer status='Built'";
            xml += " size='" + AbstractContext.convertToMB( 
            		PlatformServices.getInstance().calculateDiskUsage( osxFile ) ) + "'";
            xml += " url='" + getAdminConsoleInstallerUrl( osxFile.getName() ) + "'";
            xml += ">Mac</installer>";
        } else {
           xml += "<installer status='Pending'>Mac</installer>";           
        }
        
        if( lnxFile != null ) {
            xml += "<installer status='Built'";
            xml += " size='" + AbstractContext.convertToMB( 
            		PlatformServices.getInstance().calculateDiskUsage( lnxFile ) ) + "'";
            xml += " url='" + getAdminConsoleInstallerUrl( lnxFile.getName() ) + "'";
            xml += ">Linux</installer>";
        } else {
           xml += "<installer status='Pending'>Linux</installer>";           
        }

        xml += "</console-installers>";
        
        resp.getWriter().write( xml );
	}
    
	private static File getAdminConsoleBase() {
	    return new File( AdminConsoleDirectoryService.getInstance().getDataDir(), "artifacts/admin-console/installers" );
	}
    
    /**
     * Returns null while the installers directory does not exist. A name containing os and ending
     * in .exe, .dmg or .run is returned at once. A matching .tgz is only kept as a fallback, and
     * the last one listed wins. With "admin-linux.tgz" and "admin-linux.run" both present for
     * "linux", the .run file is returned whatever the listing order.
     */
    public File getAdminConsoleInstallerFile( String os ) {
    	
    	if( !getAdminConsoleBase().isDirectory() ) {
    		// no installers built yet
    		return null;
    	}
    	
    	File result = null;
    	
        for (File file : getAdminConsoleBase().listFiles()) {
            String name = file.getName();
            if (name.indexOf(os) >= 0 && (name.endsWith(".tgz") || name.endsWith(".exe") || name.endsWith(".dmg") || name.endsWith(".run"))) {
            	// prefer full installers if present
                if (!name.endsWith(".tgz"))
                    return file;
                else
                    result = file;
            }
        }
    	
        if( result != null ) {
        	return result;
        } else {
        	return null;
        }
    }
    
    /**
     * Only the bare file name is passed, so the URL is console/<name> on the DLADMIN web service.
     */
    public String getAdminConsoleInstallerUrl( String filename ) {
    	return DeliveryURLService.getURLTo( WSType.DLADMIN, "console/" + filename );
    }
}
