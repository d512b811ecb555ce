/*
 * Keeps an unordered set of display categories and hands out sorted copies in two orders: by
 * pattern weight then pattern for processing, and by display weight then title for display.
 * mergeWith folds in another instance's categories, the incoming ones replacing equal existing
 * entries.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class MIUDisplayCategories implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	public static final String XML_ELEMENT_NAME = "iu-display-categories";
	
	private Set<MDisplayCategory> displayCategories;
	
	public Set<MDisplayCategory> getDisplayCategories() {
		return displayCategories;
	}
	
	public void setDisplayCategories(Set<MDisplayCategory> displayCategories) {
		this.displayCategories = displayCategories;
	}
	
	public void mergeWith(MIUDisplayCategories mm) {
		this.displayCategories = mergeCategories(this.displayCategories, mm.getDisplayCategories());
	}
	
	private Set<MDisplayCategory> mergeCategories(Set<MDisplayCategory> self, Set<MDisplayCategory> other)
	{
		// A null or empty own set is replaced by the other set object itself; otherwise removing
		// first lets mm's instances replace equal ones.
		if (self==null || (self.isEmpty() && other!=null)) self = other;
		else if (other!=null && other.size()!=0){
			self.removeAll(other);
			self.addAll(other);
		}
		return self;
	}
	
	/**
	 * Returns a fresh TreeSet, so changes to it leave the stored set untouched; categories that
	 * tie on both weight and pattern collapse to one.
	 */
	public SortedSet<MDisplayCategory> getCategoriesForProcessing() {
		if (displayCategories == null)
			return null;
		SortedSet<MDisplayCategory> results = new TreeSet<MDisplayCategory>(new PatternComparator());
		results.addAll(displayCategories);
		return results;
	}
	
	public SortedSet<MDisplayCategory> getCategoriesForDisplay() {
		if (displayCategories == null)
			return null;
		SortedSet<MDisplayCategory> results = new TreeSet<MDisplayCategory>(new DisplayComparator());
		results.addAll(displayCategories);
		return results;
	}
	
	private static class DisplayComparator implements Comparator<MDisplayCategory> {

		/**
		 * Lower weight first: weights 2 and 5 give -3, so the weight-2 category leads; equal
		 * weights fall back to title order.
		 */
		public int compare(MDisplayCategory o1, MDisplayCategory o2) {
			int delta = o1.getDisplayWeight() - o2.getDisplayWeight();
			if (delta != 0)
				return delta;
			return o1.getTitle().compareTo(o2.getTitle());
		}
		
	}
	
	private static class PatternComparator implements Comparator<MDisplayCategory> {

		public int compare(MDisplayCategory o1, MDisplayCategory o2) {
			int delta = o1.getPatternWeight() - o2.getPatternWeight();
			if (delta != 0)
				return delta;
			return o1.getPattern().compareTo(o2.getPattern());
		}
		
	}
}
