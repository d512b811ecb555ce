package com.google.eclipse.mechanic;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Workspace Mechanic: a task file.
 */
public interface IResourceTaskReference {

	String getPath();

	InputStream newInputStream() throws IOException;
}
