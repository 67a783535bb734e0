/*
 * Stores and loads bitmaps through a DiskLruCache opened once in the constructor. put compresses a
 * bitmap into the entry's single stream and commits it, and getBitmap decodes that stream back.
 * Each key holds exactly one value, so both methods use stream index 0.
 */
package za.co.cyrezo.android.data8ta.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmaps on disk, under the app's cache directory, compressed in the given format and quality.
 * Keys must be 1 to 64 of [a-z0-9_-].
 */
public class DiskLruImageCache {

	private DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat;
	private int mCompressQuality;

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
		try {
			// One stream per entry; an open failure is rethrown unchecked, so the constructor
			// declares no IOException.
			mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), 1, 1, diskCacheSize);
			mCompressFormat = compressFormat;
			mCompressQuality = quality;
		} catch (IOException e) {
			throw new IllegalStateException("Unable to open the disk cache", e);
		}
	}

	public void put(String key, Bitmap bitmap) throws IOException {
		DiskLruCache.Editor editor = mDiskCache.edit(key);
		if (editor == null) {
			return; // another edit of this entry is in progress
		}
		OutputStream out = editor.newOutputStream(0);
		try {
			if (bitmap.compress(mCompressFormat, mCompressQuality, out)) {
				// The stream is closed before commit so every compressed byte is written, and
				// flush then records the committed entry in the cache's journal.
				out.close();
				editor.commit();
				mDiskCache.flush();
			} else {
				out.close();
				editor.abort();
			}
		} catch (IOException e) {
			editor.abort();
			throw e;
		}
	}

	public Bitmap getBitmap(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
		if (snapshot == null) {
			return null;
		}
		InputStream in = snapshot.getInputStream(0);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			snapshot.close();
		}
	}
}
