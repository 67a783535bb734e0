package za.co.cyrezo.android.data8ta.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;

/**
 * Two-level bitmap cache: an LRU in memory sized in kilobytes, backed by a disk cache. Both are
 * static and shared by every instance.
 */
public class Data8taCache {

	// Disk cache size
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

	public static final String DISK_CACHE_SUBDIR = "thumbnails";

	private static DiskLruImageCache sDiskLruCache;

	private static LruCache<String, Bitmap> sMemoryCache;

	private final static Object sDiskCacheLock = new Object();
	/**
	 * Readers wait while this is true. InitDiskCacheTask sets it to false once the disk cache
	 * exists.
	 */
	private static boolean sDiskCacheStarting = true;

	private Context mCon;

	public Data8taCache(Context con) {

		mCon = con;

		// Maximum memory available to the app, in kilobytes.
		final int memClass = (int)(Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;

		sMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

		File cacheDir = getDiskCacheDir(mCon, DISK_CACHE_SUBDIR);
		new InitDiskCacheTask().execute(cacheDir);
	}

	/**
	 * Creates a unique subdirectory of the designated app cache directory. Tries to use external
	 * but if not mounted, falls back on internal storage.
	 * 
	 * @param context
	 *          The context to use
	 * @param uniqueName
	 *          A unique directory name to append to the cache dir
	 * @return The cache dir
	 */
	private static File getDiskCacheDir(Context context, String uniqueName) {

		String cachePath = null;

		// Check if media is mounted, if so, try and use
		// external cache dir
		// otherwise use internal cache dir
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (context.getExternalCacheDir() != null) {
				cachePath = context.getExternalCacheDir().getPath();
			}
		} else {
			if (context.getCacheDir() != null) {
				cachePath = context.getCacheDir().getPath();
			}
		}

		return new File(cachePath + File.separator + uniqueName);
	}

	private String createCacheKey(String value) {
		String key = value.toLowerCase().replaceAll("[^a-z0-9_-]", "");

		if (key.length() > 64) {
			key = key.substring(key.length() - 64, key.length());
		}

		return key;
	}

	public Bitmap getBitmapFromMemCache(String key) {

		key = createCacheKey(key);

		return sMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {

		key = createCacheKey(key);

		// Read from disk cache
		synchronized (sDiskCacheLock) {
			// Wait for disk cache to initialize
			while (sDiskCacheStarting) {

				try {
					sDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}

			if (sDiskLruCache != null) {
				try {

					return sDiskLruCache.getBitmap(key);
				} catch (Exception e) {
					Log.d("telkom mobile", "Error getting bitmap from diskCache - " + e.getMessage());
				}
			}
		}

		return null;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {

		// getBitmapFromMemCache normalises the key again. Normalising an already normalised key
		// leaves it unchanged.
		key = createCacheKey(key);
		// Add to memory cache
		if (getBitmapFromMemCache(key) == null) {

			sMemoryCache.put(key, bitmap);
			Log.d("MemoryCache", "adding image to memory cache - " + key);
		}

		// Also add to disk cache
		try {
			synchronized (sDiskCacheLock) {
				// Only writes when no entry exists, so an image is stored on disk once.
				if (sDiskLruCache != null && sDiskLruCache.getBitmap(key) == null) {

					sDiskLruCache.put(key, bitmap);
					Log.d("DiskCache", "adding image to disk cache - " + key);
				}
			}
		} catch (Exception e) {
			Log.d("DiskCache", "Error adding bitmap to diskCache - " + e.getMessage());
		}
	}

	private class InitDiskCacheTask extends AsyncTask<File, Void, Void> {

		@Override
		protected Void doInBackground(File... params) {

			synchronized (sDiskCacheLock) {

				// Disk entries are stored as JPEG at quality 70.
				sDiskLruCache = new DiskLruImageCache(mCon, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);
				// The flag changes and notifyAll runs inside the lock, so every waiting reader
				// wakes and sees the cache.
				sDiskCacheStarting = false;
				sDiskCacheLock.notifyAll();
			}

			return null;
		}
	}
}
