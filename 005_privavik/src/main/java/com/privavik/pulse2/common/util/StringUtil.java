/*
 * Static string helpers: splitting on several delimiters, null-aware equality, literal substring
 * replacement, emptiness and digit checks, left padding, and a rotation that shifts letters by 13
 * and digits by 5.
 */
package com.privavik.pulse2.common.util;

import java.util.ArrayList;

public class StringUtil {

    /**
     * Repeatedly finds the earliest occurrence of any delimiter, takes the text before it as a
     * token and cuts past the delimiter. Empty tokens are dropped. On a tie at the same index the
     * delimiter listed first wins, because only a strictly smaller index replaces the current one.
     * "a,,b;c" with {",", ";"} yields [a, b, c].
     */
    public static String[] split(String aString, String[] delimiters) {
        ArrayList array = new ArrayList();
        int index = 0;
        int delim = 0;
        while( index != -1) {
            // find nearest delimiter
            index = -1; // most far right index
            for( int i = 0; i < delimiters.length; i++) {
                int nidx = aString.indexOf( delimiters[i]); 
                if( nidx != -1 && (nidx < index || index == -1)) {
                    // found an item nearer to left
                    index = nidx;
                    delim = i;
                }
            }
            
            if( index != -1) {
                // we have delimiter, add it to the array
                if( index == 0) {
                    // no string
                } else {
                    array.add( aString.substring( 0, index));
                }
                int end = index + delimiters[delim].length();
                if( end <= aString.length()) {
                    aString = aString.substring( end);
                }
            } else {
                // no more delimiters, add what is left as a string
                if( aString.length() > 0) {
                    array.add( aString);
                }
            }
        }
        
        return (String[]) array.toArray( new String[0]);
    }
    
    /**
     * Equality delegates to a.equals(b), so a String and a StringBuilder holding the same
     * characters compare unequal.
     */
    public static final boolean equals( final CharSequence a, final CharSequence b) {
        if( a == b) return true; // covers null
        if( a == null || b == null) return false;
        return a.equals( b);
    }
    
    /**
     * Replaces each non-overlapping occurrence from left to right and never rescans inserted text.
     * replace("aaa", "aa", "b") gives "ba".
     */
    public static String replace(String string, String fragment, String replacement) {
        if (fragment.length() == 0) {
            return string;
        }
        StringBuffer result = new StringBuffer();
        int start = 0;
        int index = 0;
        while (index != -1) {
            index = string.indexOf(fragment, start);
            if (index == -1) {
                result.append(string.substring(start));
            } else {
                result.append(string.substring(start, index));
                result.append(replacement);
                start = index + fragment.length();
            }
        }
        return result.toString();
    }
    
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Perform rot13 algorithm on a string, the same string is provided
     * if it is null or empty, benign exception occurs for the char array
     * overflow.
     * @return new rot13 string. 
     */
    public static String performRot13(String password) {
        if (isNullOrEmpty(password)) {
            return password;
        }
        // Digits rotate by 5 within 0-9 and letters by 13 within their case, so applying the
        // method twice restores ASCII input. "Ab7" becomes "No2". All other bytes are copied as
        // they are.
        byte[] encoding = password.getBytes();
        int digitsOffset = 10;
        int caps = 26;
        char[] chars = new char[password.length()];
        int x = 0;
        for (byte b: encoding) {
            int i = b;
            if (b >= '0' && b <= '9') {
                i = ((b - '0') + 5) % digitsOffset + '0';
            } else if (b >= 'A' && b <= 'Z') {
                i = ((b - 'A') + 13) % caps + 'A';
            } else if (b >= 'a' && b <= 'z') {
                i = ((b - 'a') + 13) % caps + 'a';
            }
            chars[x++] = (char)i;
        }
        return String.valueOf(chars);
    }

    /**
     * A string with no characters returns true because the loop never runs, and null throws
     * NullPointerException. Character.isDigit also accepts non-ASCII Unicode digits.
     */
    public static boolean isNumeric(String match) {
		for (char d: match.toCharArray())
			if (!Character.isDigit(d))
				return false;
		return true;
	}

	/**
	 * Prepends string until the length is at least i, so a multi-character pad can overshoot:
	 * leftPad("7", 4, "00") gives "00007".
	 */
	public static String leftPad(String hex, int i, String string) {
		while (hex.length() < i)
			hex = string + hex;
		return hex;
	}
}
