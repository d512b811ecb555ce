/*
 * Converts a sequence element into an MSequence: its ordered steps, each step's ordered runs, and
 * each run's processors and on redirects. Redirects can hold processors of their own, so
 * processor, onRedirect and getOnRedirectProcessors call one another and follow the XML nesting to
 * any depth. key-scope is read at the sequence, run and processor levels through getScopes.
 */
package com.privavik.pulse.installer.model.parser.internal;

import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class MSequenceDeserializer extends BaseDeserializer {

	public static MSequence deserialize(Element e) {
		MSequence ms = new MSequence();
		ms.setId(string(e, "id"));
		List<MStep> stepsList = new ArrayList<MStep>();
		for (Element st: tags(e, "step")) {
			stepsList.add(steps(st));
		}
		ms.setSteps(stepsList);
		ms.setKeyScope(getScopes(e));
		return ms;
	}

	/**
	 * Returns the key-scope value or null, and also null for a null element; string is called
	 * twice, once to test the value and once to return it.
	 */
	private static String getScopes(Element e) {
		if ((e != null) && (string(e, "key-scope") != null)) {
			return string(e, "key-scope");
		}
		return null;
	}

	private static MStep steps(Element e) {
		MStep ms = new MStep();
		ms.setName(string(e, "name"));
		List<MRun> runList = new ArrayList<MRun>();
		for (Element r: tags(e, "run")) {
			runList.add(run(r));
		}
		ms.setRuns(runList);
		return ms;
	}

	private static MRun run(Element e) {
		MRun mr = new MRun();
		mr.setId(string(e,"id"));
		mr.setModule(string(e, "module"));
		mr.setFilter(string(e, "filter"));
		List<MProcessor> mps = new ArrayList<MProcessor>();
		for (Element p: tags(e, "processor")) {
			mps.add(processor(p));
		}
		mr.setProcessors(mps);
		// Redirects go into a TreeSet ordered by MOnRedirect's comparison, unlike processors,
		// which keep document order and duplicates.
		SortedSet<MOnRedirect> redirects = new TreeSet<MOnRedirect>();
		for (Element onRed: tags(e, "on")) {
			redirects.add(onRedirect(onRed));
		}
		mr.setOnRedirects(redirects);
		mr.setKeyScope(getScopes(e));
		return mr;
	}

	private static MProcessor processor(Element e) {
		MProcessor mp = new MProcessor();
		mp.setId(string(e, "id"));
		mp.setFilter(string(e, "filter"));
		mp.setKeyScope(getScopes(e));
		SortedSet<MOnRedirect> redirects = new TreeSet<MOnRedirect>();
		for (Element onRed: tags(e, "on")) {
			redirects.add(onRedirect(onRed));
		}
		mp.setOnRedirects(redirects);
		return mp;
	}

	private static MOnRedirect onRedirect(Element e) {
		MOnRedirect mOn = new MOnRedirect();
		mOn.setId(string(e, "id"));
		mOn.setSequence(string(e, "sequence"));
		mOn.setAction(string(e, "action"));
		mOn.setTo(string(e, "to"));
		mOn.setProcessors(getOnRedirectProcessors(e));
		return mOn;
	}

	/**
	 * Returns null, not an empty list, when the redirect has no processor children. The list is
	 * created only on the first match, so callers must treat null as meaning none.
	 */
	private static ArrayList<MProcessor> getOnRedirectProcessors(Element e) {
		if (e == null) {
			return null;
		}
		ArrayList<MProcessor> mPS = null;
		for (Element p : tags(e, "processor")) {
			if (mPS == null) {
				mPS = new ArrayList<MProcessor>();
			}
			mPS.add(processor(p));
		}
		return mPS;
	}
}
