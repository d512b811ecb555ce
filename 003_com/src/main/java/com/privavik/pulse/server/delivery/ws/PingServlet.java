/*
 * Answers GET with a fixed text body so clients can check that the server is up and keep the
 * connection alive. Other HTTP methods get HttpServlet's default handling.
 */
package com.privavik.pulse.server.delivery.ws;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles ping requests from clients for keep-alive and up/down status.
 * 
 */
public class PingServlet extends HttpServlet {
    
    private static final String ALIVE_MESSAGE = "I'm alive";
    private static final long serialVersionUID = 6988679041459463179L;
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // No content type is set before writing, and the writer is left for the container to flush
        // and close.
        resp.getWriter().write(ALIVE_MESSAGE);
    }

}
