/*
 * Builds an MConfiguration from a configuration element in two parts. The first is applicability,
 * taken from applicability children. The second is one sorted collection of typed values gathered
 * from direct boolean, image, imageset, integer, rectangle and text children. Each getter reads
 * its own tag and builds one model object per element from its key, its value and an optional
 * scopes attribute. The results go into a TreeSet, so ordering and removal of duplicates follow
 * the model classes' compareTo. All the typed sets are merged into one raw TreeSet, which requires
 * the different value types to compare against one another.
 */
package com.privavik.pulse.installer.model.parser.internal;

import com.privavik.pulse.installer.model.MApplicability;
import com.privavik.pulse.installer.model.MBoolean;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MImages;
import com.privavik.pulse.installer.model.MImagesEntry;
import com.privavik.pulse.installer.model.MInteger;
import com.privavik.pulse.installer.model.MLocale;
import com.privavik.pulse.installer.model.MPath;
import com.privavik.pulse.installer.model.MRectangle;
import com.privavik.pulse.installer.model.MText;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class MConfigurationDeserializer extends BaseDeserializer {

	public static MConfiguration deserialize(Element element) {
		MConfiguration values = new MConfiguration();

		List<Element> list_applicability = tags(element, "applicability");
		// setApplicability is called once for each applicability element, in document order, and
		// setLocale once for each locale inside it.
		for (Element e_applicability : list_applicability) {
			MApplicability applicability = new MApplicability();
			// global is an MFlag when a global child exists and null otherwise.
			applicability.setGlobal(flag(e_applicability, "global"));

			List<Element> list_locale = tags(e_applicability, "locale");
			for (Element e_locale : list_locale) {
				MLocale locale = getLocale(e_locale);
				applicability.setLocale(locale);
			}

			values.setApplicability(applicability);
		}

		// The set is raw because it mixes value types; adding elements of types that cannot
		// compare with each other would throw ClassCastException.
		SortedSet set = new TreeSet();
		set.addAll(getBooleans(element));
		set.addAll(getImage(element));
		set.addAll(getImageSets(element));
		set.addAll(getIntegers(element));
		set.addAll(getPaths(element));
		set.addAll(getRectangles(element));
		set.addAll(getTexts(element));

		// An empty result is stored as null rather than as an empty set, so readers of the values
		// must handle null.
		if (set.isEmpty()) {
			values.setValues(null);
		} else {
			values.setValues(set);
		}
		return values;
	}

	private static SortedSet<MText> getTexts(Element element) {
		SortedSet<MText> output = new TreeSet<MText>();
		List<Element> list_text = tags(element, "text");

		for (Element e_text : list_text) {
			output.add(getText(e_text));
		}

		return output;
	}

	private static MText getText(Element textElement) {
		if (textElement == null)
			return null;
		MText text = new MText();
		text.setKey(string(textElement, "key"));
		// The value is the element's whole text content, including the text of any nested
		// elements.
		text.setValue(contents(textElement));
		text.setScopes(getScopes(textElement));

		return text;
	}

	private static SortedSet<MPath> getPaths(Element element) {
		return new TreeSet<MPath>();
	}

	private static SortedSet<MInteger> getIntegers(Element element) {
		SortedSet<MInteger> output = new TreeSet<MInteger>();
		List<Element> list_int = tags(element, "integer");

		for (Element e_int : list_int) {
			output.add(getInteger(e_int));
		}

		return output;
	}

	private static MInteger getInteger(Element intElement) {
		if (intElement == null)
			return null;

		MInteger thisInt = new MInteger();
		thisInt.setKey(string(intElement, "key"));
		// A missing value attribute passes null to Integer.valueOf, which throws
		// NumberFormatException, as does a non-numeric value.
		thisInt.setValue(Integer.valueOf(string(intElement, "value")));
		thisInt.setScopes(getScopes(intElement));

		return thisInt;
	}

	/**
	 * Each imageset element becomes one MImages that holds its key, its image entries and its
	 * scopes.
	 */
	private static SortedSet<MImages> getImageSets(Element element) {
		SortedSet<MImages> output = new TreeSet<MImages>();
		List<Element> list_imgset = tags(element, "imageset");

		for (Element e_imgset : list_imgset) {
			output.add(getImages(e_imgset));
		}

		return output;
	}

	private static MImages getImages(Element imgsetElement) {
		if (imgsetElement == null)
			return null;
		MImages images = new MImages();
		images.setKey(string(imgsetElement, "key"));

		ArrayList<MImagesEntry> imgEntries = getImageEntries(imgsetElement);
		images.setImages(imgEntries);
		images.setScopes(getScopes(imgsetElement));

		return images;
	}

	private static ArrayList<MImagesEntry> getImageEntries(Element imgsetElement) {
		// Returns null rather than an empty list when the imageset has no image children; the list
		// is created only on the first image.
		ArrayList<MImagesEntry> list = null;
		List<Element> imgElements = tags(imgsetElement, "image");

		for (Element imgelement : imgElements) {
			if (list == null)
				list = new ArrayList<MImagesEntry>();
			list.add(getImageEntry(imgelement));
		}

		return list;
	}

	private static MImagesEntry getImageEntry(Element imgElement) {
		if (imgElement == null)
			return null;

		MImagesEntry thisImage = new MImagesEntry();
		thisImage.setSrc(string(imgElement, "src"));
		// An entry carries only the src attribute; a key or scopes on the nested image is not
		// read.
		return thisImage;
	}

	private static SortedSet<MImage> getImage(Element element) {
		SortedSet<MImage> output = new TreeSet<MImage>();
		// Only direct image children of the configuration element are read here; images nested in
		// an imageset are not direct children, so they reach only their imageset.
		List<Element> list_image = tags(element, "image");

		for (Element e_img : list_image) {
			output.add(getMImage(e_img));
		}

		return output;
	}

	private static MImage getMImage(Element imgElement) {
		if (imgElement == null)
			return null;

		MImage thisImage = new MImage();
		thisImage.setKey(string(imgElement, "key"));
		thisImage.setSrc(string(imgElement, "src"));
		thisImage.setScopes(getScopes(imgElement));

		return thisImage;
	}

	private static MLocale getLocale(Element localeElement) {
		if (localeElement == null)
			return null;
		MLocale locale = new MLocale();
		// language and country are each null when their attribute is absent.
		locale.setLanguage(string(localeElement, "language"));
		locale.setCountry(string(localeElement, "country"));
		return locale;
	}

	private static SortedSet<MBoolean> getBooleans(Element element) {
		SortedSet<MBoolean> output = new TreeSet<MBoolean>();
		List<Element> list_bool = tags(element, "boolean");

		for (Element e_bool : list_bool) {
			output.add(getBoolean(e_bool));
		}

		return output;
	}

	private static MBoolean getBoolean(Element boolElement) {
		if (boolElement == null)
			return null;

		MBoolean mb = new MBoolean();
		mb.setKey(string(boolElement, "key"));
		// Boolean.valueOf yields true only for a case-insensitive "true"; a missing value
		// attribute passes null and yields false.
		mb.setValue(Boolean.valueOf(string(boolElement, "value")));
		mb.setScopes(getScopes(boolElement));

		return mb;

	}

	// If there is no scopes attribute, null is returned
	private static String getScopes(Element node) {
		if (node != null && string(node, "scopes") != null)
			return string(node, "scopes");
		else
			return null;
	}

	private static SortedSet<MRectangle> getRectangles(Element element) {
		SortedSet<MRectangle> output = new TreeSet<MRectangle>();
		List<Element> list_recs = tags(element, "rectangle");

		for (Element e_rec : list_recs) {
			output.add(getRectangle(e_rec));
		}

		return output;
	}

	private static MRectangle getRectangle(Element recElement) {

		if (recElement == null)
			return null;

		MRectangle rec = new MRectangle();
		rec.setKey(string(recElement, "key"));
		// The points are kept as the raw text of the value attribute and are not parsed here.
		rec.setPoints(string(recElement, "value"));
		rec.setScopes(getScopes(recElement));

		return rec;

	}
}
