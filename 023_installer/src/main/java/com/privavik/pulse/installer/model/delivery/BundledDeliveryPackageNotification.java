/*
 * Holds one notification that ships with a bundled delivery package, and converts it to and from a
 * DOM element. toXML writes the scalar fields as attributes. It writes the message, tags, image,
 * custom jar and display interval as child elements, and the last three fill their own elements
 * through their own toXML. fromXML reads the same names back: missing numbers read as 0, a missing
 * scope reads as WORKSPACE, and each known child tag is passed to the matching reader. In a sorted
 * set, compareTo, equals and hashCode keep one notification per id.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A notification shipped with a bundled delivery package. Identity rests on id alone, as for the
 * server's notifications it is made from.
 */
public class BundledDeliveryPackageNotification implements Comparable<BundledDeliveryPackageNotification> {

	/**
	 * fromXML requires this attribute: a missing or non-numeric id makes Long.parseLong throw
	 * NumberFormatException.
	 */
	private long id;
	private String title;
	private String message;
	private String link;
	/**
	 * Always written as decimal text; an element without show-after or valid-until reads back as
	 * 0.
	 */
	private long showAfter;
	private long validUntil;
	private BundledDeliveryPackageNotificationSeverity severity;
	private BundledDeliveryPackageNotificationScope scope;
	private SortedSet<String> tags;
	private boolean delayedDisplay;
	private BundledSizedImage image;
	private BundledDeliveryPackageNotificationCustomJar customJar;
	private BundledDeliveryPackageNotificationDisplayInterval displayInterval;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public long getShowAfter() {
		return showAfter;
	}

	public void setShowAfter(long showAfter) {
		this.showAfter = showAfter;
	}

	public long getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}

	public void setSeverity(BundledDeliveryPackageNotificationSeverity severity) {
		this.severity = severity;
	}

	public void setScope(BundledDeliveryPackageNotificationScope scope) {
		this.scope = scope;
	}

	public void setTags(SortedSet<String> tags) {
		this.tags = tags;
	}

	public boolean isDelayedDisplay() {
		return delayedDisplay;
	}

	public void setDelayedDisplay(boolean delayedDisplay) {
		this.delayedDisplay = delayedDisplay;
	}

	public BundledSizedImage getImage() {
		return image;
	}

	public void setImage(BundledSizedImage image) {
		this.image = image;
	}

	public void setCustomJar(BundledDeliveryPackageNotificationCustomJar customJar) {
		this.customJar = customJar;
	}

	public BundledDeliveryPackageNotificationDisplayInterval getDisplayInterval() {
		return displayInterval;
	}

	public void setDisplayInterval(BundledDeliveryPackageNotificationDisplayInterval displayInterval) {
		this.displayInterval = displayInterval;
	}

	/**
	 * Null fields are not written. The message is the text of a child element, so it may span
	 * lines.
	 */
	public void toXML(Element node) {
		node.setAttribute("id", String.valueOf(id));
		if (title != null)
			node.setAttribute("title", title);
		if (link != null)
			node.setAttribute("link", link);
		// Both longs are always written, for example validUntil 2000 becomes valid-until="2000".
		node.setAttribute("show-after", String.valueOf(showAfter));
		node.setAttribute("valid-until", String.valueOf(validUntil));
		if (severity != null)
			node.setAttribute("severity", severity.name());
		if (scope != null)
			node.setAttribute("scope", scope.name());
		// Written as "true" or "false"; fromXML treats anything but exactly "true" as false.
		node.setAttribute("delayed-display", String.valueOf(delayedDisplay));

		// setTextContent stores the message as the text of the new child, and fromXML reads it
		// back with getTextContent.
		if (message != null) {
			Element child = node.getOwnerDocument().createElement("message");
			child.setTextContent(message);
			node.appendChild(child);
		}
		// An empty set still writes an empty tags element, and it reads back as an empty set
		// rather than null. Tags are written in the set's own sort order.
		if (tags != null) {
			Element group = node.getOwnerDocument().createElement("tags");
			node.appendChild(group);
			for (String tag : tags) {
				Element child = node.getOwnerDocument().createElement("tag");
				child.setTextContent(tag);
				group.appendChild(child);
			}
		}
		// Each nested object fills its child after the child is appended, through its own toXML;
		// fromXML hands the same child to the matching fromXML.
		if (image != null) {
			Element child = node.getOwnerDocument().createElement("image");
			node.appendChild(child);
			image.toXML(child);
		}
		if (customJar != null) {
			Element child = node.getOwnerDocument().createElement("custom-jar");
			node.appendChild(child);
			customJar.toXML(child);
		}
		if (displayInterval != null) {
			Element child = node.getOwnerDocument().createElement("display-interval");
			node.appendChild(child);
			displayInterval.toXML(child);
		}
	}

	/**
	 * A malformed number throws NumberFormatException; an unknown severity or scope reads as
	 * null; a missing scope reads as WORKSPACE.
	 */
	public static BundledDeliveryPackageNotification fromXML(Element node) {
		BundledDeliveryPackageNotification result = new BundledDeliveryPackageNotification();
		result.id = Long.parseLong(node.getAttribute("id"));
		result.title = node.hasAttribute("title") ? node.getAttribute("title") : null;
		result.link = node.hasAttribute("link") ? node.getAttribute("link") : null;
		result.showAfter = node.hasAttribute("show-after") ? Long.parseLong(node.getAttribute("show-after")) : 0;
		result.validUntil = node.hasAttribute("valid-until") ? Long.parseLong(node.getAttribute("valid-until")) : 0;
		// Scans every constant and keeps the one whose name equals the attribute; an absent
		// attribute or an unknown name matches none, so severity stays null.
		for (BundledDeliveryPackageNotificationSeverity severity : BundledDeliveryPackageNotificationSeverity.values()) {
			if (severity.name().equals(node.getAttribute("severity")))
				result.severity = severity;
		}
		// There are three cases: no scope attribute gives WORKSPACE, a known name gives that
		// constant, and an unknown name gives null through the reset below. Because toXML skips a
		// null scope, a null scope that is written and read back becomes WORKSPACE.
		result.scope = BundledDeliveryPackageNotificationScope.WORKSPACE;
		if (node.hasAttribute("scope")) {
			result.scope = null;
			for (BundledDeliveryPackageNotificationScope scope : BundledDeliveryPackageNotificationScope.values()) {
				if (scope.name().equals(node.getAttribute("scope")))
					result.scope = scope;
			}
		}
		result.delayedDisplay = "true".equals(node.getAttribute("delayed-display"));

		// Only direct element children are examined. Text and whitespace nodes are skipped,
		// unknown tags are ignored, and a repeated tag replaces the value read earlier.
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (!(child instanceof Element))
				continue;
			Element element = (Element) child;
			if (element.getTagName().equals("message")) {
				result.message = element.getTextContent();
			} else if (element.getTagName().equals("tags")) {
				result.tags = new TreeSet<String>();
				// getElementsByTagName searches all descendants, so nested tag elements are
				// collected too. The TreeSet sorts the tags and keeps one copy of a duplicate.
				NodeList tagNodes = element.getElementsByTagName("tag");
				for (int j = 0; j < tagNodes.getLength(); j++) {
					result.tags.add(tagNodes.item(j).getTextContent());
				}
			} else if (element.getTagName().equals("image")) {
				result.image = BundledSizedImage.fromXML(element);
			} else if (element.getTagName().equals("custom-jar")) {
				result.customJar = BundledDeliveryPackageNotificationCustomJar.fromXML(element);
			} else if (element.getTagName().equals("display-interval")) {
				result.displayInterval = BundledDeliveryPackageNotificationDisplayInterval.fromXML(element);
			}
		}
		return result;
	}

	@Override
	public int compareTo(BundledDeliveryPackageNotification other) {
		// Long.compareTo avoids the overflow that subtracting ids could give, for example
		// Long.MIN_VALUE against 1.
		if (other == null)
			throw new NullPointerException();
		return Long.valueOf(id).compareTo(Long.valueOf(other.id));
	}

	@Override
	public boolean equals(Object other) {
		// Uses instanceof, so a subclass instance with the same id is also equal.
		return other instanceof BundledDeliveryPackageNotification && ((BundledDeliveryPackageNotification) other).id == id;
	}

	@Override
	public int hashCode() {
		// Depends only on id, so it agrees with equals. The cast keeps the low 32 bits of 31*id;
		// for example, id 7 gives 217.
		return (int) (31 * id);
	}
}
