package com.privavik.pulse2.common;

import com.privavik.pulse2.common.annotations.PropertyMeta;

/**
 * The names of the properties a branded installer reads: the installer's and the client's
 * families of properties.
 */
public interface IPulseInstallerPropertyConstants {

	@PropertyMeta(installer = true, prefix = true)
	String INSTALLER_PROPERTIES = "com.privavik.pulse.installer.";

	@PropertyMeta(installer = true, prefix = true)
	String CLIENT_PROPERTIES = "com.privavik.pulse.client.";
}
