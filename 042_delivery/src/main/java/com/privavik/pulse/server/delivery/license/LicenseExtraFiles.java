package com.privavik.pulse.server.delivery.license;

import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.Map;

/**
 * License decorator giving the files a secure license holds beside its license.xml (privatekey,
 * publickey, myeclipse.secure.activation, ...). LicensesServices.LicenseListener attaches it with
 * the files it read; a license read any other way has none.
 */
public class LicenseExtraFiles implements IModelDecorator {

	private Map<String, byte[]> extraFiles;

	@SuppressWarnings("unchecked")
	@Override
	public void initialize(ModelObject modelObject, Object parameter) {
		extraFiles = (Map<String, byte[]>) parameter;
	}

	@Override
	public void modelReloaded() {
	}

	/**
	 * Returns null when the license holds no file of that name.
	 */
	public byte[] getExtraFile(String name) {
		if (extraFiles == null)
			return null;
		return extraFiles.get(name);
	}
}
