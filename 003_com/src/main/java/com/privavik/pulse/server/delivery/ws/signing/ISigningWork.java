/*
 * Contract for one queued item of signing work. It covers where the unsigned file lives, which
 * capabilities, OS and priority the work needs, and which client it was handed to and when. It
 * also tracks how often the work has failed and what to do with the signed result. performWork
 * takes the signed file back and reports success or failure as an IStatus.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;

import java.io.File;
import java.util.Set;
import java.util.SortedMap;

import org.eclipse.core.runtime.IStatus;

public interface ISigningWork {

	public String getId();	

	public File getSourceFile();
	
	public SigningMode getSigningMode();
	
	public int getRetries();
	
	public String getLastError();
	
	public void setError(String error);
	
	public String getAssignedClientID();
	
	public void setAssignedClientID(String id);

	public IStatus performWork(File input);
	
	public long getAllocatedToClientAt();
	
	public void setAllocatedToClientAt(long millis);
	
	public String getDownloadPath();
	
	public SigningOS getClientOS();
	
	public int getPriority();
	
	public File getTargetFile();
	
	public SortedMap<String, String> getScriptArguments();
	
	public Set<SignerCapabilities> getCapabilities();

	public String getSigningClassName();
	
	public File getSignJarFile();
	
	public Set<SignFailure> getFailures();
	
	public void setUniqueWorkID(long id);
	
	public long getUniqueWorkID();
	
	public boolean isObsolete();
	
	public void resetRetries();
}
