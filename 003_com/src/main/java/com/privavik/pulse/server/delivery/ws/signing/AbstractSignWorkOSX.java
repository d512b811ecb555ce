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

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Base class for a work item in the OS X signing queue.
 *
 * 
 */
public abstract class AbstractSignWorkOSX extends AbstractSignWork {
	public AbstractSignWorkOSX(String idSuffix, Set<SignerCapabilities> capabilities) {
		super(idSuffix, capabilities);
	}
	
	/**
	 * Cached after the first call. The source name must contain ".tgz": "sdc-macosx.tgz" gives
	 * "sdc-macosx.dmg" in the same folder. A null source returns null and caches nothing.
	 */
	@Override
	public File getTargetFile() {
		if (targetFile==null) {
			File targetSourceFile = getSourceFile();
			if (targetSourceFile==null) {
				return null;
			}
			
			//the signed .dmg is placed next to the .tgz source with the same base name
			IPath path = new Path(targetSourceFile.getParentFile().getAbsolutePath());
			targetFile = path.append(targetSourceFile.getName().substring(0, targetSourceFile.getName().lastIndexOf(".tgz")) + ".dmg").toFile(); //$NON-NLS-1$
		}
		
		return targetFile;
	}
	
	/**
	 * Keys are kept sorted by the TreeMap. getTSAURL is called twice, and each call reads the
	 * server runtime again.
	 */
	@Override
	public SortedMap<String,String> getScriptArguments() {
		SortedMap<String,String> properties= new TreeMap<String,String>();
		properties.put("signing.mac.certificate.id", getCodeSignID());
		
		//add timestamping if it is specified in the server runtime settings
		if (getTSAURL()!=null && getTSAURL().trim().length()>0) {
			properties.put("signing.mac.timestamp.url", getTSAURL()); //$NON-NLS-1$
		}

		//set volume name property
		properties.put("signing.mac.volume.name", getVolumeName()); //$NON-NLS-1$
		
		return properties;
	}
	
	
	/**
	 * A blank URL becomes null. A read failure is logged and also gives null, so signing goes
	 * ahead without a timestamp.
	 */
	private String getTSAURL() {
		try {
			ModelTransaction transaction = new ModelTransaction();
			ServerRuntime serverRuntime = getOrCreateServerRuntime(transaction);
			String url = serverRuntime.getOSXSigning().getTimestampURL();
			if (url!=null && url.trim().length()==0) {
				url=null;
			}
			return url;
		} catch (Exception e) {
			DeliveryLog.io().log(Level.INFO, "Can not get OS X timestamp URL");
		}
		return null;
	}
	
	//Should return the name to write into the dmg
	public abstract String getVolumeName();
	
	/**
	 * Returns the initial value when the runtime cannot be read; otherwise whatever getSignerID
	 * returns, null included.
	 */
	public String getCodeSignID() {
		String id = "";
		try {
			ModelTransaction transaction = new ModelTransaction();
			ServerRuntime serverRuntime = getOrCreateServerRuntime(transaction);
			id = serverRuntime.getOSXSigning().getSignerID();
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Can not get OS X signer ID");
		}
		return id;
	}
	
	//The class name of the handler used for signing with the client agent
	@Override
	public String getSigningClassName() {
		return "com.privavik.pulse.delivery.signer.osx.TGZtoDMGSigner"; //$NON-NLS-1$
	}
	
	@Override
	public SigningOS getClientOS(){
		return SigningOS.OSX;
	};
	
}
