/*
 * Matches only a file named exactly "node-" plus the id; for example, id 42 accepts "node-42".
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model.marshallers;

import java.io.File;
import java.io.FileFilter;

public class NodeDirectoryFilter implements FileFilter {

	private final String id;
	
	public NodeDirectoryFilter(String id) {
		this.id = id;
	}

	@Override
	public boolean accept(File pathname) {
		return pathname.getName().equals("node-"+id); 
	}

}
