/*
 * Adds no behaviour to ImageView and has only the context constructor, so it must be built in code
 * rather than inflated from XML.
 */
package com.brivevo.ctplib.bitmap.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ImageView of the image galleries, reused as their convertView. ImageFetcher keeps the load
 * bound to it in its tag and drops that load when the view is given another image.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

}
