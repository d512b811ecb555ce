/*
 * Signing job that stores a pack's signed Windows EXE installer in the pack's result directory and
 * flags it as signed in build-result.xml. Its work id ends in "windows" and it asks only for the
 * EXE capability. Unlike the macOS job, it keeps the installer's file name, overwriting the
 * unsigned file, and leaves the name in the XML unchanged. Like that job, it updates the XML under
 * a lock on APIBuildPackService.class and treats itself as obsolete once the XML is missing or
 * unreadable, from another build, or already shows the installer as signed.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.pack.PackBuildResult;
import com.privavik.pulse.server.delivery.ws.signing.AbstractSignWorkWindows;
import com.privavik.pulse.server.delivery.ws.signing.ISigningWork;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PackSignWorkWindows extends AbstractSignWorkWindows implements
		ISigningWork {

	private PackBuildResult result;
	private File resultDirectory;
	
	private static Set<SignerCapabilities> packCapabilities = new HashSet<SignerCapabilities>();
	static {
		packCapabilities.add(SignerCapabilities.EXE);
	}
	
	public PackSignWorkWindows(PackBuildResult result, File resultDirectory) {
		super(result.getId()+"::"+result.getVersion()+"::"+result.getWhen()+"::windows", packCapabilities);
		this.result = result;
		this.resultDirectory = resultDirectory;
		// sourceFile stays unset when the build produced no Windows installer.
		if(result.getInstallers().getWindowsFile() != null) {
			this.sourceFile = new File(resultDirectory,result.getInstallers().getWindowsFile());
		}
	}	

	@Override
	public IStatus performWork(File file) {
		synchronized(APIBuildPackService.class) {
			File buildResult = new File(resultDirectory, "build-result.xml");
			PackBuildResult current;
			try {
				current = getCurrentFile(buildResult);
			} catch (DeliverySerializationException e) {
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to deserialize current result", e);
			}
			// The signed file takes the same name as the unsigned installer, so the existing file
			// is removed first to free that name.
			String name = current.getInstallers().getWindowsFile();
			File dest = new File(resultDirectory, name);
			if(dest.exists()) {
				dest.delete();
			}
			try {
				int it = 0;
				// Rename is attempted up to four times in all, with a 150 ms pause before each
				// retry, and only then is copyAndDelete used.
				boolean result = file.renameTo(dest);
				if(!result) {
					while(!result && it<3) {
						try {
							Thread.sleep(150);
						}catch(Exception e) {}
						result = file.renameTo(dest);
						it++;
					}
				}
				if(!result) {
					copyAndDelete(file, dest);
				}
			}catch(IOException e) {
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to copy result to "+dest, e);
			}
			// Only the signed flag changes; the file name recorded in the XML stays as it was.
			current.getInstallers().setWindowsSigned(true);
	
			try {
				DeliveryMarshaller.getInstance().marshalToFile(current, buildResult);
			} catch (DeliverySerializationException e) {
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to serialize updated XML to "+buildResult, e);
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	public boolean isObsolete() {
		File buildResult = new File(resultDirectory, "build-result.xml");
		if(!buildResult.isFile()) {
			return true;
		}
		try {
			// Same check as getCurrentFile, and any failure, including a parse error, counts as
			// obsolete.
			PackBuildResult current = DeliveryMarshaller.getInstance().unmarshalFromFile(PackBuildResult.class, buildResult, false);
			if(current.getWhen() != result.getWhen()) {
				return true;
			}
			if(current.getInstallers().isWindowsSigned()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public PackBuildResult getCurrentFile(File buildResult) throws DeliverySerializationException {
		return DeliveryMarshaller.getInstance().unmarshalFromFile(PackBuildResult.class, buildResult, false);
	}
	
}
