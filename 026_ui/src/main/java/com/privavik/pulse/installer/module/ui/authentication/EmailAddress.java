package com.privavik.pulse.installer.module.ui.authentication;

import java.util.regex.Pattern;

/**
 * The form of an e-mail address that the sign-in pages take as a login.
 */
public class EmailAddress {

	/**
	 * A local part and a domain with at least one dot, joined by one '@', without white space.
	 */
	private static final Pattern FORM = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

	private EmailAddress() {
	}

	public static boolean isValidEmail(String address) {
		return address != null && FORM.matcher(address).matches();
	}
}
