/*
 * Feeds a gallery with small bitmap thumbnails and reuses item views through a holder. A null
 * bitmap shows the "empty_image_logo" placeholder. The context must be an Activity, because views
 * are inflated with its layout inflater.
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
import android.widget.ImageView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.util.ResourcesUtils;

public class PlaceSmallGalleryAdapter extends ArrayAdapter<Bitmap> {

	private Context context;
	private Drawable emptyDrawable;

	public PlaceSmallGalleryAdapter(Context context, Bitmap[] imageArr) {
		super(context, 0, imageArr);

		this.context = context;
		// The placeholder is loaded once and shared by every null entry.
		this.emptyDrawable = ResourcesUtils.getResourceDrawable(context, "empty_image_logo");
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Bitmap currBitmap = getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			Activity activity = (Activity) context;
			LayoutInflater inflater = activity.getLayoutInflater();
			
			convertView = inflater.inflate(R.layout.place_small_gallery_item, null);

			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv_place_gallery_item);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled view may still show an earlier image, so both branches always set the image
		// again.
		if (currBitmap == null) {
			holder.iv.setImageDrawable(emptyDrawable);
		} else {
			holder.iv.setImageBitmap(currBitmap);
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView iv;
	}
}
