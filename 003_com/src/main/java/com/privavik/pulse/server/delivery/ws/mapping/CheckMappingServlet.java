/*
 * Answers every GET with the name of a fixed WSType as UTF-8 plain text, so a caller can tell
 * which type a mapped URL is bound to. Each subclass picks the type in its constructor.
 */
package com.privavik.pulse.server.delivery.ws.mapping;

import com.privavik.pulse.common.delivery.model.runtime.WSType;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CheckMappingServlet extends HttpServlet {

    private static final long serialVersionUID = -2331744703552892163L;

    private WSType type;

    public CheckMappingServlet(WSType type) {
        this.type = type;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        byte[] resultData = type.name().getBytes("UTF-8");
        // The length is the encoded byte count, for example 5 bytes for "WSEND".
        resp.setContentLength(resultData.length);
        resp.setContentType("text/plain");
        OutputStream os = resp.getOutputStream();
        os.write(resultData);
        os.close();
    }
}
