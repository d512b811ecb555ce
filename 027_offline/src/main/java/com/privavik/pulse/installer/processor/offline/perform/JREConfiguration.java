/*
 * A mutable holder for one JRE File, null until setJre is called, shared between installer phases.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import java.io.File;

public class JREConfiguration
{
	private File jre;

	public JREConfiguration()
	{
	}

	public File getJre()
	{
		return jre;
	}

	public void setJre(File jre)
	{
		this.jre = jre;
	}
}
