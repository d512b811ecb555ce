// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tree of disposables: a child registered with a parent is disposed with it, children first.
 */
public class Disposer {

	private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<Disposable, List<Disposable>>();

	public static synchronized void register(Disposable parent, Disposable child) {
		List<Disposable> list = children.get(parent);
		if (list == null) {
			list = new ArrayList<Disposable>();
			children.put(parent, list);
		}
		list.add(child);
	}

	public static void dispose(Disposable disposable) {
		List<Disposable> list;
		synchronized (Disposer.class) {
			list = children.remove(disposable);
		}
		if (list != null) {
			for (Disposable child : list) {
				dispose(child);
			}
		}
		disposable.dispose();
	}
}
