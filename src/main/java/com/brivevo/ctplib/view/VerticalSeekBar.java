/*
 * Gets vertical behaviour by swapping width and height wherever SeekBar sees them: in measuring,
 * in size changes and in drawing. Touch Y is mapped to progress directly.
 */
package com.brivevo.ctplib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid out, drawn and dragged vertically, with the maximum at the top and 0 at the
 * bottom. The horizontal bar is drawn on a canvas turned by -90 degrees, so its width is the
 * vertical track length and a thumb's width is its length along the track.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The horizontal bar inside gets the height as its width.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// super measured with the swapped specs, so its results are swapped back to give the
		// vertical size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// After the turn, x grows upward; shifting by -getHeight() puts x = 0 on the bottom edge
		// and x = height on the top.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	/**
	 * Also places the thumb again, because SeekBar would place it along the view's width.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: with max 100 and height 400, a touch at y 100 gives 100 - 25 = 75, and a touch
		// at y 400 gives 0.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// The top edge is the maximum and the bottom edge 0; setProgress reports the change
			// to the OnSeekBarChangeListener.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			break;
		default:
			break;
		}
		// Always true, so the bar keeps the whole gesture, including the events it ignores.
		return true;
	}

}
