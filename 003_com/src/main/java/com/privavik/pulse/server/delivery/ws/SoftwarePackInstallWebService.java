/*
 * Base for services that receive software packs. It replies with text/plain and resolves per-pack
 * working and target directories under the data directory named by a system property. Each path is
 * built from the pack name and version, then checked by requireWithin, which rejects any name or
 * version that would resolve outside the expected parent directory.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.server.delivery.api.IDeliveryWebServiceMarshalCallback;

import java.io.File;
import java.io.IOException;

/**
 * Abstract software pack deployment operation service.
 * 
 */
public abstract class SoftwarePackInstallWebService<E extends DeliveryWebServiceRequest<F>, F extends IDeliveryWebServiceResponse>
		extends DeliveryWebServiceServlet<E, F> implements
		IDeliveryWebServiceMarshalCallback {

	private static final long serialVersionUID = -2824845731685687740L;

	protected File basePath;

	protected SoftwarePackInstallWebService(Class<? extends E> requestClass) {
		super(requestClass);

		// The property is read once at construction and must be set, because File rejects a null
		// path.
		basePath = new File(
				System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
	}

	public String getContentType() {
		return "text/plain";
	}

	protected File getSoftwarePackTempDirectory(String packName, String packVersion) {
		return requireWithin(new File(basePath, "work/incoming/packs"),
				new File(
				basePath,
				"work/incoming/packs/" + packName + "-v"
						+ packVersion + ".temp"));
	}

	protected File getSoftwarePackTargetDirectory(String packName,
			String packVersion) {
		return requireWithin(new File(basePath, "packs"),
				new File(basePath, "packs/" + packName + "/v" + packVersion));
	}

	/**
	 * Compares canonical paths, and the trailing separator stops a sibling such as packs-old from
	 * matching packs. For example, the name ../x resolves outside packs and is rejected.
	 */
	private static File requireWithin(File parent, File file) {
		try {
			String parentPath = parent.getCanonicalPath();
			if (!parentPath.endsWith(File.separator)) {
				parentPath = parentPath + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(parentPath)) {
				throw new IllegalArgumentException(
						"Invalid software pack name or version: " + file);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(
					"Invalid software pack name or version: " + file, e);
		}
		return file;
	}
}
