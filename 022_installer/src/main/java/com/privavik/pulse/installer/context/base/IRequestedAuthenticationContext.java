/*
 * Tracks locations that requested authentication, each with an AuthInfo. Callers can take the next
 * location, look up its earlier AuthInfo, replace that AuthInfo or remove the location.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IRequestedAuthenticationContext extends ITypedContext {
	
	/**
	 * Immutable holder: all three fields are final and set only in the constructor, with no null
	 * checks.
	 */
	public static class AuthInfo {
		private final String userName;
		private final String password;
		private final boolean shouldSave;
		
		public AuthInfo(String userName, String password, boolean shouldSave) {
			this.userName = userName;
			this.password = password;
			this.shouldSave = shouldSave;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public String getPassword() {
			return password;
		}
		
		public boolean shouldSave() {
			return shouldSave;
		}
	}
	
	public void addRequestedAuthentication(String location, AuthInfo info);
	
	public String getNextRequestedLocation();

	public AuthInfo getPreviousAuthInfo(String location);
	
	public void removeRequestedLocation(String location);
	
	public void setAuthInfo(String location, AuthInfo authInfo);
}
