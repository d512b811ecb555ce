/*
 * Writes a PlistDict in the same shape the parser reads. write emits the prolog, the DOCTYPE and
 * the plist wrapper around writeDict. writeDict writes each key, then either its values as an
 * array or its single value. writeValue recurses into dicts and arrays, adding one tab per level,
 * and all text goes through escape.
 */
package com.privavik.pulse2.common.plist;

import java.io.PrintWriter;
import java.util.List;

/**
 * Writes a dict as an XML property list, one element a line, indented by tabs.
 */
public class PlistDictWriter {

	public void write(PrintWriter out, PlistDict dict) {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
		out.println("<plist version=\"1.0\">");
		writeDict(out, dict, "");
		out.println("</plist>");
		// The writer is flushed but not closed; the caller owns it.
		out.flush();
	}

	private void writeDict(PrintWriter out, PlistDict dict, String indent) {
		out.println(indent + "<dict>");
		for (PlistDictEntry entry : dict.geDictEntries()) {
			out.println(indent + "\t<key>" + escape(entry.getKey()) + "</key>");
			// isArray is also true when the entry holds other than one value, so an entry with no
			// values writes an empty <array>, and get(0) below is reached only with exactly one
			// value.
			if (entry.isArray())
				writeArray(out, entry.getValues(), indent + "\t");
			else
				writeValue(out, entry.getValues().get(0), indent + "\t");
		}
		out.println(indent + "</dict>");
	}

	private void writeArray(PrintWriter out, List<PlistValue> values, String indent) {
		out.println(indent + "<array>");
		for (PlistValue value : values) {
			writeValue(out, value, indent + "\t");
		}
		out.println(indent + "</array>");
	}

	private void writeValue(PrintWriter out, PlistValue value, String indent) {
		if (value.getDict() != null)
			writeDict(out, value.getDict(), indent);
		else if (value.getValues() != null)
			writeArray(out, value.getValues(), indent);
		else if ("true".equals(value.getType()) || "false".equals(value.getType()))
			out.println(indent + "<" + value.getType() + "/>");
		else
			out.println(indent + "<" + value.getType() + ">" + escape(value.getValue()) + "</" + value.getType() + ">");
	}

	/**
	 * & is replaced first so the ampersands of the later entities are not escaped again: "a<b"
	 * becomes "a&lt;b", not "a&amp;lt;b".
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
