package com.privavik.pulse.tools.installer;

/**
 * Where a long-running build reports its progress text and its failures. Messages are
 * MessageFormat patterns: message("Built {0}", name).
 */
public interface IBuildLog {

	public void message(String message, Object... args);

	public void error(Exception e, String message, Object... args);
}
