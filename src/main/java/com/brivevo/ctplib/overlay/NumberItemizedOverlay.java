/*
 * Draws one numbered map marker: a background bitmap pinned above a geographic point, with the
 * number in white over it, and the point is projected again on every draw.
 */
package com.brivevo.ctplib.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class NumberItemizedOverlay extends Overlay {

	private int number;
	private GeoPoint geoPoint;
	private Context context;
	private Bitmap background;

	/**
	 * 
	 * @param context
	 * @param number
	 *            the number to display
	 * @param geoPoint
	 * @param background
	 *            the bitmap to use for the background
	 */
	public NumberItemizedOverlay(Context context, int number, GeoPoint geoPoint,
			Bitmap background) {

		super(context);
		this.context = context;
		this.number = number;
		this.geoPoint = geoPoint;
		this.background = background;

	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		Point screenPoint = new Point();
		mapView.getProjection().toPixels(geoPoint, screenPoint);

		// The bitmap's bottom center sits on the point: a 40x60 bitmap at pixel (100,200) gets its
		// top-left corner at (80,140).
		canvas.drawBitmap(background, screenPoint.x - background.getWidth() / 2, screenPoint.y
				- background.getHeight(), null);

		Paint textPaint = new Paint();
		textPaint.setColor(context.getResources().getColor(android.R.color.white));
		textPaint.setTextSize(18);
		// Text starts at the bitmap's left edge with its baseline at half height; the same example
		// gives x=80 and baseline y=170.
		canvas.drawText("" + number, screenPoint.x - background.getWidth() / 2, screenPoint.y
				- background.getHeight() / 2, textPaint);

	}

}
