/*
 * Builds an MOptionalSoftware from its DOM element: first the id and default preset name, then the
 * presets and categories in document order. Each preset gathers its preset-software entries into a
 * sorted set, plus an optional customizations block of included category ids. Each category
 * gathers its category-software ids into a sorted set. The sorted sets order and deduplicate
 * entries by the model classes' own comparison, while the outer preset and category lists keep
 * duplicates.
 */
package com.privavik.pulse.installer.model.parser.internal;

import com.privavik.pulse.installer.model.MCategory;
import com.privavik.pulse.installer.model.MCategorySoftware;
import com.privavik.pulse.installer.model.MCustomizations;
import com.privavik.pulse.installer.model.MIncludeCategory;
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.model.MPresetSoftware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class MOptionalSoftwareDeserializer extends BaseDeserializer {

	public static MOptionalSoftware deserialize(Element e) {
		// A missing optional-software element yields null, which MInstallerInstanceDeserializer
		// stores as is.
		if (e == null) {
			return null;
		}
		MOptionalSoftware mPS = new MOptionalSoftware();
		mPS.setId(string(e, "id"));
		// default-preset is kept as a plain string; nothing here checks that a preset with that id
		// exists in the presets list.
		mPS.setDefaultPreset(string(e, "default-preset"));
		List<MPreset> presets = new ArrayList<MPreset>();
		Collection<Element> presetColl = tags(e, "preset");
		for (Element pre : presetColl) {
			presets.add(preset(pre));
		}
		mPS.setPresets(presets);
		List<MCategory> categories = new ArrayList<MCategory>();
		Collection<Element> categoryColl = tags(e, "category");
		for (Element cat : categoryColl) {
			categories.add(category(cat));
		}
		mPS.setCategories(categories);
		return mPS;
	}

	private static MCategory category(Element e) {
		MCategory cat = new MCategory();
		cat.setId(string(e, "id"));
		cat.setTitle(string(e, "title"));
		cat.setDescription(string(e, "description"));
		cat.setIcon(string(e, "icon"));
		SortedSet<MCategorySoftware> categorySoftware = new TreeSet<MCategorySoftware>();
		Collection<Element> catS = tags(e, "category-software");
		for (Element c : catS) {
			categorySoftware.add(categorySoftware(c));
		}
		cat.setSoftware(categorySoftware);
		return cat;
	}

	private static MCategorySoftware categorySoftware(Element e) {
		MCategorySoftware catS = new MCategorySoftware();
		catS.setId(string(e, "id"));
		return catS;
	}

	private static MPreset preset(Element e) {
		MPreset mP = new MPreset();
		mP.setId(string(e, "id"));
		mP.setTitle(string(e, "title"));
		mP.setDescription(string(e, "description"));
		mP.setIcon(string(e, "icon"));
		SortedSet<MPresetSoftware> softwareColl = new TreeSet<MPresetSoftware>();
		Collection<Element> softwareSet = tags(e, "preset-software");
		for (Element pS : softwareSet) {
			softwareColl.add(presetSoftware(pS));
		}
		mP.setSoftware(softwareColl);
		// Customizations are optional, and null is stored when the preset has no customizations
		// child.
		mP.setCustomizations(customizations(tag(e, "customizations")));
		return mP;
	}

	private static MPresetSoftware presetSoftware(Element e) {
		MPresetSoftware preS = new MPresetSoftware();
		preS.setId(string(e, "id"));
		preS.setRequired(bool(e, "required", false));
		return preS;
	}

	private static MCustomizations customizations(Element e) {
		if (e == null) {
			return null;
		}
		MCustomizations mC = new MCustomizations();
		// Included categories point to categories by id only; these ids are not matched against
		// the categories list here.
		SortedSet<MIncludeCategory> incCat = new TreeSet<MIncludeCategory>();
		Collection<Element> incCatTags = tags(e, "include-category");
		for (Element iC : incCatTags) {
			incCat.add(includeCategory(iC));
		}

		mC.setIncludeCategories(incCat);
		return mC;
	}

	private static MIncludeCategory includeCategory(Element e) {
		MIncludeCategory mIC = new MIncludeCategory();
		mIC.setId(string(e, "id"));
		return mIC;
	}
}
