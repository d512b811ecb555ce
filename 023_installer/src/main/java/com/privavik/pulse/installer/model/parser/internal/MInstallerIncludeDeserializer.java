/*
 * Builds an MInstallerInclude from an include element, deserializing every sequence and
 * configuration child into TreeSets through their own deserializers. Both sets are always set, and
 * are empty when no child matches.
 */
package com.privavik.pulse.installer.model.parser.internal;

import com.privavik.pulse.installer.model.MInstallerInclude;

import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class MInstallerIncludeDeserializer extends BaseDeserializer {

	public static MInstallerInclude deserialize(Element el) {
		MInstallerInclude mDoc = new MInstallerInclude();

		TreeSet mTSequence = new TreeSet<>();
		for (Element tar : tags(el, "sequence")) {
			mTSequence.add(MSequenceDeserializer.deserialize(tar));
		}
		mDoc.setSequences(mTSequence);

		// One set gathers all configuration elements, so several of them are all kept.
		SortedSet mConfigurations = new TreeSet<>();
		for (Element configuration : tags(el, "configuration")) {
			if (configuration != null) {
				mConfigurations.add(MConfigurationDeserializer.deserialize(configuration));
			}
		}
		mDoc.setConfiguration(mConfigurations);

		return mDoc;
	}

}
