/*
 * Describes one supported Eclipse target through four OSGi versions: eclipse, swt, platform and
 * osgi. Each one is read from an XML attribute through VersionXmlAdapter. Entries sort by their
 * eclipse version in descending order. ServerRuntime.getEclipseVersionFor matches the platform,
 * swt and osgi versions against a running installation.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

public class EclipseVersion implements Comparable<EclipseVersion>{

	public static final String SWT_VERSION = "swt.version"; //$NON-NLS-1$
	
	public static final String OSGI_VERSION = "osgi.version"; //$NON-NLS-1$
	
	public static final String PLATFORM_VERSION = "platform.version"; //$NON-NLS-1$
	
	private Version swtVersion;
	private Version platformVersion;
	private Version eclipseVersion;
	private Version osgiVersion;
	
	@XmlJavaTypeAdapter( VersionXmlAdapter.class)
	@XmlAttribute( name="eclipse")
	public Version getEclipseVersion() {
		return eclipseVersion;
	}
	public void setEclipseVersion(Version eclipseVersion) {
		this.eclipseVersion = eclipseVersion;
	}
	@XmlJavaTypeAdapter( VersionXmlAdapter.class)
	@XmlAttribute( name="swt")
	public Version getSWTVersion() {
		return swtVersion;
	}
	public void setSWTVersion(Version swtVersion) {
		this.swtVersion = swtVersion;
	}
	
	@XmlJavaTypeAdapter( VersionXmlAdapter.class)
	@XmlAttribute( name="platform")
	public Version getPlatformVersion() {
		return platformVersion;
	}
	public void setPlatformVersion(Version platformVersion) {
		this.platformVersion = platformVersion;
	}
	
	/**
	 * Compares the argument against this rather than the reverse, so the order is descending. For
	 * example, this at 4.2 against an argument at 3.7 gives a negative result, placing 4.2 first.
	 * Both eclipse versions must be non-null. Two entries with equal eclipse versions compare as
	 * 0, so a sorted set keeps only the first one added.
	 */
	@Override
	public int compareTo(EclipseVersion obj) {
		return obj.eclipseVersion.compareTo( eclipseVersion );
	}
	
	/**
	 * Produces text of the form (eclipse X / swt Y / platform Z / osgi W), where any unset version
	 * prints as null.
	 */
	@Override
	public String toString() {
		StringBuilder val = new StringBuilder(  );
		val.append( "(" );
		val.append( "eclipse " ).append( eclipseVersion );
		val.append( " / ");
		val.append( "swt ").append( swtVersion );
		val.append( " / ");
		val.append( "platform ").append( platformVersion );
		val.append( " / ");
		val.append( "osgi ") .append( osgiVersion );
		val.append(  ")" );		
		return val.toString();
	}
	
	/**
	 * The osgi version maps to the attribute named version, not osgi.
	 */
	@XmlJavaTypeAdapter( VersionXmlAdapter.class)
	@XmlAttribute( name="version")
	public Version getOsgiVersion() {
		return osgiVersion;
	}
	public void setOsgiVersion( Version osgiVersion ) {
		this.osgiVersion = osgiVersion;
	}
}
