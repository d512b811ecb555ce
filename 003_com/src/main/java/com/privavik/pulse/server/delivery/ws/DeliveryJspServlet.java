package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse2.common.util.StreamServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.jasper.servlet.JspServlet;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.osgi.framework.Bundle;

/**
 * Serves a bundle's web content folder below an alias: a subclass maps each request's path (and
 * may add request parameters) in mapPathInfo, and the entry found at that path in the folder is
 * sent. A path ending in "/" stands for its index.jsp, else its index.html. JSP pages run in
 * Jasper (the JSP engine Jetty ships for ee8), compiled on first use against this bundle's
 * classes, and see the mapped parameters as request parameters. A null path, or one with no
 * entry, answers 404; a path that names another service's full address redirects there.
 */
public class DeliveryJspServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Bundle bundle;
	private final String bundleResourcePath;
	private final String alias;

	private transient JspServlet jspServlet;

	public DeliveryJspServlet(Bundle bundle, String bundleResourcePath, String alias) {
		this.bundle = bundle;
		this.bundleResourcePath = bundleResourcePath;
		this.alias = alias;
	}

	/**
	 * Starts the JSP engine on a servlet context whose resources are this bundle's entries. It
	 * loads the pages' classes through this bundle, which carries the engine.
	 */
	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		final ServletContext context = bundleContext(config.getServletContext());
		if (JspFactory.getDefaultFactory() == null) {
			JspFactory.setDefaultFactory(new JspFactoryImpl());
		}
		if (context.getAttribute(InstanceManager.class.getName()) == null) {
			context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		}
		jspServlet = new JspServlet();
		try {
			runInBundle(() -> {
				jspServlet.init(new ServletConfig() {
					public String getServletName() {
						return config.getServletName();
					}

					public ServletContext getServletContext() {
						return context;
					}

					public String getInitParameter(String name) {
						return "compilerSourceVM".equals(name) || "compilerTargetVM".equals(name) ? "1.8" : null;
					}

					public Enumeration<String> getInitParameterNames() {
						return Collections.enumeration(Arrays.asList("compilerSourceVM", "compilerTargetVM"));
					}
				});
				return null;
			});
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	@Override
	public void destroy() {
		if (jspServlet != null) {
			jspServlet.destroy();
		}
		super.destroy();
	}

	/**
	 * The server's context, its resources read from this bundle ("/webcontent/x.jsp" is the
	 * entry webcontent/x.jsp).
	 */
	private ServletContext bundleContext(final ServletContext context) {
		return (ServletContext) Proxy.newProxyInstance(DeliveryJspServlet.class.getClassLoader(), new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getResource":
						return bundle.getEntry((String) args[0]);
					case "getResourceAsStream":
						URL entry = bundle.getEntry((String) args[0]);
						return entry == null ? null : entry.openStream();
					case "getResourcePaths":
						Enumeration<String> paths = bundle.getEntryPaths((String) args[0]);
						if (paths == null) {
							return null;
						}
						Set<String> result = new HashSet<String>();
						while (paths.hasMoreElements()) {
							result.add("/" + paths.nextElement());
						}
						return result;
					case "getRealPath":
						return null;
					default:
						try {
							return method.invoke(context, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	private interface BundleWork {
		Object run() throws ServletException, IOException;
	}

	private static Object runInBundle(BundleWork work) throws ServletException, IOException {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(DeliveryJspServlet.class.getClassLoader());
		try {
			return work.run();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	/**
	 * The path to serve, or null when the request must look like a missing page. Parameters put
	 * in the map go to the page along with the request's own.
	 */
	public String mapPathInfo(HttpServletRequest req, Map<String, String[]> parameterMap) {
		return setupHttpRequest(req);
	}

	/**
	 * The request's path below the alias ("/" when it names the alias itself).
	 */
	protected String setupHttpRequest(HttpServletRequest req) {
		String pathInfo = req.getPathInfo();
		if (pathInfo == null) {
			pathInfo = req.getServletPath();
		}
		if (alias.length() > 0 && pathInfo.startsWith(alias)) {
			pathInfo = pathInfo.substring(alias.length());
		}
		return pathInfo.length() == 0 ? "/" : pathInfo;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		final Map<String, String[]> parameterMap = new HashMap<String, String[]>(req.getParameterMap());
		String pathInfo = mapPathInfo(req, parameterMap);
		if (pathInfo != null && pathInfo.indexOf("://") > 0) {
			// mapped to another service's full address ("/http://host/site/ondemand/content.jar"):
			// the client goes there, with the parameters
			StringBuilder target = new StringBuilder(pathInfo.substring(1));
			char separator = '?';
			for (Map.Entry<String, String[]> parameter : parameterMap.entrySet()) {
				for (String value : parameter.getValue()) {
					target.append(separator).append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
					separator = '&';
				}
			}
			resp.sendRedirect(target.toString());
			return;
		}
		if (pathInfo != null && pathInfo.endsWith("/")) {
			pathInfo = pathInfo + (bundle.getEntry(bundleResourcePath + pathInfo + "index.jsp") != null ? "index.jsp" : "index.html");
		}
		URL entry = pathInfo == null ? null : bundle.getEntry(bundleResourcePath + pathInfo);
		if (entry == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (pathInfo.endsWith(".jsp")) {
			final String page = "/" + bundleResourcePath + pathInfo;
			// the engine takes the page from the include attribute; the page still sees the
			// request's own path (the admin check sends it as the login's destination)
			final HttpServletRequest pageRequest = new HttpServletRequestWrapper(req) {
				public Object getAttribute(String name) {
					return RequestDispatcher.INCLUDE_SERVLET_PATH.equals(name) ? page : super.getAttribute(name);
				}

				public String getParameter(String name) {
					String[] values = parameterMap.get(name);
					return values == null || values.length == 0 ? null : values[0];
				}

				public Map<String, String[]> getParameterMap() {
					return Collections.unmodifiableMap(parameterMap);
				}

				public Enumeration<String> getParameterNames() {
					return Collections.enumeration(parameterMap.keySet());
				}

				public String[] getParameterValues(String name) {
					return parameterMap.get(name);
				}
			};
			runInBundle(() -> {
					jspServlet.service(pageRequest, resp);
					return null;
			});
			return;
		}
		URLConnection connection = entry.openConnection();
		String contentType = getServletContext().getMimeType(pathInfo);
		if (contentType != null) {
			resp.setContentType(contentType);
		}
		InputStream in = connection.getInputStream();
		try {
			StreamServices.copy(in, resp.getOutputStream());
		} finally {
			in.close();
		}
	}

	/**
	 * Sends a page that takes the browser on to the URL (given as the browser should follow it,
	 * e.g. "/login/?destination=/p/1/x/"), so that the address stays the one the user sees behind a
	 * reverse proxy.
	 */
	public static void sendHtmlRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
		String escaped = url.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.print("<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + escaped + "\"></head>"
				+ "<body><a href=\"" + escaped + "\">" + escaped + "</a></body></html>");
		writer.flush();
	}
}
