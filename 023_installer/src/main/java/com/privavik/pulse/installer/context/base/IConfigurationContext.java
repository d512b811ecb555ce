package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.ImageSetKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.PathKey;
import com.privavik.pulse.installer.annotation.RectangleKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.model.MImage;

import java.io.InputStream;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * The configuration context serves the configured values of the installer instance for the keys
 * a scope declares. Each getter returns null when nothing is configured for the key.
 */
public interface IConfigurationContext extends ITypedContext {

	String get(TextKey key);

	NamedInputStream get(ImageKey key);

	List<InputStream> get(ImageSetKey key);

	Integer get(IntegerKey key);

	Boolean get(BooleanKey key);

	IPath get(PathKey key);

	/**
	 * @return x, y, width and height
	 */
	int[] get(RectangleKey key);

	MImage getImageDefinition(ImageKey key);

	/**
	 * Sets the text served for a key name instead of the configured one; null or empty removes it.
	 */
	void setOverrideValue(String key, String value);
}
