package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Keeps downloaded images in a cache folder of the show's files directory, one file per URL
 * (named after the URL's hash).
 */
public class ImageCaching {
	public interface CacheListener {
		/** Called on the main thread once the download ended; file is null when it failed. */
		void onCached(String url, File file);
	}

	static File cacheFile(Context ctx, String url) {
		return new File(new File(ShellUtils.getFilesDir(ctx), "imagecache"), Integer.toHexString(url.hashCode()));
	}

	/** Downloads the URL into the cache on a background thread, then calls the listener (may be null). */
	public static void cacheURL(final Context ctx, final String url, final CacheListener listener) {
		final File file = cacheFile(ctx, url);
		new Thread(new Runnable() {
			public void run() {
				final boolean ok = download(url, file);
				if (listener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							listener.onCached(url, ok ? file : null);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The cached image of the URL, or null when it is not cached. With download set, a missing
	 * image is fetched first on the calling thread.
	 */
	public static Bitmap imageForURL(Context ctx, String url, boolean download) {
		File file = cacheFile(ctx, url);
		if (!file.exists() && download) {
			download(url, file);
		}
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	private static boolean download(String url, File file) {
		File tmp = new File(file.getPath() + ".part");
		try {
			file.getParentFile().mkdirs();
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return tmp.renameTo(file);
		} catch (Exception e) {
			tmp.delete();
			FMApplication.handleSilentException(e);
			return false;
		}
	}
}
