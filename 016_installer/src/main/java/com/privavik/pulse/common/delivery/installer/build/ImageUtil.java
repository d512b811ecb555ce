/*
 * Builds icon files from source images keyed by size: createICNS writes an icns file and createICO
 * an ico file, each into a temp file that copyIconFile moves into the icon folder under a
 * content-derived name. getImage fills missing sizes by binary-searching the list by width,
 * falling back to scaling the last and largest entry. Every list passed in must therefore be
 * non-empty and sorted by ascending width; createICO sorts it itself, but createICNS does not.
 */
package com.privavik.pulse.common.delivery.installer.build;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICOEncoder;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.imgscalr.Scalr;

@SuppressWarnings("restriction")
public class ImageUtil {
	
	public static File createICNS(File iconsFolder, List<ImageSizeData> images) throws Exception {
		if (!iconsFolder.exists()) {
			iconsFolder.mkdirs();
		}
		
		// Entries are staged in memory first because the icns header needs the total length before
		// any entry is written.
		File tempICNS = File.createTempFile("mac","icns");
		DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(tempICNS));
		try {
			// write content signature type
			outputStream.writeByte('i');
			outputStream.writeByte('c');
			outputStream.writeByte('n');
			outputStream.writeByte('s');
			
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream tempStream = new DataOutputStream(byteStream);
			
			// write pixel and mask data for 16x16
			writeICNSEntryPixels(tempStream, "is32", "s8mk", ImageSize.SIZE_16x16.getX(), getImage(ImageSize.SIZE_16x16, images));
			
			// write pixel and mask data for 32x32
			writeICNSEntryPixels(tempStream, "il32", "l8mk", ImageSize.SIZE_32x32.getX(), getImage(ImageSize.SIZE_32x32, images));
			
			// write pixel and mask data for 48x48
			writeICNSEntryPixels(tempStream, "ih32", "h8mk", ImageSize.SIZE_48x48.getX(), getImage(ImageSize.SIZE_48x48, images));
	
			// write PNG data for 16x16
			writeICNSEntryPNG(tempStream, "icp4", ImageSize.SIZE_16x16.getX(), getImage(ImageSize.SIZE_16x16, images));
			
			// write PNG data for 32x32
			writeICNSEntryPNG(tempStream, "ic11", ImageSize.SIZE_32x32.getX(), getImage(ImageSize.SIZE_32x32, images));
			writeICNSEntryPNG(tempStream, "icp5", ImageSize.SIZE_32x32.getX(), getImage(ImageSize.SIZE_32x32, images));
			
			// write PNG data for 64x64
			writeICNSEntryPNG(tempStream, "ic12", ImageSize.SIZE_64x64.getX(), getImage(ImageSize.SIZE_64x64, images));
			
			// write PNG data for 128x128
			writeICNSEntryPNG(tempStream, "ic07", ImageSize.SIZE_128x128.getX(), getImage(ImageSize.SIZE_128x128, images));
	
			// if it's available write PNG data for 256x256
			if (getBiggerImageData(images).getImageSize().getSize().getX() > ImageSize.SIZE_128x128.getX()) {
				writeICNSEntryPNG(tempStream, "ic13", ImageSize.SIZE_256x256.getX(), getImage(ImageSize.SIZE_256x256, images));
			}
			
			tempStream.flush();
			
			byte[] buffer = byteStream.toByteArray();
			// The length counts the 4-byte "icns" tag, this 4-byte length and all entries, so 5000
			// bytes of entries gives 5008.
			outputStream.writeInt(buffer.length + 8); // icns file size in bytes
			
			outputStream.write(buffer);
		} finally {
			outputStream.close();
		}
		return copyIconFile(iconsFolder, tempICNS, ".icns");
	}

	/**
	 * Writes two blocks: 32-bit ARGB pixels, then an 8-bit mask holding each pixel's alpha. Each
	 * block is a tag, a length that includes the 8 bytes of tag and length, then the data; for
	 * size 16 that gives 256*4+8 = 1032 and 256+8 = 264 bytes. getRGB reads a size-by-size square,
	 * so the resized image must cover it in both dimensions.
	 */
	private static void writeICNSEntryPixels(DataOutputStream out, String iconKeyType, String maskKeyType, int size, BufferedImage templateImage) throws Exception {
		BufferedImage image = templateImage;
		if (image.getWidth() != size) {
			image = Scalr.resize(image, Scalr.Method.ULTRA_QUALITY, size);
		}
		
		int pixels[] = image.getRGB(0, 0, size, size, null, 0, size);
		
		out.write(iconKeyType.getBytes());
		out.writeInt(pixels.length * 4 + 8); // block size in bytes
		for (int pixel : pixels) {
			out.writeInt(pixel);
		}

		out.write(maskKeyType.getBytes());
		out.writeInt(pixels.length + 8); // block size in bytes
		for (int pixel : pixels) {
			out.writeByte((byte) ((pixel >> 24) & 0xFF));
		}

	}

	/**
	 * Writes the tag, then a length equal to the PNG byte count plus 8, then the PNG bytes.
	 */
	private static void writeICNSEntryPNG(DataOutputStream out, String key, int size, BufferedImage imageTemplate) throws Exception {
		BufferedImage image = imageTemplate;
		if (image.getWidth() != size) {
			image = Scalr.resize(image, Scalr.Method.ULTRA_QUALITY, size);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(image, "PNG", baos);

		out.write(key.getBytes());
		byte[] buffer = baos.toByteArray();
		out.writeInt(buffer.length + 8); // block size in bytes
		out.write(buffer);
	}
	
	/**
	 * Sorts the caller's list in place before any lookup, because getImage and getBiggerImageData
	 * depend on that order.
	 */
	public static File createICO(File iconsFolder, List<ImageSizeData> images) throws Exception {
		if (images.size() == 0) {
			throw new IllegalArgumentException("Can not create icons with no image data");
		}
		File tempICO = File.createTempFile("windows","ico");
		
		// prepare data
		Collections.sort(images);
		List<BufferedImage> iconImages = new ArrayList<BufferedImage>();
		// the ICO gets up to five sizes: 256x256, 128x128, 64x64, 32x32, 16x16
		if (getBiggerImageData(images).getImageSize().getSize() == ImageSize.SIZE_256x256) {
			iconImages.add(getImage(ImageSize.SIZE_256x256, images));
		}
		if (getBiggerImageData(images).getImageSize().getSize() == ImageSize.SIZE_128x128 || getBiggerImageData(images).getImageSize().getSize() == ImageSize.SIZE_256x256) {
			iconImages.add(getImage(ImageSize.SIZE_128x128, images));
		}
		iconImages.add(getImage(ImageSize.SIZE_64x64, images));
		iconImages.add(getImage(ImageSize.SIZE_32x32, images));
		iconImages.add(getImage(ImageSize.SIZE_16x16, images));
		
		// write output file
		ICOEncoder.write(iconImages, tempICO);
		
		return copyIconFile(iconsFolder, tempICO, ".ico");
	}

	/**
	 * Names the target by the file's binary signature, so identical content maps to the same name.
	 * A failed rename is retried up to three more times 150 ms apart, and the file is then copied
	 * instead. An interrupt during the wait throws InterruptedException.
	 */
	public static File copyIconFile(File iconRepository, File icnsSource,
			String extension) throws IOException, InterruptedException {
		String filename = BinarySignatureService
				.calculateBinarySignature(icnsSource); 
		File icnsFile = new File(iconRepository, filename + extension);
		
		boolean success = icnsSource.renameTo(icnsFile);
		if (!success) {
			// retry the rename a few times before falling back to a copy
			int counter = 0;
			while (!success && counter < 3) {
				Thread.sleep(150);
				success = icnsSource.renameTo(icnsFile);
				counter++;
			}
			if (!success) {
				PlatformServices.getInstance().copyFile(icnsSource, icnsFile, new NullProgressMonitor());
			}
		}
		return icnsFile;
	}
	
	/**
	 * Returns the exact-width entry if one is present, otherwise the largest image scaled to that
	 * width.
	 */
	private static BufferedImage getImage(ImageSize size, List<ImageSizeData> images) throws Exception {
		ImageSizeData data = getImageSizeData(size, images);
		if (data != null) {
			return data.getSourceImage();
		}
		
		return getScaledImage(getBiggerImageData(images).getSourceImage(), size.getX());
	}

	private static ImageSizeData getBiggerImageData(List<ImageSizeData> images) {
		return images.get(images.size() - 1);
	}
	
	/**
	 * Binary search by width over an ascending list. With widths 16, 32, 64 and key 48, mid 32
	 * moves lo to 2, then mid 64 moves hi to 1, the loop ends and null is returned.
	 */
	private static ImageSizeData getImageSizeData(ImageSize size, List<ImageSizeData> images) {
		int lo = 0;
		int hi = images.size() - 1;
		int mid = (lo + hi) / 2;
		ImageSizeComparator comparator = new ImageSizeComparator();
		ImageSizeData data = null; 		
		while (lo <= hi) {
			// Key is in a[lo..hi] or not present.
			data = images.get(mid);
			int direction = comparator.compare(size, data.getImageSize().getSize());
			if (direction < 0) {
				hi = mid - 1;
			} else if (direction > 0) {
				lo = mid + 1;
			} else {
				return data;
			}
			mid = (lo + hi) / 2;
		}
		
		return null;
	}
	
	/**
	 * Resizes only when the width differs; Scalr fits the image within size and keeps its aspect
	 * ratio.
	 */
	private static BufferedImage getScaledImage(BufferedImage image, int size) throws Exception {

		BufferedImage biggerImage = image;
		if (biggerImage.getWidth() != size) {
			biggerImage = Scalr.resize(biggerImage, Scalr.Method.ULTRA_QUALITY, size);
		}
		
		return biggerImage;		
	}
	
}
