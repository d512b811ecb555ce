package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.core.runtime.IPath;

/**
 * indicates a root-level model object in version control.
 *
 */
public interface IVersionedRoot{



	/**
	 * gets the path in meta vc.
	 */
	@XmlTransient
	IPath getPathInMetaVC();

}
