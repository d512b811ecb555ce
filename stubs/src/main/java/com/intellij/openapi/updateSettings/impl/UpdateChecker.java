// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.project.Project;

/**
 * The IDE's own update check, against the feed its bin/idea.properties names (idea.updates.url):
 * downloading and applying a patch is the IDE's, so the stand-in prints and counts each request.
 */
public class UpdateChecker {

	private static int requests;

	public static synchronized void updateAndShowResult(Project project, UpdateSettings settings) {
		requests++;
		System.out.println("[update] IDE update check against " + System.getProperty("idea.updates.url"));
	}

	public static synchronized int getRequests() {
		return requests;
	}
}
