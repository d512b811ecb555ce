/*
 * Answers HEAD and GET with status 200 and an empty text/plain body, without reading the request,
 * so a caller can check that the server responds at all.
 */
package com.privavik.pulse.server.delivery.ws.ping;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that simply returns 200 status.
 */
public class FastPingServlet extends HttpServlet implements Servlet {
	
	private static final long serialVersionUID = -8294245288671293471L;

    protected void doHead(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
    	response.setContentLength( 0 );
    	response.setContentType( "text/plain" );
    	response.setStatus( HttpServletResponse.SC_OK );
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
    	response.setContentLength( 0 );
    	response.setContentType( "text/plain" );
    	response.setStatus( HttpServletResponse.SC_OK );
    	// Flushing the output stream commits the response, so the empty 200 reaches the client at
    	// once rather than when the container finishes the request.
    	response.getOutputStream().flush();
    }
        
}
