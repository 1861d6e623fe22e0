/*
 * Decodes an image from the APK assets or from a file path into a Texture that holds a tightly
 * packed RGBA byte array for the native renderer. Both public loaders open a stream, pass it to
 * loadTextureFromStream and close it in finally. Both return null on any open or decode failure.
 */
package tw.net.quavalin.airpass.ar;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image data handed to the native renderer: mWidth * mHeight pixels, four bytes each, in R, G,
 * B, A order, rows from the top of the image down. The colours are not premultiplied by alpha.
 */
public class Texture {

	public int mWidth;
	public int mHeight;
	public byte[] mData;

	/**
	 * Reads an image from the APK's assets. Returns null when the asset is missing or cannot be
	 * decoded.
	 */
	public static Texture loadTextureFromApk(String fileName, AssetManager assets) {
		InputStream inputStream = null;

		try {
			// ACCESS_BUFFER asks the asset manager for fast in-memory access to the whole asset.
			inputStream = assets.open(fileName, AssetManager.ACCESS_BUFFER);
			return loadTextureFromStream(inputStream);
		} catch (IOException e) {
			ARLog.e("Failed to load texture '" + fileName + "' from APK: " + e.getMessage());
			return null;
		} finally {
			// When open failed, inputStream is still null and closeQuietly skips it.
			closeQuietly(inputStream);
		}
	}

	/**
	 * Reads an image from a file. Returns null when the file is missing, unreadable or not an
	 * image.
	 */
	public static Texture loadTextureFromAbsolutePath(String path) {
		InputStream inputStream = null;

		try {
			inputStream = new FileInputStream(path);
			return loadTextureFromStream(inputStream);
		} catch (IOException e) {
			ARLog.e("Failed to load texture '" + path + "': " + e.getMessage());
			return null;
		} finally {
			closeQuietly(inputStream);
		}
	}

	private static Texture loadTextureFromStream(InputStream inputStream) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_8888 keeps eight bits per channel, instead of a smaller config the decoder might
		// pick.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream), null, options);
		if (bitmap == null) {
			ARLog.e("Texture: the data could not be decoded as an image");
			return null;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// getPixels gives non-premultiplied ARGB ints, whatever the bitmap's own config is.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The pixels are already copied, so the bitmap's memory is freed now rather than left for
		// the garbage collector.
		bitmap.recycle();

		byte[] data = new byte[width * height * 4];
		for (int i = 0; i < pixels.length; i++) {
			int colour = pixels[i];
			// Each ARGB int is reordered into RGBA bytes: 0x80FF4020 gives R 0xFF, G 0x40, B 0x20
			// and A 0x80.
			data[i * 4] = (byte) ((colour >>> 16) & 0xff);		// R
			data[i * 4 + 1] = (byte) ((colour >>> 8) & 0xff);	// G
			data[i * 4 + 2] = (byte) (colour & 0xff);			// B
			data[i * 4 + 3] = (byte) ((colour >>> 24) & 0xff);	// A
		}

		Texture texture = new Texture();
		texture.mWidth = width;
		texture.mHeight = height;
		texture.mData = data;
		return texture;
	}

	private static void closeQuietly(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				ARLog.d("[Ignore] Closing texture stream failed: " + e.getMessage());
			}
		}
	}
}
