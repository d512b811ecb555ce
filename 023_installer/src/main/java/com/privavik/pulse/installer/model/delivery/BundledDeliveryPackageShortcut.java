/*
 * Converts a shortcut's seven text fields to and from attributes of one DOM element. toXML writes
 * each non-null field through setIfPresent, and fromXML reads each back through getIfPresent under
 * the same attribute name, so the two name lists must stay in step.
 */
package com.privavik.pulse.installer.model.delivery;

import org.w3c.dom.Element;

/**
 * The primary shortcut of an installed package: its title, description, group and one icon path
 * per platform (relative to the package folder), all stored as attributes of a single element.
 */
public class BundledDeliveryPackageShortcut {

	private String shortcutTitle;
	private String shortcutDescription;
	private String shortcutGroup;
	private String windowsIco;
	private String macIcns;
	private String linuxXpm;
	private String linuxPng;

	public String getShortcutTitle() {
		return shortcutTitle;
	}

	public void setShortcutTitle(String shortcutTitle) {
		this.shortcutTitle = shortcutTitle;
	}

	public String getShortcutDescription() {
		return shortcutDescription;
	}

	public void setShortcutDescription(String shortcutDescription) {
		this.shortcutDescription = shortcutDescription;
	}

	public String getShortcutGroup() {
		return shortcutGroup;
	}

	public void setShortcutGroup(String shortcutGroup) {
		this.shortcutGroup = shortcutGroup;
	}

	public String getWindowsIco() {
		return windowsIco;
	}

	public void setWindowsIco(String windowsIco) {
		this.windowsIco = windowsIco;
	}

	public String getMacIcns() {
		return macIcns;
	}

	public void setMacIcns(String macIcns) {
		this.macIcns = macIcns;
	}

	public String getLinuxXpm() {
		return linuxXpm;
	}

	public void setLinuxXpm(String linuxXpm) {
		this.linuxXpm = linuxXpm;
	}

	public String getLinuxPng() {
		return linuxPng;
	}

	public void setLinuxPng(String linuxPng) {
		this.linuxPng = linuxPng;
	}

	/**
	 * Null values are not written, and fromXML reads a missing attribute back as null.
	 */
	public void toXML(Element node) {
		setIfPresent(node, "title", shortcutTitle);
		setIfPresent(node, "description", shortcutDescription);
		setIfPresent(node, "group", shortcutGroup);
		setIfPresent(node, "ico", windowsIco);
		setIfPresent(node, "icns", macIcns);
		setIfPresent(node, "xpm", linuxXpm);
		setIfPresent(node, "png", linuxPng);
	}

	/**
	 * For example, a shortcut with only title and linuxPng set writes the title and png attributes
	 * and reads back with the other five fields null.
	 */
	public static BundledDeliveryPackageShortcut fromXML(Element node) {
		BundledDeliveryPackageShortcut result = new BundledDeliveryPackageShortcut();
		result.shortcutTitle = getIfPresent(node, "title");
		result.shortcutDescription = getIfPresent(node, "description");
		result.shortcutGroup = getIfPresent(node, "group");
		result.windowsIco = getIfPresent(node, "ico");
		result.macIcns = getIfPresent(node, "icns");
		result.linuxXpm = getIfPresent(node, "xpm");
		result.linuxPng = getIfPresent(node, "png");
		return result;
	}

	/**
	 * Skipping null leaves the attribute absent, which is how getIfPresent tells a null value
	 * apart.
	 */
	private static void setIfPresent(Element node, String name, String value) {
		if (value != null)
			node.setAttribute(name, value);
	}

	/**
	 * hasAttribute separates an absent attribute, which gives null, from a present empty one,
	 * which reads back as the empty string.
	 */
	private static String getIfPresent(Element node, String name) {
		return node.hasAttribute(name) ? node.getAttribute(name) : null;
	}
}
