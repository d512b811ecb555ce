package com.privavik.pulse.common.delivery.installer.pack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * Makes sure that the artifacts of a pack are signed by the server's signing key: an artifact
 * not signed by it is signed, and one that still does not carry the key's chain afterwards is
 * recorded as a failure. Binary artifacts (native files and archives) are checked only when the
 * pack signs binaries; bundles and features always are.
 */
public class SigningVerifier {

	public static final String PLUGIN_ID = "com.privavik.pulse.common.delivery.installer.pack";

	private static final String BINARY_CLASSIFIER = "binary";

	private boolean signBinaries;

	private final List<IStatus> failures = new ArrayList<IStatus>();

	public void setSignBinaries(boolean signBinaries) {
		this.signBinaries = signBinaries;
	}

	public boolean isSignBinaries() {
		return signBinaries;
	}

	/**
	 * Returns the file to publish for the artifact: the artifact itself when it is exempt or
	 * already signed by the signer, else a signed copy written to workDir.
	 */
	public File verify(IArtifactKey key, File artifact, JarSignerTools signer, File workDir) {
		if (BINARY_CLASSIFIER.equals(key.getClassifier()) && !signBinaries)
			return artifact;
		try {
			if (signer.isSignedBy(artifact))
				return artifact;
			File signed = new File(workDir, key.getClassifier() + "_" + key.getId() + "_" + key.getVersion() + ".jar");
			signer.signJar(artifact, signed);
			if (signer.isSignedBy(signed))
				return signed;
			failures.add(new Status(IStatus.ERROR, PLUGIN_ID, key + " is not signed by the server's key after signing"));
		} catch (Exception e) {
			failures.add(new Status(IStatus.ERROR, PLUGIN_ID, key + " could not be verified or signed", e));
		}
		return artifact;
	}

	/**
	 * OK when every verified artifact is signed, else an error listing the failed ones.
	 */
	public IStatus getStatus() {
		if (failures.isEmpty())
			return Status.OK_STATUS;
		return new MultiStatus(PLUGIN_ID, IStatus.ERROR, failures.toArray(new IStatus[failures.size()]),
				"Signing verification failed for " + failures.size() + " artifact(s)", null);
	}
}
