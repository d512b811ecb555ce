package com.privavik.intellij.runtime.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A sorted Properties class. Same as normal Properties except that keys are
 * enumerated in sorted order.
 * 
 */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = -3029550415691398184L;

	class IteratorWrapper implements Enumeration<Object> {

		Iterator<Object> iterator;

		public IteratorWrapper( Iterator<Object> iterator ) {
			this.iterator = iterator;
		}

		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		public Object nextElement() {
			return iterator.next();
		}

	}

	/**
	 * Return a sorted enumeration of keys in the property.
	 * 
	 * @return an enumeration of keys in sorted order
	 */
	@Override
	public synchronized Enumeration<Object> keys() {
		// TreeSet sorts by natural order, so every key must be Comparable with the others (for
		// example, all Strings). Mixed key types throw ClassCastException here.
		TreeSet<Object> set = new TreeSet<Object>();
		Enumeration<Object> e = super.keys();
		while( e.hasMoreElements() ) {
			set.add( e.nextElement() );
		}
		// The enumeration walks a copy taken under the lock, so later puts or removes do not
		// affect it.
		return new IteratorWrapper( set.iterator() );
	}

	/**
	 * The file stream is always closed, even when parsing fails.
	 */
	public void load( File file ) throws IOException {
		FileInputStream in = new FileInputStream( file );
		try {
			load( new BufferedInputStream( in ) );
		} finally {
			in.close();
		}
	}

	public void save( File file, String comments ) throws IOException {
		FileOutputStream out = new FileOutputStream( file );
		try {
			BufferedOutputStream bos = new BufferedOutputStream( out );
			try {
				store( bos, comments );
			} finally {
				// Closing the buffer flushes its pending bytes into the file. The outer finally
				// still closes the file stream if the buffer could not be created.
				bos.close();
			}
		} finally {
			out.close();
		}
	}
}
