/*
 * Image loading pipeline: loadImage checks the memory cache, and on a miss tags the view with a
 * BitmapWorkerTask. The task waits while work is paused, downloads into the disk cache file when
 * it is absent, decodes a subsampled bitmap and stores it in memory. The view's tag ties each view
 * to its one pending task, so a reused view drops the old load and onPostExecute skips views that
 * have moved on. addImageCache must run before loadImage or closeCache. setPauseWork and
 * setExitTasksEarly set flags that the background threads read.
 */
package com.brivevo.ctplib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.brivevo.ctplib.bitmap.cache.ImageCache;
import com.brivevo.ctplib.util.ResourcesUtils;

import java.io.File;

/**
 * Loads images from URLs into ImageViews off the UI thread, scaled down to one size, through a
 * memory cache and a disk cache. While a load runs, the view shows the loading image.
 */
public class ImageFetcher {

	private Context mContext;
	private int mImageSize;
	private Bitmap mLoadingBitmap;
	private ImageCache mImageCache;
	/**
	 * Volatile because background tasks read it without taking a lock.
	 */
	private volatile boolean mExitTasksEarly = false;
	/**
	 * Guarded by mPauseWorkLock; tasks wait on that lock while this is true.
	 */
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	/**
	 * @param imageSize the size in pixels that both sides of a decoded image are brought near to
	 *            (not below).
	 */
	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	/**
	 * Must be called before loadImage. The cache is the fetcher's own; fragmentManager is not
	 * used to keep it across configuration changes.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * Shows the image at data (a URL) in imageView: at once from memory, otherwise after a
	 * background load from the disk cache or the network. A load still pending for another URL
	 * on the same (reused) view is dropped.
	 */
	public void loadImage(Object data, ImageView imageView) {
		String url = String.valueOf(data);
		BitmapWorkerTask pendingTask = (BitmapWorkerTask) imageView.getTag();
		if (pendingTask != null) {
			// Adapters ask for the same position many times; the load already on its way stays.
			if (pendingTask.mUrl.equals(url)) {
				return;
			}
			// cancel(true) interrupts a task that is waiting for the pause to end, and AsyncTask
			// then skips onPostExecute for it.
			pendingTask.cancel(true);
			imageView.setTag(null);
		}
		// A memory hit is set at once on the UI thread, with no task and no tag.
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			BitmapWorkerTask task = new BitmapWorkerTask(url, imageView);
			imageView.setTag(task);
			// If the load fails, onPostExecute leaves this loading image in place.
			imageView.setImageBitmap(mLoadingBitmap);
			task.execute();
		}
	}

	/**
	 * While true, loads that have not started yet wait.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Wakes every task blocked in doInBackground's wait so it rechecks the flag.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * While true, loads that have not reached the network or disk yet end without an image.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Each file is complete in the disk cache as soon as its download ends, so nothing is held
	 * back to be written here.
	 */
	public void flushCache() {
	}

	public void closeCache() {
		mImageCache.close();
	}

	/**
	 * Decodes the file with the largest power-of-two subsampling that keeps both sides at least
	 * mImageSize; null if the file is not an image.
	 */
	private Bitmap decodeSampledBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Doubles the factor while one more halving still leaves both sides at least mImageSize. A
		// 1000x800 file with mImageSize 200 stops at 4, giving 250x200, because 8 would make the
		// width 125.
		while (options.outWidth / (options.inSampleSize * 2) >= mImageSize
				&& options.outHeight / (options.inSampleSize * 2) >= mImageSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		private final ImageView mImageView;

		public BitmapWorkerTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				// An interrupt from cancel(true) ends the wait; the loop then sees isCancelled and
				// stops waiting.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (isCancelled() || mExitTasksEarly) {
				return null;
			}
			// The file is named after the URL, and if it already exists it is decoded without
			// being downloaded again.
			File file = mImageCache.getDiskCacheFile(mUrl);
			// The download returns "" when it fails, and deletes a partly written file.
			if (!file.exists() && ResourcesUtils.downloadImageResource(mContext, mUrl,
					mImageCache.getDiskCacheDirName(), file.getName()).length() == 0) {
				return null;
			}
			Bitmap bitmap = decodeSampledBitmap(file.getPath());
			if (bitmap != null) {
				// Only successful decodes are kept, so a failed decode is tried again from the
				// disk file on the next loadImage.
				mImageCache.addBitmapToMemCache(mUrl, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The view may have been given another URL meanwhile.
			if (mImageView.getTag() == this) {
				mImageView.setTag(null);
				if (bitmap != null) {
					mImageView.setImageBitmap(bitmap);
				}
			}
		}
	}

}
