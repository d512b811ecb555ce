/*
 * Lists the matched packages as <package> elements, each with a guid and a title attribute. The
 * nested MatchingPackage orders by guid, so the sorted set keeps the matches in id order.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The delivery packages the filter selected.
 */
@XmlRootElement(name = "api-find-packages-response")
public class APIFindPackagesResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Ordered by MatchingPackage.compareTo, so a second match with the same guid counts as a
	 * duplicate and the set does not add it.
	 */
	private SortedSet<MatchingPackage> packages;

	@XmlElement(name = "package")
	public SortedSet<MatchingPackage> getPackages() {
		return packages;
	}

	public void setPackages(SortedSet<MatchingPackage> packages) {
		this.packages = packages;
	}

	/**
	 * A package that matched, ordered by id.
	 */
	public static class MatchingPackage implements Comparable<MatchingPackage> {

		private String guid;
		private String title;

		@XmlAttribute(name = "guid")
		public String getGuid() {
			return guid;
		}

		public void setGuid(String guid) {
			this.guid = guid;
		}

		@XmlAttribute(name = "title")
		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * What identifies this match to the server while work on it runs: the package id.
		 */
		public String getMatchId() {
			return guid;
		}

		/**
		 * Compares the guid only, so two matches with equal guids and different titles are the
		 * same entry in a sorted set.
		 */
		public int compareTo(MatchingPackage o) {
			return CompareUtil.nullSafeCompare(guid, o.guid);
		}

		@Override
		public String toString() {
			// For example, title "Core" and guid "p1" give "Core (p1)"; a null title prints as
			// "null".
			return title + " (" + guid + ")";
		}
	}
}
