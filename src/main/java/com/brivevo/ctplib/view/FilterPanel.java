/*
 * A full-screen overlay that slides a filter list down from above the screen over a dimmed
 * background and, when dismissed, reports which categories and subcategories remain unfiltered
 * plus an optional distance. generateFilterAdapter supplies the type list and subtype map that
 * both the expandable list and the active-id queries read. show() and hide() run paired slide and
 * fade animations with the panel disabled. The end of the fade-in re-enables it. The end of the
 * fade-out sets it GONE and calls the hide listener. The Save button leads to hide().
 */
package com.brivevo.ctplib.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.adapter.FilterAdapter;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.util.ResourcesUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterPanel extends FrameLayout {

	/**
	 * Must be an Activity, because initVariables casts it to read the display height.
	 */
	private Context context;

	// dims
	private int screenHeight;

	// animations and listeners
	private Animation fadeIn, fadeOut, translateIn, translateOut;
	/**
	 * Milliseconds shared by all four animations, so the slide and the fade finish together.
	 */
	private static final int ANIM_DURATION = 800;
	/**
	 * Fade-in completion ends the disabled state that show() set before starting the animations.
	 */
	private Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			setEnabled(true);
		}

	};
	/**
	 * Runs after the hide animation. The panel leaves the layout and, if a listener is set,
	 * receives the unfiltered type ids, their unfiltered subtype ids and getDistance(). These are
	 * computed now, not when hide() was called.
	 */
	private Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			setVisibility(GONE);
			if (hideListener != null) {
				ArrayList<Long> activeTypeIdList = getActiveTypeIdList();
				ArrayList<Long> activeSubtypeIdList = getActiveSubtypeIdList(activeTypeIdList);
				hideListener.onPanelHide(activeTypeIdList, activeSubtypeIdList,
						getDistance());
			}
		}

	};

	// UI
	private LinearLayout llBackground;
	private LinearLayout llContent;
	private ExpandableListView elvFilter;
	private Button btnSave;
	private FilterAdapter filterAdapter;
	private LinearLayout llDist;
	private TextView tvMaxDist, tvMinDist;
	private SeekBar sBarDist;

	private ArrayList<YellowPagesType> typeList;
	private HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap;

	/**
	 * Set immediately by show() and hide(), not when the animations end; hide() does nothing while
	 * it is false.
	 */
	private boolean isFilterVisible;

	/**
	 * Whether the distance box is shown; getDistance returns -1 while this is false.
	 */
	private boolean showDistContr;

	// listeners
	private OnPanelHideListener hideListener;

	public FilterPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public FilterPanel(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Order matters: the layout must be inflated before initVariables looks up child views, and
	 * initAnimations needs the screenHeight that initVariables reads.
	 */
	private void init() {
		View.inflate(context, R.layout.filter_panel, this);
		// visibility
		setVisibility(GONE);
		// variables
		initVariables();
		// listeners
		initListeners();
		// initAnimations
		initAnimations();
		// setUI settings
		setUISettings();
	}

	private void initVariables() {
		// Display height in pixels, used as the slide distance so the content starts or ends fully
		// above the screen.
		screenHeight = ((Activity) context).getWindow().getWindowManager()
				.getDefaultDisplay().getHeight();

		isFilterVisible = false;

		// Start empty, so the active-id queries return empty lists until generateFilterAdapter
		// supplies data.
		typeList = new ArrayList<YellowPagesType>();
		subtypeMap = new HashMap<Long, ArrayList<YellowPagesSubtype>>();

		showDistContr = false;

		llBackground = (LinearLayout) findViewById(R.id.ll_filter_pan_back);

		llContent = (LinearLayout) findViewById(R.id.ll_filter_pan_content);

		elvFilter = (ExpandableListView) findViewById(R.id.elv_filter_panel);
		// set the divider color
		ColorDrawable cd = new ColorDrawable(ResourcesUtils.getBGColor(context,
				"divider_filter"));
		// One drawable serves as both the group and the child divider.
		elvFilter.setDivider(cd);
		elvFilter.setChildDivider(cd);

		btnSave = (Button) findViewById(R.id.btn_filter_panel_save);
		// Rounded gradient built once and set as the background of both the Save button and the
		// distance box.
		Drawable bg_drawable = ResourcesUtils.getBGGradientDrawable(context,
				"bg_btn_save", context.getResources().getDimension(
						R.dimen.radius10), GradientDrawable.Orientation.TOP_BOTTOM);
		btnSave.setBackgroundDrawable(bg_drawable);
		btnSave.setTextColor(ResourcesUtils.getTextColor(context,
				"text_btn_save"));

		llDist = (LinearLayout) findViewById(R.id.ll_filter_panel_dist);
		llDist.setBackgroundDrawable(bg_drawable);

		tvMaxDist = (TextView) findViewById(R.id.tv_filter_panel_dist_max);
		tvMaxDist.setTextColor(ResourcesUtils.getTextColor(context,
				"bg_filter_child"));

		tvMinDist = (TextView) findViewById(R.id.tv_filter_panel_dist_min);
		tvMinDist.setTextColor(ResourcesUtils.getTextColor(context,
				"bg_filter_child"));

		sBarDist = (SeekBar) findViewById(R.id.sbar_filter_panel_dist);
		sBarDist.setThumb(ResourcesUtils.getResourceDrawable(context,
				"dist_thumb"));

		((TextView) findViewById(R.id.tvFilterPanelPOI))
				.setTextColor(ResourcesUtils.getTextColor(context, "poiTitleColor"));
		findViewById(R.id.llFilterHeader).setBackgroundDrawable(
				ResourcesUtils.getBGGradientDrawable(context,
						"bg_header", 0, GradientDrawable.Orientation.TOP_BOTTOM));
	}

	private void setUISettings() {
		// background transparency
		llBackground.getBackground().setAlpha(153);
		// distance control settings
		tvMinDist.setText("0.5 km");
		tvMaxDist.setText("5 km");
		// Ten positions, 0 to 9, which getDistance maps to 0.5–5 km in 0.5 km steps; starting at 9
		// selects the 5 km maximum.
		sBarDist.setMax(9);
		sBarDist.setProgress(9);
	}

	private void initListeners() {
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	private void initAnimations() {
		// alpha animations
		fadeIn = new AlphaAnimation(0f, 0.6f);
		// The background fades between 0 and 0.6 opacity. Only fadeIn and fadeOut carry listeners,
		// so their ends drive re-enabling, hiding and the callback.
		fadeIn.setDuration(ANIM_DURATION);
		fadeIn.setAnimationListener(fadeInListener);
		fadeOut = new AlphaAnimation(0.6f, 0f);
		fadeOut.setDuration(ANIM_DURATION);
		fadeOut.setAnimationListener(fadeOutListener);
		// translate animations
		translateIn = new TranslateAnimation(0, 0, -screenHeight, 0);
		// Offsets are absolute pixels: translateIn moves from one screen height above to the
		// resting position, and translateOut does the reverse.
		translateIn.setDuration(ANIM_DURATION);
		translateIn.setInterpolator(new LinearInterpolator());
		translateOut = new TranslateAnimation(0, 0, 0, -screenHeight);
		translateOut.setDuration(ANIM_DURATION);
		translateOut.setInterpolator(new LinearInterpolator());
	}

	/**
	 * Ids of the types whose isFilter() is false, that is, not filtered out, in typeList order.
	 */
	public ArrayList<Long> getActiveTypeIdList() {
		ArrayList<Long> activeTypeIdList = new ArrayList<Long>();

		int typesLength = typeList.size();
		for (int i = 0; i < typesLength; i++) {
			YellowPagesType currType = typeList.get(i);
			if (!currType.isFilter()) {
				activeTypeIdList.add(currType.getId());
			}
		}

		return activeTypeIdList;
	}

	/**
	 * For each given type id in order, collects the ids of that type's subtypes whose isFilter()
	 * is false; each id passed in must have a list in subtypeMap.
	 */
	public ArrayList<Long> getActiveSubtypeIdList(
			ArrayList<Long> activeTypeIdList) {
		ArrayList<Long> activeSubtypeList = new ArrayList<Long>();

		int activeTypesLength = activeTypeIdList.size();
		for (int i = 0; i < activeTypesLength; i++) {
			long currActTypeId = activeTypeIdList.get(i);
			ArrayList<YellowPagesSubtype> currSubtypeList = subtypeMap
					.get(currActTypeId);
			int currSubtypesLength = currSubtypeList.size();
			for (int j = 0; j < currSubtypesLength; j++) {
				YellowPagesSubtype currSubtype = currSubtypeList.get(j);
				if (!currSubtype.isFilter()) {
					activeSubtypeList.add(currSubtype.getId());
				}
			}
		}

		return activeSubtypeList;
	}

	/**
	 * Does not check isFilterVisible, so a second call restarts both animations.
	 */
	public void show() {
		setVisibility(VISIBLE);
		setEnabled(false);
		llContent.startAnimation(translateIn);
		llBackground.startAnimation(fadeIn);
		isFilterVisible = true;
	}

	/**
	 * The panel stays VISIBLE until fadeOut ends and its listener sets it GONE.
	 */
	public void hide() {
		if (isFilterVisible) {
			setEnabled(false);
			llContent.startAnimation(translateOut);
			llBackground.startAnimation(fadeOut);
			isFilterVisible = false;
		}
	}

	public boolean isVisible() {
		return isFilterVisible;
	}

	/**
	 * Keeps the same list and map objects that are passed to the adapter, so the active-id queries
	 * read whatever state those objects hold at hide time. Group clicks reported by the adapter
	 * toggle expansion.
	 */
	public void generateFilterAdapter(
			ArrayList<YellowPagesType> typeList,
			HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap) {
		this.typeList = typeList;
		this.subtypeMap = subtypeMap;
		filterAdapter = new FilterAdapter(context, typeList, subtypeMap);
		elvFilter.setAdapter(filterAdapter);
		filterAdapter
				.setOnGroupClickListener(new FilterAdapter.OnGroupClickListener() {
					@Override
					public void onGroupClick(int groupPosition,
							YellowPagesType object) {
						if (elvFilter.isGroupExpanded(groupPosition))
							elvFilter.collapseGroup(groupPosition);
						else
							elvFilter.expandGroup(groupPosition);
					}
				});
	}

	public void setOnPanelHideListener(OnPanelHideListener listener) {
		this.hideListener = listener;
	}

	public interface OnPanelHideListener {
		public void onPanelHide(ArrayList<Long> activeTypeIdList,
				ArrayList<Long> activeSubtypeIdList, double distance);
	}

	public void showDistanceControl(boolean show) {
		showDistContr = show;
		if (showDistContr)
			llDist.setVisibility(VISIBLE);
		else
			llDist.setVisibility(GONE);

	}

	public boolean isDistanceControlVisible() {
		return showDistContr;
	}

	/**
	 * Maps progress p to 0.5*p + 0.5 km; for example, progress 3 gives 2.0 and 9 gives 5.0.
	 * Returns -1 when the distance box is hidden.
	 */
	public double getDistance() {
		double result = -1;
		if (showDistContr) {
			result = 0.5 * sBarDist.getProgress() + 0.5;
		}
		return result;
	}

}
