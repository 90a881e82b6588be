/*
 * Feeds a Gallery with bitmaps, each item as wide as the screen. A null bitmap shows the
 * "empty_image_logo" placeholder. Item views are reused through a holder.
 */
package com.brivevo.ctplib.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.util.ResourcesUtils;

public class PlaceBigGalleryAdapter extends ArrayAdapter<Bitmap> {

	private Context context;
	private int screenWidth;
	private Drawable emptyDrawable;

	public PlaceBigGalleryAdapter(Context context, Bitmap[] imageArr) {
		super(context, 0, imageArr);

		this.context = context;
		// The screen width is measured once, from the default display, when the adapter is built;
		// the context must be an Activity.
		this.screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		this.emptyDrawable = ResourcesUtils.getResourceDrawable(context, "empty_image_logo");

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Bitmap currBitmap = getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			Activity activity = (Activity) context;
			LayoutInflater inflater = activity.getLayoutInflater();

			convertView = inflater.inflate(R.layout.place_big_gallery_item,
					null);

			holder = new ViewHolder();
			holder.llRoot = (LinearLayout) convertView
					.findViewById(R.id.ll_place_big_gallery_item_root);
			holder.iv = (ImageView) convertView
					.findViewById(R.id.iv_place_gallery_item);

			// The gallery layout params are set only when a view is inflated; recycled views keep
			// theirs.
			holder.llRoot.setLayoutParams(new Gallery.LayoutParams(screenWidth,
					Gallery.LayoutParams.FILL_PARENT));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Null entries in the array all show the same placeholder drawable instance, loaded once
		// in the constructor.
		if (currBitmap == null) {
			holder.iv.setImageDrawable(emptyDrawable);
		} else {
			holder.iv.setImageBitmap(currBitmap);
		}

		return convertView;
	}

	private static class ViewHolder {
		LinearLayout llRoot;
		ImageView iv;
	}
}
