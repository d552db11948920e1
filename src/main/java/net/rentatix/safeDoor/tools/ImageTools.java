/*
 * Two picture helpers. One writes a bitmap as a PNG to a path, creating any missing folders. The
 * other first reads only the image size, then decodes the file scaled down by a power of two.
 */
package net.rentatix.safeDoor.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves pictures to storage and reads them back scaled down.
 */
public class ImageTools {

	public static void savePhotoToSDCard(Bitmap photoBitmap, String path) {
		if (photoBitmap == null) {
			return;
		}
		File file = new File(path);
		// getParentFile is null for a bare file name, so the path must include a folder.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// A write failure is only logged.
			e.printStackTrace();
		}
	}

	// 按给定的宽高缩小解码图片
	public static Bitmap convertToBitmap(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int scale = 1;
		// For example, a 4000x3000 image for 1000x700 doubles to 2, then to 4 because 1000 and 750
		// still fit, then stops because 500 is below 1000, so it decodes at 1000x750.
		while (opts.outWidth / (scale * 2) >= w && opts.outHeight / (scale * 2) >= h) {
			scale *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, opts);
	}
}
