package com.privavik.pulse.common.delivery.installer.pack;

import com.privavik.pulse.common.delivery.installer.pack.jre.PackageJRE;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How a pack is built, read from the pack.build.xml beside its pack.xml:
 *
 * <pre>
 * &lt;pack-build contributions="installer" verify-signing="true" sign-binaries="false"&gt;
 *   &lt;sites&gt;&lt;site&gt;site&lt;/site&gt;&lt;/sites&gt;
 *   &lt;targets&gt;&lt;target&gt;linux&lt;/target&gt;&lt;target&gt;windows&lt;/target&gt;&lt;target&gt;mac&lt;/target&gt;&lt;/targets&gt;
 * &lt;/pack-build&gt;
 * </pre>
 *
 * The sites are the p2 repositories whose contents go into the pack's update site, as paths in
 * the pack contents or as URIs; the targets are the installer targets built; contributions is
 * the folder of the pack installer's definition. A JRE pack adds a &lt;jre&gt; element (PackageJRE)
 * whose archives are packaged into a site of their own. Flags are compared with the string "true".
 */
@XmlRootElement(name = "pack-build")
public class PackBuildDefinition {

	private String internalVersion;
	private String publicVersion;
	private String versionQualifier;
	private String verifySigning;
	private String signBinaries;
	private String buildDeltaAgainstPackUsingLinuxInstaller;
	private String contributions;
	private List<String> sites;
	private List<String> targets;
	private PackageJRE jre;

	@XmlAttribute(name = "internal-version")
	public String getInternalVersion() {
		return internalVersion;
	}

	public void setInternalVersion(String internalVersion) {
		this.internalVersion = internalVersion;
	}

	@XmlAttribute(name = "public-version")
	public String getPublicVersion() {
		return publicVersion;
	}

	public void setPublicVersion(String publicVersion) {
		this.publicVersion = publicVersion;
	}

	@XmlAttribute(name = "version-qualifier")
	public String getVersionQualifier() {
		return versionQualifier;
	}

	public void setVersionQualifier(String versionQualifier) {
		this.versionQualifier = versionQualifier;
	}

	@XmlAttribute(name = "verify-signing")
	public String getVerifySigning() {
		return verifySigning;
	}

	public void setVerifySigning(String verifySigning) {
		this.verifySigning = verifySigning;
	}

	@XmlAttribute(name = "sign-binaries")
	public String getSignBinaries() {
		return signBinaries;
	}

	public void setSignBinaries(String signBinaries) {
		this.signBinaries = signBinaries;
	}

	/**
	 * Path of the Linux installer (.run) of an earlier build of the pack; its artifacts are left
	 * out of this build, which then requires that pack.
	 */
	@XmlAttribute(name = "build-delta-against-pack-using-linux-installer")
	public String getBuildDeltaAgainstPackUsingLinuxInstaller() {
		return buildDeltaAgainstPackUsingLinuxInstaller;
	}

	public void setBuildDeltaAgainstPackUsingLinuxInstaller(String buildDeltaAgainstPackUsingLinuxInstaller) {
		this.buildDeltaAgainstPackUsingLinuxInstaller = buildDeltaAgainstPackUsingLinuxInstaller;
	}

	@XmlAttribute(name = "contributions")
	public String getContributions() {
		return contributions;
	}

	public void setContributions(String contributions) {
		this.contributions = contributions;
	}

	@XmlElementWrapper(name = "sites")
	@XmlElement(name = "site")
	public List<String> getSites() {
		return sites;
	}

	public void setSites(List<String> sites) {
		this.sites = sites;
	}

	@XmlElementWrapper(name = "targets")
	@XmlElement(name = "target")
	public List<String> getTargets() {
		return targets;
	}

	public void setTargets(List<String> targets) {
		this.targets = targets;
	}

	/**
	 * The Java runtimes a JRE pack packages (JavaPackager), or null.
	 */
	@XmlElement(name = "jre")
	public PackageJRE getJre() {
		return jre;
	}

	public void setJre(PackageJRE jre) {
		this.jre = jre;
	}

	public boolean hasTarget(String target) {
		return targets != null && targets.contains(target);
	}
}
