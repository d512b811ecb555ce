/*
 * Orders classes by fully qualified name and puts null after every class; two distinct classes
 * with the same name are ordered by hash code.
 */
package com.privavik.pulse.installer.validation;

import java.util.Comparator;

/**
 * Sorts classes by name, nulls last.
 * 
 */
public class ClassComparator implements Comparator<Class<?>> {
    public int compare(Class<?> first, Class<?> second) {
        if(first==second) return 0;
        if(first==null) return 1;
        if(second==null) return -1;
        int result = first.getName().compareTo(second.getName());
        if(result!=0) return result;
        return first.hashCode()-second.hashCode();
    }
}
