/*
 * Computes MD5-based signatures for raw bytes, streams, files, DOM element trees, sets of bundle
 * identifiers and file listings from a directory or zip archive, and converts digests to and from
 * hex. Element trees are hashed in a canonical form: attributes are sorted, children are sorted
 * with ElementComparator, whitespace in text is collapsed, and some attributes and children of
 * "snapshot" elements are dropped through the two ignore enums. File-listing signatures hash only
 * entry paths and sizes, never the file contents. The DEBUG flag is read once at class load and
 * turns on INFO logging of what goes into each digest.
 */
package com.privavik.pulse2.common.util;

import com.privavik.pulse2.common.internal.Activator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.osgi.service.debug.DebugOptions;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class BinarySignatureService {

	/**
	 * Evaluated once during class initialization, so changing the debug option later has no effect
	 * on this flag.
	 */
	public static final boolean DEBUG = checkDebug("debug");

	private static boolean checkDebug(String option) {
		DebugOptions debugOptions = null;
		try {
			// An IllegalStateException from the service lookup is swallowed so that class
			// initialization still succeeds; debug logging then stays off.
			debugOptions = Activator.getService(DebugOptions.class);
		} catch (IllegalStateException ex) {
		}
		if (debugOptions != null) {
			// The key is the fixed prefix plus the option, e.g.
			// "com.privavik.pulse2.common/debug", and it defaults to false.
			return debugOptions.getBooleanOption("com.privavik.pulse2.common/"
					+ option, false);
		}
		return false;
	}

	/**
	 * Used as the parent element name in both ignore enums.
	 */
	private static final String SNAPSHOT = "snapshot";

	/**
	 * Produces "<32 hex digits>-<length>", e.g. "...-1024" for a 1024-byte file. The stream is
	 * closed in finally even if hashing fails, and the length comes from file.length(), not from
	 * the bytes read.
	 */
	public static String calculateBinarySignature(File file) throws IOException {
		StringBuffer signature = new StringBuffer();
		FileInputStream fis = new FileInputStream(file);
		try {
			String md5Sig = BinarySignatureService.calculateHexedMD5(fis);
			signature.append(md5Sig);
		} finally {
			fis.close();
		}
		signature.append('-');
		signature.append(String.valueOf(file.length()));
		return signature.toString();
	}

	/**
	 * Same format as the File overload, with the array length as the size suffix.
	 */
	public static String calculateBinarySignature(byte[] contents) {
		StringBuffer signature = new StringBuffer();
		String md5Sig = BinarySignatureService.calculateHexedMD5(contents);
		signature.append(md5Sig);
		signature.append('-');
		signature.append(String.valueOf(contents.length));
		return signature.toString();
	}

	/**
	 * Calculate the MD5 digest of the given bytes and return as hex-encoded
	 * string.
	 * 
	 * @param bytes
	 *            The bytes to calculate the digest for.
	 * @return an MD5 digest of the given bytes, or null if it can't be calculated
	 */
	public static String calculateHexedMD5(byte[] bytes) {
		// Returns null only if calculateMD5 returns null.
		byte[] digestBytes = calculateMD5(bytes);
		if (digestBytes == null)
			return null;
		String signature = convertToHex(digestBytes);

		return signature;
	}

	public static byte[] calculateMD5(byte[] bytes) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 provider is rethrown unchecked, so callers see no checked exception.
			throw new RuntimeException("Could not retrieve MD5 algorithm", e);
		}
		if (digest == null)
			return null;
		digest.update(bytes, 0, bytes.length);
		return digest.digest();
	}

	/**
	 * Calculate the MD5 digest of the given file
	 * 
	 * @param file
	 *            The file to calculate the digest for.
	 * @return an MD5 digest of the given file, or null if it can't be calculated
	 * @throws IOException
	 */
	public static String calculateHexedMD5(File file) throws IOException {
		String signature;
		// Opens the file here and closes it in finally; the stream overload itself never closes
		// what it reads.
		FileInputStream istream = new FileInputStream(file);
		try {
			signature = calculateHexedMD5(istream);
		} finally {
			istream.close();
		}

		return signature;
	}

	/**
	 * Calculate the MD5 digest of the given input stream and return as hex-encoded
	 * string.
	 * 
	 * @param istream
	 *            The input stream to calculate the digest for.
	 * @return an MD5 digest of the given input stream, or null if it can't be
	 *         calculated
	 * @throws IOException
	 */
	public static String calculateHexedMD5(InputStream istream)
			throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Could not retrieve MD5 algorithm", e);
		}
		if (digest == null)
			return null;

		byte[] buffer = new byte[8192];

		int len;
		// Reads until read returns -1; a read of 0 bytes just loops again. The caller owns the
		// stream and must close it.
		while ((len = istream.read(buffer)) > -1) {
			digest.update(buffer, 0, len);
		}

		byte[] digestBytes = digest.digest();
		String signature = BinarySignatureService.convertToHex(digestBytes);

		return signature;
	}

	/**
	 * These markers make the digest input look like serialized XML, e.g. <name
	 * attr="value">text...</name>.
	 */
	private static final byte[] BEGIN_OPEN_ELEMENT = new byte[] { '<' };
	private static final byte[] BEGIN_CLOSE_ELEMENT = new byte[] { '<', '/' };
	private static final byte[] END_ELEMENT = new byte[] { '>' };
	private static final byte[] CLOSE_ATT_VALUE = new byte[] { '"' };
	private static final byte[] OPEN_ATT_VALUE = new byte[] { '=', '"' };
	private static final byte[] SPACE = new byte[] { ' ' };

	private static final Logger logger = Logger
			.getLogger(BinarySignatureService.class.getName());

	/**
	 * Returns the raw 16-byte MD5 of the element's canonical form. A null element is rejected up
	 * front rather than failing deep inside the recursion.
	 */
	public static byte[] calculateChecksum(Element element) {
		if (element == null)
			throw new IllegalArgumentException(
					"Cannot calculate checksum of null element.");
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Could not retrieve MD5 algorithm", e);
		}

		updateDigest(element, digest);

		return digest.digest();
	}

	/**
	 * Feeds, in order: open tag, sorted attributes, '>', normalized text, sorted children
	 * (recursively), close tag. Example: <a Y="1" x="2">  hi  there </a> is hashed as <a y="1"
	 * x="2">hi there</a>. "Y" sorts before "x" because TreeSet order is case-sensitive. Names are
	 * lowercased only when written, and values are written unchanged.
	 */
	private static void updateDigest(Element element, MessageDigest digest) {
		if (DEBUG)
			getLogger().log(Level.INFO, "Start " + element.getNodeName());
		SortedSet<String> attNames = getAttributeNames(element);
		List<Element> childElements = getChildElements(element);

		// add element checksum
		digest.update(BEGIN_OPEN_ELEMENT);
		// String.getBytes uses the platform default charset, so non-ASCII names and values can
		// hash differently on different platforms.
		byte[] nameBytes = element.getNodeName().getBytes();
		digest.update(nameBytes);
		// add attribute checksum
		if (attNames != null) {
			for (String attName : attNames) {
				if (DEBUG) {
					getLogger().log(
							Level.INFO,
							"Adding attribute: " + attName + "=\""
									+ element.getAttributeNode(attName).getValue()
									+ "\"");
				}
				digest.update(SPACE);
				digest.update(attName.toLowerCase().getBytes());
				digest.update(OPEN_ATT_VALUE);
				digest.update(element.getAttributeNode(attName).getValue()
						.getBytes());
				digest.update(CLOSE_ATT_VALUE);
			}
		}
		digest.update(END_ELEMENT);
		// add text checksum
		String text = getTextContent(element);
		// Whitespace-only text is trimmed to empty and adds nothing, so <a> </a> and <a/> give the
		// same digest.
		if (text != null && text.length() > 0) {
			if (DEBUG) {
				getLogger().log(Level.INFO, "Adding text: " + text);
			}
			digest.update(text.getBytes());
		}

		// add child element checksums (includes nested children)
		if (childElements.size() > 0) {
			for (Element childElement : childElements) {
				// recursion happens here
				updateDigest(childElement, digest);
			}
		}

		// The closing tag comes after the children, so nesting depth is part of the digest: a
		// child moved up to sibling level changes the hash.
		digest.update(BEGIN_CLOSE_ELEMENT);
		digest.update(nameBytes);
		digest.update(END_ELEMENT);
		if (DEBUG)
			getLogger().log(Level.INFO, "End: " + element.getNodeName());
	}

	private static Logger getLogger() {
		return logger;
	}

	/**
	 * Only Element children are kept; text and comment nodes are skipped here. Ignored children
	 * are removed using this element as the parent. Sorting makes sibling order irrelevant, and
	 * ElementComparator may compute child checksums to break ties.
	 */
	private static List<Element> getChildElements(Element element) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element) {
				Element element2 = (Element) node;
				if (!IgnoredElement.isIgnored(element2, element)) {
					list.add(element2);
				}
			}
		}
		Collections.sort(list, new ElementComparator());
		return list;
	}

	/**
	 * Ignored attributes are dropped before sorting. The TreeSet also gives the same order that
	 * compareAttributes walks.
	 */
	private static SortedSet<String> getAttributeNames(Element element) {
		SortedSet<String> set = new TreeSet<String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node node = attributes.item(i);
			String name = node.getNodeName();
			if (!IgnoredAttribute.isIgnored(name, element)) {
				set.add(name);
			}
		}
		return set;
	}

	private static String getTextContent(Element element) {
		String text = getText(element);
		if (text.length() == 0)
			return text;
		// Collapses every whitespace run, including newlines and tabs, to a single space.
		return text.replaceAll("[\\s]+", " ");
	}

	/**
	 * Each Text child is trimmed before concatenation, so the nodes "a " and "b" give "ab". CDATA
	 * sections are Text nodes in DOM and are included.
	 */
	private static String getText(Element element) {
		NodeList children = element.getChildNodes();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Text) {
				Text textNode = (Text) node;
				String data = textNode.getData();
				if (data != null) {
					sb.append(data.trim());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Each pair of hex digits becomes one byte, high digit first, e.g. "0aff" becomes {0x0a,
	 * (byte) 0xff}. The input must have even length; an odd length throws
	 * StringIndexOutOfBoundsException on the last pair.
	 */
	public static byte[] convertFromHex(String hexString) {
		int len = hexString.length();
		byte[] out = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			out[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
					.digit(hexString.charAt(i + 1), 16));
		}
		return out;
	}

	/**
	 * Emits two lowercase hex digits per byte, high nibble first; the inner loop runs once for c=0
	 * and once for c=1. Example: (byte) 0xF0 is -16, and -16 >>> 4 & 0xf gives 15, so 'f'; the low
	 * nibble 0 gives '0', making "f0".
	 */
	public static String convertToHex(byte[] bytes) {
		if (bytes == null)
			return null;
		StringBuffer result = new StringBuffer();
		int b = 0;
		for (int i = 0; i < bytes.length; i++) {
			b = (bytes[i] >>> 4 & 0xf);
			for (int c = 0;;) {
				if (b >= 0 && b <= 9) {
					result.append((char) ('0' + b));
				} else {
					result.append((char) ('a' + (b - 10)));
				}
				if (c++ < 1) {
					b = bytes[i] & 0xf;
				} else {
					break;
				}
			}
		}
		return result.toString();
	}

	/**
	 * Joins the identifiers in set order with ';', e.g. {a_1, b_2} becomes "a_1;b_2", then returns
	 * the raw MD5 bytes. Because the set is sorted, insertion order does not matter.
	 */
	public static byte[] calculateChecksum(SortedSet<BundleIdentifier> ids) {
		StringBuffer bcompound = new StringBuffer();
		for (BundleIdentifier bId : ids) {
			if (bcompound.length() > 0)
				bcompound.append(';');
			bcompound.append(bId.toString());
		}
		if (DEBUG)
			getLogger().log(
					Level.INFO,
					"Calculating bundle list checksum: " + bcompound.toString());
		return calculateMD5(bcompound.toString().getBytes());
	}

	/**
	 * A directory is walked and anything else is read as a zip archive. Each file adds
	 * "path|size", and the sorted IDs are joined with ';' and hex-hashed. A content change that
	 * keeps every size the same keeps the same signature.
	 */
	public static String calculateSignatureForFile(File _file)
			throws IOException {
		SortedSet<String> ids = new TreeSet<String>();
		if (_file.isDirectory()) {
			addFileIDsFromDirectory(_file, ids, "");
		} else {
			addFileIDsFromCompressedFile(_file, ids);
		}
		StringBuffer compound = new StringBuffer();
		for (String id : ids) {
			if (compound.length() > 0) {
				compound.append(';');
			}
			compound.append(id);
		}
		if (DEBUG) {
			getLogger().log(
					Level.INFO,
					"Calculating file checksum: " + compound.toString());
		}

		return calculateHexedMD5(compound.toString().getBytes());
	}

	private static void addFileIDsFromCompressedFile(File _file,
			SortedSet<String> _fileIds) throws IOException {
		ZipInputStream eis = new ZipInputStream(new BufferedInputStream(
				new FileInputStream(_file)));
		try {
			for (ZipEntry zipEntry = eis.getNextEntry(); zipEntry != null; zipEntry = eis
					.getNextEntry()) {
				if (!zipEntry.isDirectory()) {
					String id = normalizeFileID(zipEntry.getName());
					// Drops entries under a top-level META-INF/ except the manifest, e.g.
					// "META-INF/foo.SF" is skipped and "META-INF/MANIFEST.MF" is kept.
					boolean isMeta = id.startsWith("META-INF/")
							&& !id.endsWith("META-INF/MANIFEST.MF");
					if (!isMeta) {
						long len = zipEntry.getSize();
						// Zip entries may report size -1 when the size is not known from the local
						// header. The entry data is then read fully and counted, so the ID still
						// carries the real uncompressed length.
						if (len == -1) {
							byte[] buf = new byte[16384];
							int l;
							len = 0;
							while ((l = eis.read(buf)) >= 0)
								len += l;
						}
						_fileIds.add(id + "|" + len);
					}
				}
				eis.closeEntry();
			}
		} finally {
			if (eis != null) {
				eis.close();
			}
		}
	}

	/**
	 * The prefix accumulates the relative path with '/' separators, so only the top-level META-INF
	 * matches, and there only files named MANIFEST.MF are kept. Directories add no ID of their
	 * own, so empty directories do not affect the signature. If listFiles returns null, nothing is
	 * added.
	 */
	private static void addFileIDsFromDirectory(File _file,
			SortedSet<String> _fileIds, String _prefix) {
		boolean isMETAsubdir = "META-INF/".equals(_prefix);
		File[] files = _file.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (isMETAsubdir && !"MANIFEST.MF".equals(file.getName()))
				continue;
			if (file.isDirectory())
				addFileIDsFromDirectory(file, _fileIds, _prefix
						+ file.getName() + "/");
			else
				_fileIds.add(normalizeFileID(_prefix + file.getName() + "|"
						+ file.length()));
		}
	}

	/**
	 * Converts backslashes to '/' and strips one leading "./", e.g. ".\\lib\\a.jar" becomes
	 * "lib/a.jar".
	 */
	private static String normalizeFileID(String id) {
		id = id.replace('\\', '/');
		if (id.startsWith("./")) {
			id = id.substring(2);
		}
		return id;
	}

	/**
	 * Orders siblings by name, then attributes, then text, and finally by the hex of their full
	 * checksum. Elements that compare equal therefore hash identically, and their relative order
	 * cannot change the parent's digest.
	 */
	private static class ElementComparator implements Comparator<Element> {

		public int compare(Element element1, Element element2) {
			// compare name
			int cNames = element1.getNodeName().compareTo(element2.getNodeName());
			if (cNames != 0)
				return cNames;
			// compare attributes sets
			int cAtts = compareAttributes(element1, element2);
			if (cAtts != 0)
				return cAtts;
			// compare text values
			int cText = compareTextContent(element1, element2);
			if (cText != 0)
				return cText;
			// otherwise order by the digest, which also covers nested child elements
			return convertToHex(calculateChecksum(element1)).compareTo(
					convertToHex(calculateChecksum(element2)));
		}

		private int compareTextContent(Element element1, Element element2) {
			// getTextContent never returns null, so in practice this comparison reduces to
			// val1.compareTo(val2).
			String val1 = getTextContent(element1);
			String val2 = getTextContent(element2);
			if (val1 == null) {
				if (val2 != null)
					return -1;
				return 0;
			}

			if (val2 == null)
				return 1;
			return val1.compareTo(val2);
		}

		private int compareAttributes(Element element1, Element element2) {
			SortedSet<String> atts1 = getAttributeNames(element1);
			SortedSet<String> atts2 = getAttributeNames(element2);
			// An element with fewer non-ignored attributes sorts first. After that, the names are
			// compared pairwise in sorted order and the values case-insensitively.
			int nSizeComp = atts1.size() - atts2.size();
			if (nSizeComp != 0)
				return nSizeComp;
			if (atts1.size() == 0)
				return 0;
			Iterator<String> iter1 = atts1.iterator();
			Iterator<String> iter2 = atts2.iterator();
			while (iter1.hasNext()) {
				String att1 = iter1.next();
				String att2 = iter2.next();
				int nComp = att1.compareTo(att2);
				if (nComp != 0)
					return nComp;
				String val1 = element1.getAttributeNode(att1).getValue();
				String val2 = element2.getAttributeNode(att2).getValue();
				if (val1 == null) {
					if (val2 != null)
						return 1;
				} else if (att2 == null) {
					return -1;
				} else {
					int nCompValue = val1.compareToIgnoreCase(val2);
					if (nCompValue != 0)
						return nCompValue;
				}
			}
			return 0;
		}

	}

	enum IgnoredAttribute {
		/**
		 * Each constant is matched case-insensitively against an attribute name, but only on
		 * elements whose name equals parentName exactly. For example, "id" is skipped on a
		 * "snapshot" element and kept on any other element. RANGE applies only to
		 * "ClientBlueprintRequiredSoftware".
		 */
		ID(SNAPSHOT), USERID(SNAPSHOT), REVISION(SNAPSHOT), UPDATE(SNAPSHOT), CATALOGUID(
				SNAPSHOT), RANGE("ClientBlueprintRequiredSoftware"), TARGETENVIRONMENT(
				SNAPSHOT), COMPATIBILITYVERSION(SNAPSHOT);

		private final String parentName;

		private IgnoredAttribute(String parentName) {
			this.parentName = parentName;
		}

		public static boolean isIgnored(String attName, Element element) {
			for (IgnoredAttribute ignored : values()) {
				if (ignored.name().equalsIgnoreCase(attName)
						&& ignored.parentName.equals(element.getNodeName()))
					return true;
			}
			return false;
		}

	}

	enum IgnoredElement {
		/**
		 * Children named like these constants (case-insensitive) directly under a "snapshot"
		 * element are excluded together with their whole subtree. A null parent means nothing is
		 * ignored.
		 */
		REPRESENTEDID(SNAPSHOT), CLIENTBLUEPRINTSIGNATURE(SNAPSHOT), SOFTWARE(
				SNAPSHOT), INSTALLEDBUNDLES(SNAPSHOT);

		private final String parentName;

		private IgnoredElement(String parentName) {
			this.parentName = parentName;
		}

		public static boolean isIgnored(Element element, Element parentElement) {
			if (parentElement == null)
				return false;
			String elementName = element.getNodeName();
			for (IgnoredElement id : values()) {
				if (id.name().equalsIgnoreCase(elementName)
						&& id.parentName.equals(parentElement.getNodeName()))
					return true;
			}
			return false;
		}

	}

}
