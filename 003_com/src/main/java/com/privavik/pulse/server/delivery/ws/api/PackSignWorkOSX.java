/*
 * Signing job that stores a pack's macOS installer, signed and converted to a DMG, next to the
 * build-result.xml in the pack's result directory. The constructor builds a work id from pack id,
 * version, build time and "macosx", asks only for the TGZTODMG capability, and points sourceFile
 * at the current mac installer. performWork reloads the XML, moves the signed file in with a .dmg
 * extension, marks the mac installer signed, deletes the old installer and writes the XML back.
 * isObsolete treats the job as stale once the XML is missing or unreadable, belongs to another
 * build, or already shows the mac installer as signed.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.pack.PackBuildResult;
import com.privavik.pulse.server.delivery.ws.signing.AbstractSignWorkOSX;
import com.privavik.pulse.server.delivery.ws.signing.ISigningWork;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PackSignWorkOSX extends AbstractSignWorkOSX implements ISigningWork {

	private PackBuildResult result;
	private File resultDirectory;
	
	private static Set<SignerCapabilities> packCapabilities = new HashSet<SignerCapabilities>();
	static {
		packCapabilities.add(SignerCapabilities.TGZTODMG);
	}
	
	public PackSignWorkOSX(PackBuildResult result, File resultDirectory) {
		super(result.getId()+"::"+result.getVersion()+"::"+result.getWhen()+"::macosx", packCapabilities);
		this.result = result;
		this.resultDirectory = resultDirectory;
		// sourceFile stays unset when the build produced no mac installer.
		if(result.getInstallers().getMacFile() != null) {
			this.sourceFile = new File(resultDirectory,result.getInstallers().getMacFile());
		}
	}
	
	
	@Override
	public String getVolumeName() {
		return result.getBranding().getTitle()+" Pack Installer";
	}

	@Override
	public IStatus performWork(File file) {
		// The Windows job locks on the same class object, so the two jobs never read and rewrite
		// build-result.xml at the same time.
		synchronized(APIBuildPackService.class) {
			File buildResult = new File(resultDirectory, "build-result.xml");
			PackBuildResult current;
			try {
				current = getCurrentFile(buildResult);
			} catch (DeliverySerializationException e) {
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to deserialize current result", e);
			}
			File original = new File(resultDirectory, current.getInstallers().getMacFile());
			String name = current.getInstallers().getMacFile();
			// Swaps the extension for "dmg": "pack-1.0.tgz" becomes "pack-1.0.dmg", and a name
			// with no dot gives lastIndexOf -1, so the prefix is empty and the name is just "dmg".
			name = name.substring(0, name.lastIndexOf('.')+1);
			name += "dmg";
			File dest = new File(resultDirectory, name);
			if(dest.exists()) {
				dest.delete();
			}
			try {
				// Rename is tried first, and copyAndDelete is the fallback when the move fails.
				boolean result = file.renameTo(dest);
				if(!result) {
					copyAndDelete(file, dest);
				}
			} catch (IOException e) {
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to copy result to "+dest, e);
			}
			current.getInstallers().setMacFile(dest.getName());
			current.getInstallers().setMacSigned(true);
			
			// The old installer is removed after the new name is recorded in memory but before the
			// XML is written.
			deleteCurrent(original);
				
			try {
				DeliveryMarshaller.getInstance().marshalToFile(current, buildResult);
			} catch (DeliverySerializationException e) {
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to serialize updated XML to "+buildResult, e);
			}
		}
		return Status.OK_STATUS;
	}


	/**
	 * Tries the delete up to three times with a 150 ms pause after each failure, then returns even
	 * if the file remains. An exception is logged and the loop starts again with the attempt
	 * counter kept.
	 */
	private void deleteCurrent(File file) {
		int it = 0;
		while(true) {
			try {
				while(it<3 && !file.delete()) {
					it++;
					Thread.sleep(150);
				}
				return;
			}catch(Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Can not delete pack tgz file", e);
			}
		}
	}

	@Override
	public boolean isObsolete() {
		File buildResult = new File(resultDirectory, "build-result.xml");
		if(!buildResult.isFile()) {
			return true;
		}
		try {
			PackBuildResult current = getCurrentFile(buildResult);
			// A different build time means a newer build replaced the one this job was created
			// for.
			if(current.getWhen() != result.getWhen()) {
				return true;
			}
			if(current.getInstallers().isMacSigned()) {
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
