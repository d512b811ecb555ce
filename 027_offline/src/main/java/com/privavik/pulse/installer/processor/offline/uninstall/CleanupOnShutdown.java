/*
 * Runs a command through PlatformServices in the given directory, ignores any exception it throws,
 * and then halts the JVM with status 0.
 */
package com.privavik.pulse.installer.processor.offline.uninstall;

import com.privavik.pulse.client.common.shortcut.PlatformServices;

import java.io.File;
import java.util.List;

@SuppressWarnings({ "unused" })
public class CleanupOnShutdown extends Thread {

	private File currentDir;
	public List<String> args;
	
	public CleanupOnShutdown(List<String> args, File currentDir) {
		this.currentDir = currentDir;
		this.args = args;
	}

	@Override
	public void run() {
		try {
			PlatformServices.getInstance().exec(currentDir, args);
		} catch ( Exception e ) {
		}
		// Unlike exit, halt runs no shutdown hooks, so it cannot block if this thread is itself
		// registered as one.
		Runtime.getRuntime().halt(0);
	}	
}
