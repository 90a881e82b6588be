/*
 * Two-level cache for one ImageFetcher: an LruCache of bitmaps bounded in kilobytes, and a disk
 * folder from Context.getDir whose file names come from the URL's hash. ImageCacheParams gathers
 * the folder and the size before construction, and close clears only memory.
 */
package com.brivevo.ctplib.bitmap.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;

/**
 * The caches of one ImageFetcher: decoded bitmaps in memory, keyed by URL, and the downloaded
 * files in a private folder of the app, each named after its URL's hash.
 */
public class ImageCache {

	private LruCache<String, Bitmap> mMemoryCache;
	private String mDiskCacheDirName;
	private File mDiskCacheDir;

	public ImageCache(ImageCacheParams cacheParams) {
		mDiskCacheDirName = cacheParams.diskCacheDirName;
		mDiskCacheDir = cacheParams.diskCacheDir;
		// LruCache rejects a maximum of 0, so setMemCacheSizePercent must be called on the params
		// before this constructor.
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			/**
			 * Sizes are in kilobytes, like the cache's maximum.
			 */
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Example: a 100x100 ARGB_8888 bitmap has 400 row bytes, so 40000 / 1024 counts as
				// 39.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	public void addBitmapToMemCache(String data, Bitmap bitmap) {
		mMemoryCache.put(data, bitmap);
	}

	public String getDiskCacheDirName() {
		return mDiskCacheDirName;
	}

	/**
	 * The file that holds (or will hold) the download of data.
	 */
	public File getDiskCacheFile(String data) {
		// toHexString treats the hash as unsigned, so a hash of -1 gives "ffffffff".
		return new File(mDiskCacheDir, Integer.toHexString(data.hashCode()));
	}

	/**
	 * Drops the bitmaps kept in memory; the files stay for the next time.
	 */
	public void close() {
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		String diskCacheDirName;
		File diskCacheDir;
		/** Memory cache size in kilobytes. */
		int memCacheSize;

		/**
		 * @param diskCacheDirName the name of the app's private folder (Context.getDir) that
		 *            keeps the downloaded files.
		 */
		public ImageCacheParams(Context context, String diskCacheDirName) {
			this.diskCacheDirName = diskCacheDirName;
			this.diskCacheDir = context.getDir(diskCacheDirName, Context.MODE_PRIVATE);
		}

		/**
		 * Sets the memory cache size to a share of the app's maximum heap, e.g. 0.13 for 13%.
		 */
		public void setMemCacheSizePercent(float percent) {
			// With 0.13 and a 64 MB heap this comes to about 8520 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

}
