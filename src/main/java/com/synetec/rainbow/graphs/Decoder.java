/*
 * Decodes an image file to a bitmap of exactly the asked size: a bounds-only pass, a subsampled
 * decode, then a scale. A file that does not decode gives null.
 */
package com.synetec.rainbow.graphs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Decoder {

	/**
	 * Decodes an image file to width x height, subsampling a large file while decoding.
	 * @return null when the file is no image
	 */
	public static Bitmap decode(File file, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// the largest power of two that keeps both sides at least as large as asked
		int sample = 1;
		// From 400x300 asked as 60x60, sample goes to 2, then to 4 (100x75), and stops there
		// because 400/8 is under 60.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
		if (decoded == null) {
			return null;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
		// createScaledBitmap can hand back the source itself when no scaling is needed, and
		// recycling it then would spoil the result.
		if (scaled != decoded) {
			decoded.recycle();
		}
		return scaled;
	}
}
