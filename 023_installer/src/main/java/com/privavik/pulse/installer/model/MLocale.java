package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * A locale by language and optional country. Ordered by language, then country, with null first.
 */
public class MLocale implements Comparable<MLocale>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String language;
	private String country;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * "en" for a language alone, "en_US" with a country.
	 */
	public String getLocaleString() {
		if (country == null || country.length() == 0)
			return language;
		return language + "_" + country;
	}

	public int compareTo(MLocale rhs) {
		if (this == rhs)
			return 0;
		int result = CompareUtil.nullSafeCompare(language, rhs.language);
		if (result != 0)
			return result;
		return CompareUtil.nullSafeCompare(country, rhs.country);
	}
}
