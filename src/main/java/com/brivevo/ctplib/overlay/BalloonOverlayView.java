package com.brivevo.ctplib.overlay;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivevo.ctplib.R;

import org.osmdroid.views.overlay.OverlayItem;

/**
 * A view representing a MapView marker information balloon.
 */

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	/**
	 * View elements.
	 */
	protected LinearLayout balloonLayout;
	protected TextView title;
	protected TextView snippet;
	protected TextView subtype;
	protected ImageView imgclose;
	protected LayoutInflater layoutinflater;
	protected View balloonview;

	/**
	 * Subclasses override this to inflate another layout. It is called from the constructor,
	 * before any subclass field is set, and the layout must contain every id looked up below.
	 */
	protected int getIdView() {
		return R.layout.window_balloon_overlay;
	};

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context   - The activity context.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
	 *            when rendering this view.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// Adds 10 px on each side, and the bottom padding lifts the balloon by balloonBottomOffset
		// pixels.
		setPadding(10, 0, 10, balloonBottomOffset);

		balloonLayout = new LinearLayout(context);
		balloonLayout.setVisibility(VISIBLE);

		layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With balloonLayout as root, the layout is attached to it and balloonLayout itself is
		// returned, so the lookups below search inside it.
		balloonview = layoutinflater.inflate(getIdView(), balloonLayout);

		title = (TextView) balloonview.findViewById(R.id.balloon_item_title);
		snippet = (TextView) balloonview.findViewById(R.id.balloon_item_snippet);
		subtype = (TextView) balloonview.findViewById(R.id.text_subtype);

		// Title and snippet stay hidden until setData shows them.
		title.setVisibility(GONE);
		snippet.setVisibility(GONE);

		imgclose = (ImageView) balloonview.findViewById(R.id.close_img_button);

		imgclose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Close hides only the inner layout and the frame stays attached; the next setData
				// makes it visible again.
				balloonLayout.setVisibility(GONE);
			}
		});

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(balloonLayout, params);
	}

	/**
	 * Sets the view data from a given overlay item.
	 * 
	 * @param item - The overlay item containing the relevant view data (title
	 *            and snippet).
	 */
	public void setData(Item item, Context mContext) {
		// Shows the balloon again in case the close button hid it.
		balloonLayout.setVisibility(VISIBLE);
		// A null or empty title hides the view instead of leaving a blank line.
		if (item.getTitle() != null && item.getTitle().length() > 0) {
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(GONE);
		}

		// The subtype text is only set for place items; for any other item the previous text
		// stays.
		if(item instanceof PlaceOverlayItem){
			PlaceOverlayItem placeItem = (PlaceOverlayItem) item;
			subtype.setText("Subtype "+placeItem.getPlace().getSubtypeId());
		}

		if (item.getSnippet() != null && item.getSnippet().length() > 0) {
			snippet.setVisibility(VISIBLE);
			snippet.setText(item.getSnippet());
		}else{
			snippet.setVisibility(GONE);
		}

	}

}
