package com.privavik.pulse2.client.common.internal;

import java.util.Locale;

import org.eclipse.equinox.internal.p2.metadata.TranslationSupport;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Properties of an installable unit in a locale: a value of the form %key is translated through
 * the unit's localization fragments, as p2's TranslationSupport does.
 */
@SuppressWarnings("restriction")
public class IULicenseAndPropertyHelper {

	private IULicenseAndPropertyHelper() {
	}

	/**
	 * The property's value for the locale, or null when the unit does not have it.
	 */
	public static String getIUProperty(IInstallableUnit iu, String key, Locale locale) {
		return TranslationSupport.getInstance().getIUProperty(iu, key, locale.toString());
	}
}
