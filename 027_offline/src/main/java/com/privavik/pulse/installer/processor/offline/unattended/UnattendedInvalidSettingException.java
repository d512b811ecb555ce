/*
 * Reports an invalid unattended setting as an Eclipse CoreException whose status is a MultiStatus.
 * The parent status starts at OK with a message naming the setting, such as "Specified invalid
 * [install.dir] ...", and merging the ERROR child that holds the plain description raises the
 * overall severity to ERROR.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class UnattendedInvalidSettingException extends CoreException {

	private static final long serialVersionUID = 5312459493234805810L;

	public UnattendedInvalidSettingException(String invalidSetting, String description) {
		super(new MultiStatus("com.privavik.pulse.installer.processor.offline", IStatus.OK, //$NON-NLS-1$
				"Specified invalid [" + invalidSetting + "] in unattended configuration file: " + description, null ));  //$NON-NLS-1$//$NON-NLS-2$
		((MultiStatus)getStatus()).merge(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", description));     //$NON-NLS-1$
	}

}
