package com.privavik.pulse.common.delivery.model;

import java.util.Comparator;

/**
 * A simple comparator that performs better alphanumeric ordering: for example:
 * <blockquote>
 *   "org.foo11:1.0", "org.foo1:1.0", "org.foo1:1.1" 
 * </blockquote> 
 * Would be sorted as: 
 * <blockquote>
 *   "org.foo1:1.0", "org.foo1:1.1", "org.foo11:1.0"
 * </blockquote>  
 * This is an implementation of the Alphanum algorithm.
 */
public class AlphanumericComparator implements Comparator<String> {
	
	private final static boolean isDigit(char ch) {
		// 48 to 57 are the ASCII codes for '0' to '9', so digits from other scripts count as text.
		if (ch >= 48 && ch <= 57)
			return true;
		return false;
	}
	
	/** 
	 * Length of string is passed in for improved efficiency (only need to calculate it once) 
	 */
	private final static String getChunk(String s, int slength, int marker) {
		// A chunk is the longest run starting at marker that is all digits or all non-digits.
		// Marker must be below slength, so a chunk always has at least one character.
		StringBuilder chunk = new StringBuilder();
		char c = s.charAt(marker);
		chunk.append(c);
		marker++;
		if (isDigit(c)) {
			while (marker < slength) {
				c = s.charAt(marker);
				if (!isDigit(c))
					break;
				chunk.append(c);
				marker++;
			}
		} else {
			while (marker < slength) {
				c = s.charAt(marker);
				if (isDigit(c))
					break;
				chunk.append(c);
				marker++;
			}
		}
		return chunk.toString();
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(T, T)
	 */
	public int compare(String s1, String s2) {
		return compareAlphanum(s1, s2);
	}
	
	/**
	 * Implementation of the Alphanum algorithm.
	 * The function will return a numerical value 
	 * less than 0, greater than 0, or equal to 0, depending on whether
	 * string1 is less than, greater than, or equal to string2,
	 */
	public static int compareAlphanum(String string1, String string2) {
		
	    int thisMarker = 0;
	    int thatMarker = 0;
	    
	    // A null string sorts after every non-null string, and two nulls compare equal.
	    if (string1 == null) {
	    	if (string2 == null) {
	    		return 0;
	    	}
	    	return 1;
	    }
	    
	    if (string2 == null) {
	    	return -1;
	    }
	    
	    int s1Length = string1.length();
	    int s2Length = string2.length();

	    while (thisMarker < s1Length && thatMarker < s2Length)
	    {
	        String thisChunk = getChunk(string1, s1Length, thisMarker);
	        thisMarker += thisChunk.length();

	        String thatChunk = getChunk(string2, s2Length, thatMarker);
	        thatMarker += thatChunk.length();

	        // If both chunks contain numeric characters, sort them numerically
	        int result = 0;
	        if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0)))
	        {
	            // Simple chunk comparison by length.
	            int thisChunkLength = thisChunk.length();
	            // A digit run with more digits ranks higher, so "11" follows "2". Leading zeros
	            // count toward the length, so "01" follows "9".
	            result = thisChunkLength - thatChunk.length();
	            // If equal, the first different number counts
	            if (result == 0)
	            {
	                for (int i = 0; i < thisChunkLength; i++)
	                {
	                    // Equal-length digit runs compare digit by digit, which gives numeric
	                    // order for the same width.
	                    result = thisChunk.charAt(i) - thatChunk.charAt(i);
	                    if (result != 0)
	                    {
	                        return result;
	                    }
	                }
	            }
	        } 
	        else 
	        {
	            // Text chunks ignore case, so "Foo" and "foo" tie here.
	            result = thisChunk.compareToIgnoreCase(thatChunk);
	        }

	        if (result != 0)
	            return result;
	    }

	    // If every compared chunk ties, the shorter string comes first, e.g. "org.foo" before
	    // "org.foo1". Strings that differ only in case return 0.
	    return s1Length - s2Length;
	}
}
