package com.privavik.pulse2.tools.site.internal;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * The pack200 packer the site tools pack and repack bundles with (commons-compress' Pack200, where
 * the JDK's was).
 */
public class PulsePacker {

	private PulsePacker() {
	}

	/**
	 * A packer with the given pack200 properties (of a bundle's eclipse.inf, pack200.args and the
	 * like; null: the defaults). UnsupportedOperationException when no pack200 implementation is
	 * there.
	 */
	public static Pack200.Packer getPackProcessor(Properties properties) {
		Pack200.Packer packer;
		try {
			packer = Pack200.newPacker();
		} catch (LinkageError e) {
			throw new UnsupportedOperationException("No pack200 implementation", e);
		}
		if (properties != null) {
			for (Map.Entry<Object, Object> entry : properties.entrySet())
				packer.properties().put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
		return packer;
	}
}
