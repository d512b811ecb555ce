/*
 * Patches a Windows executable's icons in place: main reads the .exe and the .ico into
 * little-endian buffers, replaceIcons finds the .rsrc section through the PE headers, replaceIn
 * walks the resource tree down to the icon data entries, and replaceImage copies a matching .ico
 * image over each one. Only images of exactly the same byte length are copied, so the file's
 * layout never changes and the whole buffer can be written back.
 */
package com.privavik.pulse2.tools.brandinstalls.internal;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the images of an .ico file over the icons of a Windows executable: each icon resource
 * (RT_ICON) of the .exe whose size, width, height and colour depth an image of the .ico has takes
 * that image.
 *
 * <pre>ExecutableIcon &lt;exe&gt; &lt;ico&gt;</pre>
 */
public class ExecutableIcon {

	private static final int RT_ICON = 3;

	public static void main(String[] args) throws IOException {
		Path exe = Path.of(args[0]);
		ByteBuffer image = ByteBuffer.wrap(Files.readAllBytes(exe)).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer ico = ByteBuffer.wrap(Files.readAllBytes(Path.of(args[1]))).order(ByteOrder.LITTLE_ENDIAN);
		int replaced = replaceIcons(image, ico);
		Files.write(exe, image.array());
		System.out.println(replaced + " icon(s) of " + exe + " replaced");
	}

	static int replaceIcons(ByteBuffer exe, ByteBuffer ico) throws IOException {
		// Offset 0x3c of the DOS header holds the file position of the PE header; the section
		// table follows the 24 bytes of signature and file header plus the optional header, whose
		// size is read at pe + 20.
		int pe = exe.getInt(0x3c);
		if (exe.getInt(pe) != 0x00004550)
			throw new IOException("Not a Windows executable");
		int sections = exe.getShort(pe + 6) & 0xffff;
		int table = pe + 24 + (exe.getShort(pe + 20) & 0xffff);
		for (int i = 0; i < sections; i++) {
			int section = table + 40 * i;
			byte[] name = new byte[8];
			exe.get(section, name);
			if (new String(name).startsWith(".rsrc")) {
				int virtualAddress = exe.getInt(section + 12);
				int raw = exe.getInt(section + 20);
				// The section's file position serves as both the resource root that offsets are
				// relative to and the first directory to walk.
				return replaceIn(exe, ico, raw, raw, virtualAddress, 0, false);
			}
		}
		throw new IOException("The executable has no resources");
	}

	/** Walks a resource directory: level 0 by type (icons only), 1 by id, 2 by language. */
	private static int replaceIn(ByteBuffer exe, ByteBuffer ico, int rsrc, int directory, int virtualAddress, int level, boolean icons) {
		int count = (exe.getShort(directory + 12) & 0xffff) + (exe.getShort(directory + 14) & 0xffff);
		int replaced = 0;
		for (int i = 0; i < count; i++) {
			int entry = directory + 16 + 8 * i;
			int id = exe.getInt(entry);
			int offset = exe.getInt(entry + 4);
			if (level == 0 && id != RT_ICON)
				continue;
			if ((offset & 0x80000000) != 0) {
				replaced += replaceIn(exe, ico, rsrc, rsrc + (offset & 0x7fffffff), virtualAddress, level + 1, true);
			} else if (icons) {
				int data = rsrc + offset;
				// Data entries give an address relative to the loaded image; subtracting the
				// section's virtual address and adding its file position gives the file offset,
				// e.g. 0x5010 - 0x5000 + 0x400 = 0x410.
				int position = exe.getInt(data) - virtualAddress + rsrc;
				int size = exe.getInt(data + 4);
				replaced += replaceImage(exe, ico, position, size);
			}
		}
		return replaced;
	}

	private static int replaceImage(ByteBuffer exe, ByteBuffer ico, int position, int size) {
		int images = ico.getShort(4) & 0xffff;
		for (int i = 0; i < images; i++) {
			int entry = 6 + 16 * i;
			int length = ico.getInt(entry + 8);
			int offset = ico.getInt(entry + 12);
			// Width, height and bit count are read at 4, 8 and 14 in each image's header; the
			// first .ico image matching them and the size wins.
			if (length == size && exe.getInt(position + 4) == ico.getInt(offset + 4) && exe.getInt(position + 8) == ico.getInt(offset + 8)
					&& exe.getShort(position + 14) == ico.getShort(offset + 14)) {
				byte[] bytes = new byte[length];
				ico.get(offset, bytes);
				exe.put(position, bytes);
				return 1;
			}
		}
		return 0;
	}
}
