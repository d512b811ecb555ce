package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Base class for a work item in the Windows signing queue
 *
 * 
 */
public abstract class AbstractSignWorkWindows extends AbstractSignWork {
	
	/**
	 * Signs the file in place. Arguments carry only the signer subject and an optional timestamp
	 * URL, with no volume name as on OS X.
	 */
	public AbstractSignWorkWindows(String idSuffix, Set<SignerCapabilities> capabilities) {
		super(idSuffix, capabilities);
	}
	
	@Override
	public File getTargetFile(){
		//for EXE signatures we operate in place, so the target file is the source file
		if (targetFile==null) {
			// Not cached while sourceFile is null, so a source set later is still picked up.
			targetFile = sourceFile;
		}
		
		return targetFile;
	};
	
	@Override
	public SortedMap<String,String> getScriptArguments() {
		SortedMap<String,String> properties= new TreeMap<String,String>();
		properties.put("signing.windows.subject.name", getCodeSignSubject());
		
		//add timestamping if it is specified in the server runtime settings
		if (getTSAURL()!=null && getTSAURL().trim().length()>0) {
			properties.put("signing.windows.timestamp.url", getTSAURL()); //$NON-NLS-1$
		}

		return properties;
	}
	
	/**
	 * Returns the initial value when the runtime cannot be read, logged only at INFO.
	 */
	public String getCodeSignSubject() {
		String subject = "";
		try {
			ModelTransaction transaction = new ModelTransaction();
			ServerRuntime serverRuntime = getOrCreateServerRuntime(transaction);
			subject = serverRuntime.getWindowsSigning().getSignerSubject();
		} catch (Exception e) {
			DeliveryLog.io().log(Level.INFO, "Can not get Windows signer subject");
		}
		return subject;
	}
	
	/**
	 * A blank URL becomes null, and a read failure also gives null, so signing goes ahead without
	 * a timestamp.
	 */
	private String getTSAURL() {
		try {
			ModelTransaction transaction = new ModelTransaction();
			ServerRuntime serverRuntime = getOrCreateServerRuntime(transaction);
			String url = serverRuntime.getWindowsSigning().getTimestampURL();
			if (url!=null && url.trim().length()==0) {
				url=null;
			}
			return url;
		} catch (Exception e) {
			DeliveryLog.io().log(Level.INFO, "Can not get Windows timestamp URL");
		}
		return null;
	}
	
	@Override
	public SigningOS getClientOS(){
		return SigningOS.WINDOWS;
	};
	
	//The class name of the handler used for signing with the client agent
	@Override
	public String getSigningClassName() {
		return "com.privavik.pulse.delivery.signer.windows.EXESigner";
	}
}
