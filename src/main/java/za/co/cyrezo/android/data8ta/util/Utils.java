/*
 * Two static helpers: one downloads an image fully into memory and decodes it downsampled, and the
 * other sizes a video view to the screen width.
 */
package za.co.cyrezo.android.data8ta.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Utils {

	/**
	 * Downloads the image and decodes it scaled down by a power of two, so that it is no smaller
	 * than reqWidth x reqHeight. An undecodable image throws IOException.
	 */
	public static Bitmap decodeSampledBitmapFromURL(Resources res, String url, int reqWidth, int reqHeight) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(AuthenticationHelper.TIMEOUT_CONNECTION);
		connection.setReadTimeout(AuthenticationHelper.TIMEOUT_SOCKET);
		// The whole response is buffered because it is decoded twice, once for bounds and once for
		// pixels, and a network stream cannot be rewound.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		try {
			byte[] buff = new byte[5 * 1024];
			int len;
			while ((len = in.read(buff)) != -1) {
				bytes.write(buff, 0, len);
			}
		} finally {
			in.close();
		}
		byte[] data = bytes.toByteArray();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int inSampleSize = 1;
		// Doubles while halving once more still meets both targets. For example, a 1000x800 image
		// with 200x200 required gives 2 (500x400), then 4 (250x200); 8 would give only 125 wide,
		// so 4 is kept.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			throw new IOException("Not an image: " + url);
		}
		return bitmap;
	}

	/**
	 * Layout parameters that fill the screen's width and keep the video's aspect ratio.
	 */
	public static RelativeLayout.LayoutParams handleAspectRatio(Context con, MediaPlayer mp, VideoView videoView) {
		int width = con.getResources().getDisplayMetrics().widthPixels;
		// Multiplying before dividing keeps precision: a screen 1080 wide and a 640x360 video give
		// 388800 / 640 = 607. A video width of zero throws ArithmeticException.
		int height = width * mp.getVideoHeight() / mp.getVideoWidth();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}
}
