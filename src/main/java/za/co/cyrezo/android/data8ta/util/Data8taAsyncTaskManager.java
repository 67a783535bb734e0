package za.co.cyrezo.android.data8ta.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import za.co.cyrezo.android.data8ta.R;

/**
 * Loads a bitmap into an ImageView from the memory cache, then the disk cache, and only downloads
 * it when both miss.
 */
public class Data8taAsyncTaskManager {

	/**
	 * Static, so each constructor call replaces the cache used by every instance and by
	 * DownloadImageTask.
	 */
	private static Data8taCache sCache;

	/**
	 * Generates the Data8ta Cache object.
	 * 
	 * @param con
	 */
	public Data8taAsyncTaskManager(Context con) {
		sCache = new Data8taCache(con);
	}

	/**
	 * Calls the relevant methods for loading a bitmap into an ImageView from either Memory/ Disc/ Web.
	 * 
	 * @param con
	 * 				Calling Context.
	 * @param iconUrl
	 * 				Url of the Image to be displayed/saved.
	 * 
	 * @param imageView
	 * 				The image view to display the image.
	 */
	public void loadBitmapIntoImageView(Context con, String iconUrl, ImageView imageView) {

		// A false result means the view already has a task for this same url, so no new lookup or
		// download starts.
		if (cancelPotentialWork(iconUrl, imageView)) {
			Bitmap bitmap = sCache.getBitmapFromMemCache(iconUrl);

			if (bitmap != null) {

				imageView.setImageBitmap(bitmap);
				Log.d("telkom mobile", "load image from memory cache - " + iconUrl);
			} else {

				// The task reads the disk cache, off the UI thread, and downloads only when that
				// misses too.
				DownloadImageTask task = new DownloadImageTask(imageView, con);
				// The drawable has no bitmap. It exists to carry a weak link to the task, so
				// later calls can find that task from the view.
				AsyncDrawable asyncDrawable = new AsyncDrawable(con.getResources(), null, task);
				imageView.setImageDrawable(asyncDrawable);
				// The drawable is set before execute, so onPostExecute can match this task
				// against the view.
				task.execute(iconUrl);
			}
		}
	}

	/**
	 * Returns the AsyncTask Used to load the Image.
	 * 
	 * @param imageView
	 * 			Target ImageView
	 * 
	 * @return {@link DownloadImageTask}
	 * 
	 * */
	private static DownloadImageTask getDownloadImageTask(ImageView imageView) {

		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();

			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Method to cancel download if it has already been started.
	 * 
	 * @param data
	 * 			String to be loaded in the the ImageView
	 * 
	 * @param imageView
	 * 			Target ImageView
	 * 
	 * @return boolean
	 * 			Representing whether operation was cancelled
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		final DownloadImageTask downloadImageTask = getDownloadImageTask(imageView);
		boolean result = true;

		if (downloadImageTask != null) {
			final String bitmapUrl = downloadImageTask.urlDisplay;

			// urlDisplay stays null until doInBackground runs. A task that is still pending is
			// therefore cancelled, even for the same url.
			if (bitmapUrl == null || !bitmapUrl.equals(data)) {
				downloadImageTask.cancel(true);
			} else {
				result = false; // The same work is already in progress.
			}
		}

		return result;
	}

	/**
	 * To handle concurrency issue within ListViews.
	 */
	static class AsyncDrawable extends BitmapDrawable {

		/**
		 * Held weakly, so the drawable does not keep a finished task alive.
		 */
		private final WeakReference<DownloadImageTask> downloadImageTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, DownloadImageTask downloadImageTask) {
			super(res, bitmap);
			downloadImageTaskReference = new WeakReference<DownloadImageTask>(downloadImageTask);
		}

		public DownloadImageTask getBitmapWorkerTask() {
			return downloadImageTaskReference.get();
		}
	}

	private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		private String urlDisplay = null;
		private Context mCon;
		/**
		 * Held weakly, so the task does not keep the view alive. The view may be gone by
		 * onPostExecute.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public DownloadImageTask(ImageView imageView, Context con) {
			mCon = con;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			urlDisplay = urls[0];
			// This call blocks until the disk cache has finished initialising.
			Bitmap icon = sCache.getBitmapFromDiskCache(urlDisplay);

			if (icon != null) {
				Log.d("DiskCache", "load image from disc cache - " + urlDisplay);
				return icon;
			}

			try {

				// The decode target is 400x400, capped at the screen width. For example, a 320 px
				// wide screen gives 320x320.
				int surfaceViewWidth = 400;
				int surfaceViewHeight = 400;

				// Get the dimensions of the View
				DisplayMetrics metrics = mCon.getResources().getDisplayMetrics();

				if (metrics.widthPixels < surfaceViewWidth) {

					surfaceViewWidth = metrics.widthPixels;
					surfaceViewHeight = metrics.widthPixels;
				}

				icon = Utils.decodeSampledBitmapFromURL(mCon.getResources(), urlDisplay, surfaceViewWidth,
						surfaceViewHeight);

				sCache.addBitmapToCache(urlDisplay, icon);
			} catch (Exception e) {

				// Any failure, including decode or cache errors, gives the bundled default image.
				// That image is not cached.
				icon = BitmapFactory.decodeResource(mCon.getResources(), R.drawable.default_image);
			}

			return icon;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// A cancelled task never touches the view.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final DownloadImageTask downloadImageTask = getDownloadImageTask(imageView);

				// The bitmap is applied only while the view still shows this task's drawable. A
				// view that was rebound to another task keeps that task's result.
				if (this == downloadImageTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
