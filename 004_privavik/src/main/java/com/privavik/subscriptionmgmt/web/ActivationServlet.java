package com.privavik.subscriptionmgmt.web;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.server.delivery.license.LicenseExtraFiles;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse2.common.util.StringUtil;
import com.privavik.subscriptionmgmt.service.ActivationService;
import com.privavik.subscriptionmgmt.service.ActivationStatus;
import com.privavik.subscriptionmgmt.service.LoggingSystem;
import com.privavik.subscriptionmgmt.util.Encryptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActivationServlet extends HttpServlet {
    private static final long serialVersionUID = 8235109619728419406L;

    /**
     * Destruction of the servlet. <br>
     */
    public void destroy() {
        super.destroy();
    }

    /**
     * The doGet method of the servlet. <br>
     * 
     * This method is called when a form has its tag value method equals to get.
     * 
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
	String remote = request.getQueryString();

	String strip = request.getHeader("x-forwarded-for");
	if (StringUtil.isNullOrEmpty(strip))
	    strip = request.getHeader("X_FORWARDED_FOR");
	if (StringUtil.isNullOrEmpty(strip))
	    strip = request.getRemoteAddr();

	LoggingSystem.info("New Request: " + strip + "  " + remote);

	boolean keepAlive = !StringUtil.isNullOrEmpty(request.getParameter("keepalive"));

	if (keepAlive) {
	    // Keep alive request
	    response.setContentType("text/plain");
	    response.setStatus(HttpServletResponse.SC_OK);
	    PrintWriter pw = response.getWriter();
	    pw.print("alive");
	    pw.flush();
	    pw.close();
	    return;
	}

	String format = request.getParameter("format");
	String host = !StringUtil.isNullOrEmpty(request.getParameter("host")) ? request.getParameter("host")
		: "UNKNOWN";
	String code = !StringUtil.isNullOrEmpty(request.getParameter("subCode")) ? request.getParameter("subCode")
		: request.getParameter("code");
	String systemID = request.getParameter("systemId");
	int mode = Integer.parseInt(request.getParameter("mode"));
	String jsonType = request.getParameter("callback");

	ActivationService service = new ActivationService(code, systemID, mode, strip, host);
	ActivationStatus status = service.process();

	int statusCode = status.getStatusCode();

	boolean ok = status.isOK();
	String responseMessage;
	License license = getValidServerLicense(LicensesServices.getInstance().getServerLicenses());
	if (license == null) {
	    responseMessage = ActivationService.ERROR_MSG;
	} else {
	    LicenseExtraFiles extraFiles = license.getDecorator(LicenseExtraFiles.class, null);
	    byte[] prKey = extraFiles.getExtraFile("privatekey");
	    responseMessage = ok ? Encryptor.encrypt(status.getData(), prKey) : status.getMessage();
	}

	response.setContentType("text/plain");
	// Set error code to 200 even if the processing status was not OK
	response.setStatus(HttpServletResponse.SC_OK);
	PrintWriter pw = response.getWriter();

	String formattedResponse = statusCode + "|" + responseMessage;
	LoggingSystem.info(formattedResponse);
	if ("json".equals(format))
	    pw.println(jsonType + "('" + formattedResponse + "')");
	else
	    pw.println(formattedResponse);
	pw.flush();
	pw.close();
    }

    private License getValidServerLicense(Set<License> serverLicenses) {
	if (serverLicenses != null && !serverLicenses.isEmpty()) {
	    for (License license : serverLicenses) {
		if (!license.isExpired())
		    return license;
	    }
	}
	return null;
    }

    /**
     * The doPost method of the servlet. <br>
     * 
     * This method is called when a form has its tag value method equals to
     * post.
     * 
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
	doGet(request, response);
    }

    /**
     * Initialization of the servlet. <br>
     * 
     * @throws ServletException if an error occurrs
     */
    public void init() throws ServletException {
	String configFileProperty = getInitParameter("com.privavik.cos.conf.properties");
	if (configFileProperty != null) {
	    System.setProperty("com.privavik.cos.conf.properties", configFileProperty);
	}
    }

}
