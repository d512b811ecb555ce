/*
 * Admin request addressed to library/version/delete that names a library by id and, through an
 * attribute, one version of it; the deleteAll attribute widens the delete to the whole library.
 * The version is an OSGi Version, turned to and from the attribute text by VersionXmlAdapter.
 */
package com.privavik.pulse.common.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Deletes one version of a third-party library or, with deleteAll, the whole library.
 */
@XmlRootElement(name = "delete-library-version-request")
public class DeleteLibraryVersionRequest extends AuthenticatedWebServiceRequest<DeleteLibraryVersionResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "library/version/delete");

	private String id;
	private Version version;
	/**
	 * Defaults to false, so a request that omits the attribute deletes only the named version.
	 */
	private boolean deleteAll;

	@Override
	public Class<DeleteLibraryVersionResponse> getResponseClass() {
		return DeleteLibraryVersionResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The adapter converts between the attribute string and the Version; a null version produces
	 * no attribute at all.
	 */
	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute(name = "delete-all")
	public boolean isDeleteAll() {
		return deleteAll;
	}

	public void setDeleteAll(boolean deleteAll) {
		this.deleteAll = deleteAll;
	}
}
