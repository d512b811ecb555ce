/*
 * Base state and shared behaviour for one item in the signing queue. It holds the retry count, the
 * assigned client, the allocation time, the last error, the failures, the priority, the
 * capabilities and the file locations, which the queue and subclass factories fill in. An item's
 * id joins the queue-assigned work ID with a fixed per-kind suffix. Equality and hashing use that
 * id, the source file and the work ID. The helpers read the server runtime, locate the signing
 * agent jar under the data directory, and copy a signed result into place before deleting the
 * source.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Base class for a work item in the signing queue
 * 
 */
public abstract class AbstractSignWork  implements ISigningWork{

	/**
	 * The suffix is fixed per kind of work, so two items of the same kind are told apart only by
	 * their work ID in getId.
	 */
	protected final String idSuffix;
	
	public AbstractSignWork(String idSuffix, Set<SignerCapabilities> capabilities) {
		this.idSuffix = idSuffix;
		this.capabilities = capabilities;
		// Failures start as an empty, mutable set, and getFailures hands out this same set.
		this.failures= new HashSet<SignFailure>();
	}

	@Override
	public String getId() {
		//returns SignJob Unique ID + osSuffix e.g. 2345285313::macosx
		return workID + "::" + idSuffix;
	}

	@Override
	public File getSourceFile() {
		return sourceFile;
	}

	@Override
	public SigningMode getSigningMode() {
		//currently it is only tgz to signed dmg
		return SigningMode.TGZ_TO_SIGNED_DMG;
	}

	@Override
	public int getRetries() {
		return retries;
	}

	@Override
	public String getLastError() {
		return error;
	}

	@Override
	public void setError(String error) {
		this.error = error;
	}

	@Override
	public String getAssignedClientID() {
		return clientID;
	}

	@Override
	public void setAssignedClientID(String clientID) {
		this.clientID = clientID;
		// Every assignment counts as one retry, so after the first hand-out retries is 1 and it
		// grows with each reassignment until resetRetries is called.
		retries++;
	}
	
	@Override
	public long getAllocatedToClientAt() {
		return allocatedAt;
	}

	@Override
	public void setAllocatedToClientAt(long time) {
		this.allocatedAt = time;
	}
	
	@Override
	public String getDownloadPath() {
		// /signing/retrieve/ is an service endpoint for download by signing agents
		// + id to specifiy which job is to be downloaded 
		return DeliveryURLService.getURLTo(WSType.WSBUILD, "signing/retrieve") + "/"+ getId();
	}
		
	@Override
	public int getPriority() {
		return priority;
	}
	
	@Override
	public Set<SignerCapabilities> getCapabilities(){
		return capabilities;
	}
	
	@Override
	public Set<SignFailure> getFailures(){
		return failures;
	}
	
	@Override
	public void resetRetries(){
		// Only the counter is reset; the assigned client, the allocation time and the error are
		// left as they are.
		retries = 0;
	}
	
	protected ServerRuntime getOrCreateServerRuntime(ModelTransaction transaction) throws Exception {
		// A null id fetches the single server runtime. If none is stored, a default one placed
		// under "system-config" is returned without being saved.
		ServerRuntime serverRuntime = transaction.getImmutable(ServerRuntime.class, null);
		if (serverRuntime == null) {
			serverRuntime = new ServerRuntime();
			serverRuntime.setNonVCPath(new Path("system-config"));
		}
		return serverRuntime;
	}
	
	protected static File getBaseDir()
	{
		return ModelTransaction.getDataDirectory();
	}


	protected void copyAndDelete(File src, File dst) throws FileNotFoundException, IOException {
		
		OutputStream os = new FileOutputStream(dst);
		try {
			InputStream fis = new FileInputStream(src);
			try {
				StreamServices.copy(fis, os);
			} finally {
				fis.close();
			}
		} finally {
			os.close();
		}
		
		// The file deleted is getSourceFile(), not src. It is deleted only when its canonical path
		// differs from dst, so in-place signing, where target and source are the same file, keeps
		// the result.
		if (getSourceFile()!=null && getSourceFile().getCanonicalFile()!=null) {
			if (dst!=null && dst.getCanonicalFile()!=null) {
				if (!getSourceFile().getCanonicalFile().equals(dst.getCanonicalFile())) {
					//source file name and the target file name are different
					//in this case we need to delete the artifact
					getSourceFile().delete();
				}
			}
		}
	}
	
	public PackagePromotionArtifact.ArtifactType getArtifactType() {
		return artifactType;
	}
	
	public void setArtifactType(PackagePromotionArtifact.ArtifactType artifactType) {
		this.artifactType = artifactType;
	}
	
	@Override
	public File getSignJarFile() {
		// The jar path is resolved once and then cached, as
		// <dataDir>/www/home/admin/signing-agent/deliverySigning.jar.
		if (signingJarFile==null) {
			File util = getBaseDir();
			IPath path = new Path(util.getAbsolutePath()).append("www").append("home").append("admin").append("signing-agent").append("deliverySigning.jar"); 
			signingJarFile = path.toFile();
		}
		return signingJarFile;
	}
	
	@Override
	public void setUniqueWorkID(long workID) {
		this.workID= workID;
	}

	@Override
	public long getUniqueWorkID() {
		return workID;
	}


	@Override
	public int hashCode() {
		// This hashes the same three values equals compares, so equal items fall into the same
		// hash bucket in sets of work.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getId() == null) ? 0 : getId().hashCode());
		result = prime * result
				+ ((sourceFile == null) ? 0 : sourceFile.hashCode());
		result = prime * result + (int) (workID ^ (workID >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because exact classes are compared, items of different subclasses are never equal, even
		// with the same id, file and work ID.
		if (getClass() != obj.getClass())
			return false;
		AbstractSignWork other = (AbstractSignWork) obj;
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		if (sourceFile == null) {
			if (other.sourceFile != null)
				return false;
		} else if (!sourceFile.equals(other.sourceFile))
			return false;
		if (workID != other.workID)
			return false;
		return true;
	}


	/**
	 * This caps the rename attempts subclasses make before they fall back to copyAndDelete.
	 */
	protected final int MAX_RENAME_RETRIES= 3;
	
	/**
	 * These fields are protected so that subclass factories, such as
	 * AdminConsoleSignWorkOSX.createWork, can set the source file, artifact type and priority
	 * directly.
	 */
	protected int retries;
	protected String clientID;
	protected String error;
	protected long allocatedAt;
	/**
	 * Subclasses fill this in lazily on the first getTargetFile call.
	 */
	protected File targetFile;
	protected int priority;
	protected Set<SignerCapabilities> capabilities;
	protected Set<SignFailure> failures;
	
	protected PackagePromotionArtifact.ArtifactType artifactType;
	protected File sourceFile;
	protected File signingJarFile;
	protected long workID;
}
