package com.privavik.pulse.server.delivery.ws.ping;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse.server.delivery.ws.signing.SigningQueueService;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that checks the health status of the signing agent.
 * <p>
 * It expects the os parameter to be "win32", "macosx" or "linux". 
 * If any other value is passed, the servlet returns 400 status.
 * If no signing is configured for the given os, 200 status is returned.
 * Otherwise, if an active signing agent exists for the given os, it returns 
 * 200 status. 503 status is returned otherwise.
 */
public class SigningAgentHealthServlet extends HttpServlet implements Servlet {
	
	private static final long serialVersionUID = -8294245288671293471L;

    protected void doHead(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
    	int statusCode = verifySigningAgent( request.getParameter( "os" ) );
    	response.setContentLength( 0 );
    	response.setContentType( "text/plain" );
    	response.setStatus( statusCode );
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
    	// GET reuses HEAD's status logic and only adds the flush, so both methods always report
    	// the same code.
    	doHead( request, response );
    	response.getOutputStream().flush();
    }
    
    /**
     * Returns 400 for a missing, empty or unknown os value. Returns 200 when signing is not
     * configured for that os, or when at least one agent is active. Returns 503 when signing is
     * configured but no agent is active.
     */
    public int verifySigningAgent( String os ) {
    	if( os == null || os.length() == 0 ) {
    		return HttpServletResponse.SC_BAD_REQUEST;
    	}
    	if( "win32".equals( os ) || "macosx".equals( os ) || "linux".equals( os ) ) {
    		// The server runtime is read only after the os value passes validation.
    		ServerRuntime serverRuntime = ModelCache.getInstance().getServerRuntime();
    		int activeAgentCount = 0;
    		// Only win32 and macosx have signing settings and agents to check; "linux" falls
    		// through to the final else and always gets 200.
    		if( "win32".equals( os ) ) {
    			if( serverRuntime.getWindowsSigning() == null) {
    				// don't care
    				return HttpServletResponse.SC_OK;
    			}
    			activeAgentCount = SigningQueueService.getInstance().getActiveWinAgent();
    		} else 
    		if( "macosx".equals( os ) ) {
    			if( serverRuntime.getOSXSigning() == null) {
    				// don't care
    				return HttpServletResponse.SC_OK;
    			}
    			activeAgentCount = SigningQueueService.getInstance().getActiveOSXAgent();
    		} else {
				// don't care
				return HttpServletResponse.SC_OK;
    		}
    		if( activeAgentCount > 0 ) {
    			return HttpServletResponse.SC_OK;
    		}
    		return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
    	}
    	return HttpServletResponse.SC_BAD_REQUEST;
    }
}
