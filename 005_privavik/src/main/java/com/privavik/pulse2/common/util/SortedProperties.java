/*
 * Properties whose keys() returns the keys in natural sorted order, taken from a snapshot made at
 * the moment of the call. Two helpers load from and save to a File, and both close the file stream
 * even when reading or writing fails.
 */
package com.privavik.pulse2.common.util;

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

public class SortedProperties extends Properties {

    private static final long serialVersionUID = -3029550415691398184L;

    @Override
    public synchronized Enumeration keys() {
        // TreeSet uses natural ordering, so all keys must be mutually comparable; a non-String key
        // mixed with String keys throws ClassCastException.
        TreeSet sortedKeys = new TreeSet();
        Enumeration e = super.keys();
        while(e.hasMoreElements()) {
            sortedKeys.add(e.nextElement());  
        }
        Iterator i = sortedKeys.iterator();
        return new IteratorWrapper(i);
    }

    /**
     * Adapts the TreeSet iterator to the Enumeration type that keys must return.
     */
    class IteratorWrapper implements Enumeration {
        Iterator i;
        public IteratorWrapper(Iterator i) {
            this.i = i;
        }
        public boolean hasMoreElements() {
            return i.hasNext();
        }

        public Object nextElement() {
            return i.next();
        }
    }

    /**
     * Closing the FileInputStream releases the file; the BufferedInputStream holds no other
     * resource.
     */
    public void load(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            load(new BufferedInputStream(fis));
        } finally {
            fis.close();
        }
    }

    /**
     * bos.close flushes buffered bytes into fos before fos is closed. The outer close still runs
     * if the store or the flush throws, and closing an already closed FileOutputStream does
     * nothing.
     */
    public void save(File file, String message) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                store(bos, message);
            } finally {
                bos.close();
            }
        } finally {
            fos.close();
        }
    }
    
}
