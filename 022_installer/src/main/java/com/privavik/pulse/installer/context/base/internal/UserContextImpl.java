/*
 * Stores the user ID as a number in the context data and reads it back, and validation always
 * reports OK.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IUserContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UserContextImpl extends TypedContext implements IUserContext {
	private static final String USERID = "userID";
	
	public IStatus validate() {
		return Status.OK_STATUS;
	}
	
	public int getUserID() {
		// Defaults to 0 when the key holds nothing or holds a value that is not an Integer, so
		// callers never get an exception or null.
		int userID = 0;
		Object obj = data.getData(USERID);;
		if (obj instanceof Integer)
			userID = ((Integer) obj).intValue();
		return userID;
	}
	
	public void setUserID(int userID) {
		data.setData(USERID, userID);
	}
}
