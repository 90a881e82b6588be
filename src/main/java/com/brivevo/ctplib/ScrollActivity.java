/*
 * Drives a custom vertical seek bar that is both a scroll indicator and a drag handle for content
 * in a ScrollView or a ListView, and turns near-still taps on that content into navigation.
 * Subclasses call initVariables once their layout is set. They then pass scroll-view touches to
 * onScrollerTouch and list scroll events to onListScroll or onTripListScroll; these size the thumb
 * and map the scroll position onto progress. The bar is inverted: maximum progress means the top
 * of the content and 0 the bottom. Dragging the bar moves the content through the progress
 * listener. The flags mCanScrollBeHidden, mIsSeekBarTouched and isSeekBarVisible decide whether a
 * delayed fade-out may still run.
 */
package com.brivevo.ctplib;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.enums.TabEnum;
import com.brivevo.ctplib.model.City;
import com.brivevo.ctplib.model.TripVisit;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.HashMap;

public class ScrollActivity extends FragmentActivity {
	
	/**
	 * Selects how onScrollerTouch treats a tap; each mode fixes the class that obj is cast to.
	 */
	public static final int MODE_CITIES = 0, MODE_NEAREST_PLACES = 1, MODE_TRIP_VISIT = 2, MODE_YELLOW_PAGES_PLACE = 3, MODE_YELLOW_PAGES_SUBTYPE = 4,
														MODE_YELLOW_PAGES_TYPE = 5, MODE_POI = 6;
	
	/**
	 * Values for mScrollState; the fade animations' listeners move it from HIDDEN through SHOWING
	 * to SHOWN and back through HIDING.
	 */
	private static final int STATE_HIDDEN = 0, STATE_HIDING = 1, STATE_SHOWING = 2, STATE_SHOWN = 3;
	
	/** TRUE, якщо торкнулись сітбару */
	private boolean mIsSeekBarTouched = false;

	/**
	 * Raw screen Y of the finger: downY is kept from ACTION_DOWN to tell a tap from a drag,
	 * tempDownY is advanced on each move, and diffY is the step between two moves.
	 */
	private float downY = 0, tempDownY = 0, diffY = 0;
	
	/** Стан сітбара, одна з констант зверху класу  */
	private int mScrollState = STATE_HIDDEN;
	
	/** TRUE, якщо сітбар може мати статус "сховано"  */
	protected boolean mCanScrollBeHidden = false;
	
	/** TRUE, якщо сітбар може мати статус "показано"  */
	private boolean mCanScrollBeShown = true;
	
	/**
	 * Thumb drawable whose first size argument is replaced by a length proportional to the visible
	 * share of the content.
	 */
	private GradientDrawable mScrollThumb;
	
	/** Максимальне значення сітбару у відсотках від повної висоти контенту */
	private int mMaxSeekBarValue;
	
	/** Посилання на <code>ScrollView</code>, в який загорнуто контент */
	protected ScrollView sv;
	
	/** Посилання на <code>ListView</code>, в який загорнуто контент */
	protected ListView lv_cities;
	
	/**
	 * Only its nullness is checked: when there is no list and this is set, dragging the bar
	 * scrolls sv.
	 */
	protected WebView webViewDescription;
	
	/** Вертикальний сітбар */
	protected VerticalSeekBar mSeekBar;
	
	/** Повна висота скролу <code>ScrollView</code> */
	private int mScrollViewFullHeight;
	
	/**
	 * Posts seek bar max and progress updates to the looper of the thread that ran initVariables.
	 */
	private Handler seekBarHandler;
	
	/**
	 * List metrics captured once on measurement: row heights, the height gap between the second
	 * and third rows, and maxSize, the scroll range in pixels that is also the bar's max.
	 */
	private int diff, lineSize, firstLineSize, maxSize;
	/**
	 * Becomes true once list metrics are captured. After that, scroll callbacks only update
	 * progress.
	 */
	protected boolean isListMeasured;
	/**
	 * TRUE while the bar is meant to be on screen; the delayed fade-outs of fadeOut and of the
	 * bar's touch listener check it so a bar marked hidden is not faded again.
	 */
	private boolean isSeekBarVisible = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Must run after the layout holding sv, seekBar and llScroller is set, since it looks them up
	 * by id; it styles the bar and wires its drag and touch listeners.
	 */
	protected void initVariables() {
		sv = (ScrollView) findViewById(R.id.sv);
		mSeekBar = (VerticalSeekBar) findViewById(R.id.seekBar);
		sv.setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_content", 0, GradientDrawable.Orientation.TOP_BOTTOM));
		seekBarHandler = new Handler();
		mSeekBar.setProgressDrawable(ResourcesUtils.getBGDrawable(this, "scroll_track", getResources().getDimension(R.dimen.radius3)));
		mScrollThumb = (GradientDrawable) ResourcesUtils.getBGDrawable(this, "scroll_thumb", getResources().getDimension(R.dimen.radius3));
		mScrollThumb.setSize(100, Math.round(getResources().getDimension(R.dimen.dp10)));
		mSeekBar.setThumb(mScrollThumb);
		findViewById(R.id.llScroller).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_content", 0, GradientDrawable.Orientation.TOP_BOTTOM));
		
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress set by this class's own scroll tracking also fires this callback, so
				// only changes made while the finger is on the bar move the content.
				if (mIsSeekBarTouched) {
					// Scrolls row 0 up by maxSize - progress pixels: at progress maxSize the list
					// is at its top, at 0 it is scrolled through the whole range.
					if (lv_cities != null)
						lv_cities.setSelectionFromTop(0, -maxSize + progress);
					else if (webViewDescription != null) {
						// The reverse of onScrollerTouch: progress p is scrolled down by
						// mMaxSeekBarValue - p percent of the full height (the maximum is the top).
						float valuePercentage = (float) (mMaxSeekBarValue - progress) / 100;
						int toScroll = Math.round(mScrollViewFullHeight * valuePercentage);
						sv.smoothScrollTo(0, toScroll);
					}
						
				}
			}
		});

		// Runs before the bar's own touch handling, so mIsSeekBarTouched is set before the drag
		// changes progress; returning false lets the bar still process the touch.
		mSeekBar.setOnTouchListener(new ScrollView.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mIsSeekBarTouched = true;
					mCanScrollBeHidden = false;
					isSeekBarVisible = true;
					break;
				case MotionEvent.ACTION_UP:
					mIsSeekBarTouched = false;
					mCanScrollBeHidden = true;
					final Animation fadeOutAnim = AnimationUtils.loadAnimation(ScrollActivity.this, R.anim.fade_out);
					fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							mScrollState = STATE_HIDING;
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							mScrollState = STATE_HIDDEN;
							mSeekBar.setVisibility(View.INVISIBLE);
						}
					});
					// Hides the bar one second after release unless a new touch or fadeIn has
					// cleared mCanScrollBeHidden in the meantime, or the bar is already marked
					// hidden.
					mSeekBar.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mCanScrollBeHidden && !mIsSeekBarTouched && isSeekBarVisible) {
								isSeekBarVisible = false;
								mSeekBar.startAnimation(fadeOutAnim);
							}
						}
					}, 1000);
					break;
				default:
					break;
					
				}
				return false;
			}
		});
		}
	
	/**
	 * Handles a touch on the scrolled content: ACTION_DOWN measures and shows the bar, ACTION_MOVE
	 * scrolls sv by the finger's step and mirrors it on the bar, and ACTION_UP treats a near-still
	 * release as a tap on obj. The caller must pass obj of the class the mode expects. Always
	 * returns true, consuming the event.
	 */
	protected boolean onScrollerTouch(MotionEvent event, final Object obj, final int mode, final ArrayList<YellowPagesType> typeList, 
																	final HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap, final YellowPagesType currType) {
	
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			mCanScrollBeHidden = false;

			// Full height is read from the scroll view's single child on every press, so content
			// that changed size since the last press is measured again.
			mScrollViewFullHeight = sv.getChildAt(0).getHeight();
			
			// Content that fits the viewport never gets the bar; nothing in this class sets the
			// flag back to true.
			if (mScrollViewFullHeight == sv.getMeasuredHeight()) 
				mCanScrollBeShown = false;
			
			/** Співвідношення видимої висоти до повної висоти контенту */
			float measuredViewToFullWeightRatio = (float) sv.getMeasuredHeight() / mScrollViewFullHeight;
			
			/** Співвідношення, скільки заскролено вже */
			float scrolledToFullRatio = (float) sv.getScrollY() / mScrollViewFullHeight;
			
			/** Спочатку з "метрікс" охопного сітбару рахуємо, які розмір ці повзунок, такий як видимий скрол від повного */
			int totalThumbSize = Math.round(mSeekBar.getMeasuredHeight() * measuredViewToFullWeightRatio);

			/** Та визначаємо, скільки він ще *вниз* може проскролитись, 100% тут - це адже розмір сітбара */
			float proccent = (float)(mScrollViewFullHeight - sv.getMeasuredHeight()) / mScrollViewFullHeight * 100 ;

			/** Зберігаємо це співвідношення апосля */
			mMaxSeekBarValue = Math.round(proccent);
			
			/** Встановляємо всі ці величини */
			mScrollThumb.setSize(totalThumbSize, Math.round(getResources().getDimension(R.dimen.dp10)));
			// Example: 2000 px of content in a 500 px viewport on a 400 px bar gives a 100 px
			// thumb and mMaxSeekBarValue 75; with scrollY 600, initialProgress is 30 and the bar
			// is set to 75 - 30 = 45.
			mSeekBar.setThumbOffset(0);
			/** Поточна позиція скролу у відсотках */
			final int initialProgress = Math.round(100 * scrolledToFullRatio);
			
			tempDownY = event.getRawY();
			downY = event.getRawY();
			// Keeps parent views from taking over the gesture, since this method scrolls sv itself
			// on ACTION_MOVE.
			sv.requestDisallowInterceptTouchEvent(true);
			final Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mScrollState = STATE_SHOWING;
					mSeekBar.setVisibility(View.VISIBLE);
					seekBarHandler.post(new Runnable() {
						@Override
						public void run() {
							// Setting max to 0 first clamps progress to 0 before the new max
							// applies. If rounding makes initialProgress exceed the max, the bar
							// shows the bottom.
							mSeekBar.setMax(0);
							mSeekBar.setMax(mMaxSeekBarValue);
							if (initialProgress > mSeekBar.getMax())
								mSeekBar.setProgress(0);
							else
								mSeekBar.setProgress(mSeekBar.getMax() - initialProgress);
						}
					});
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mScrollState = STATE_SHOWN;
				}
			});
			
			// Skipped while the bar is already showing or shown, so repeated presses don't restart
			// the fade-in.
			if (mCanScrollBeShown && mScrollState != STATE_SHOWN && mScrollState != STATE_SHOWING) 
				mSeekBar.startAnimation(fadeInAnim);
			
			
			break;
	
		case MotionEvent.ACTION_UP:
			mCanScrollBeHidden = true;
			// Натискання без помітного зсуву вважається кліком по елементу
			if (Math.abs(event.getRawY() - downY) <= 5)
				switch (mode) {
				case (MODE_POI):
					break;
				case (MODE_CITIES):
					// Stores the tapped city as current and switches the parent, which must be a
					// MainScreen, to the yellow pages tab.
					Datasource.setCurrentCityId(this, ((City)obj).getId());
					MainScreen mainActivity = (MainScreen) getParent();
					mainActivity.setCurrentTab(TabEnum.YELLOW_PAGES);
					break;
					
				case (MODE_NEAREST_PLACES):
					// Nearest places and trip visits both open the POI screen with the type list
					// and subtype map; a trip visit passes its place.
					Bundle extras = new Bundle();
					extras.putParcelableArrayList("types", typeList);
					extras.putSerializable("subtypes_hashmap", subtypeMap);
					extras.putParcelable("poi", ((YellowPagesPlace) obj));
					ScreenGroup parentActivity = getParentActivity();
					parentActivity.addScreen(ActionScreen.POI_SCREEN, extras);
					break;
				case (MODE_TRIP_VISIT):
					Bundle triipExtras = new Bundle();
					triipExtras.putParcelableArrayList("types", typeList);
					triipExtras.putSerializable("subtypes_hashmap", subtypeMap);
					triipExtras.putParcelable("poi", ((TripVisit) obj).getPlace());
					
					ScreenGroup parentTripActivity = getParentActivity();
					parentTripActivity.addScreen(ActionScreen.POI_SCREEN, triipExtras);
					break;
				case MODE_YELLOW_PAGES_PLACE:
					YellowPagesPlace currPOI = (YellowPagesPlace) obj;
					Bundle yellowPagesExtras = new Bundle();
					yellowPagesExtras.putParcelable("poi", currPOI);
					ScreenGroup parentYellowPagesActivity = getParentActivity();
					parentYellowPagesActivity.addScreen(ActionScreen.POI_SCREEN, yellowPagesExtras);
					break;
				case MODE_YELLOW_PAGES_SUBTYPE:
					YellowPagesSubtype currSubtype = (YellowPagesSubtype) obj;
					Bundle subtypeExtras = new Bundle();
					subtypeExtras.putParcelable("type", currType);
					subtypeExtras.putParcelable("subtype", currSubtype);
					ScreenGroup parentSubTypeActivity = getParentActivity();
					parentSubTypeActivity.addScreen(ActionScreen.POIS_SCREEN, subtypeExtras);
					break;
				case MODE_YELLOW_PAGES_TYPE:
					ScreenGroup parentTypeActivity = getParentActivity();
					YellowPagesType currYellowPagesType = (YellowPagesType) obj;
					// The map must hold a list for the type's id. A type with exactly one subtype
					// skips the subtype list and opens that subtype's places directly, without a
					// subtype title.
					ArrayList<YellowPagesSubtype> subtypeList = subtypeMap.get(currYellowPagesType.getId());
					Bundle typeExtras = new Bundle();
					typeExtras.putParcelable("type", currYellowPagesType);
					
					if (subtypeList.size() == 1) {
						typeExtras.putParcelable("subtype", subtypeList.get(0));
						typeExtras.putBoolean("show_subtype_title", false);
						parentTypeActivity.addScreen(ActionScreen.POIS_SCREEN, typeExtras);
					} else {
						parentTypeActivity.addScreen(ActionScreen.SUBTYPES_SCREEN, typeExtras);
					}
				}
			
			
			
			final Animation fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mScrollState = STATE_HIDING;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mScrollState = STATE_HIDDEN;
					mSeekBar.setVisibility(View.INVISIBLE);
				}
			});
			// After one second the bar fades only if no later press or move has cleared
			// mCanScrollBeHidden and the bar is not being dragged.
			mSeekBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mCanScrollBeShown && mCanScrollBeHidden && !mIsSeekBarTouched) {
						mSeekBar.startAnimation(fadeOutAnim);
					}
				}
			}, 1000);
			break;
		case MotionEvent.ACTION_MOVE:
			mCanScrollBeHidden = false;
			/** Співвідношення, яку частину повного контенту вже проскролено */
			float moveScrollPercentage = (float) sv.getScrollY() / mScrollViewFullHeight;
			
			/** Поточна позиція скролу у відсотках */
			final int progress = Math.round(100 * moveScrollPercentage); 
			// Same inverted mapping as on press: with max 75 and the content scrolled 40 percent,
			// the bar shows 35.
			seekBarHandler.post(new Runnable() {
				@Override
				public void run() {
					mSeekBar.setMax(0);
					mSeekBar.setMax(mMaxSeekBarValue);
					if (progress > mSeekBar.getMax())
						mSeekBar.setProgress(0);
					else
						mSeekBar.setProgress(mSeekBar.getMax() - progress);
				}
			});
			
			/** Прокручуємо на зсув пальця з попереднього руху */
			diffY = event.getRawY() - tempDownY; 
			tempDownY = event.getRawY();
			// The content moves against the finger: a 20 px step down scrolls 20 px up.
			sv.smoothScrollBy(0, Math.round(-diffY));
			break;
		}
		return true;
	}
	
	/**
	 * Shows the bar on list screens once metrics exist; clearing mCanScrollBeHidden cancels a
	 * fadeOut still waiting out its second.
	 */
	protected void fadeIn() {
		if (isListMeasured) {
			Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mSeekBar.setVisibility(View.VISIBLE);
				}
			});
			mCanScrollBeHidden = false;
			if (!isSeekBarVisible) {
				isSeekBarVisible = true;
				mSeekBar.startAnimation(fadeInAnim);
			} else {
				mSeekBar.setVisibility(View.VISIBLE);
			}
				
		}
	}
	
	/**
	 * Marks the bar hideable and, if it is shown, fades it one second later unless fadeIn or a bar
	 * touch has cleared the flag meanwhile.
	 */
	protected void fadeOut() {
		final Animation fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mSeekBar.setVisibility(View.INVISIBLE);
			}
		});
		mCanScrollBeHidden = true;
		if (isSeekBarVisible) {
			mSeekBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mCanScrollBeHidden && isSeekBarVisible) {
						isSeekBarVisible = false;
						mSeekBar.startAnimation(fadeOutAnim);
					}
				}
			}, 1000);
		}
	}
	
	/**
	 * Maps a list's scroll onto the bar, and is ignored while the bar is dragged because then the
	 * bar drives the list. The first call with three rows laid out measures the list; later calls
	 * only set progress from the first row's top.
	 */
	protected void onListScroll(int totalItemCount, int firstVisibleItem, int visibleItemCount) {
		if (!mIsSeekBarTouched) {
			boolean shouldBeVisible = false;
			
			// Before measuring, a last visible row whose bottom lies below the list's edge shows
			// that the list overflows even when the item counts suggest it fits.
			if (!isListMeasured && (lv_cities.getChildAt(visibleItemCount - 1) != null)) {
				if (lv_cities.getChildAt(visibleItemCount - 1).getBottom() > lv_cities.getMeasuredHeight())
					shouldBeVisible = true;
				else
					shouldBeVisible = false;
			}

				
			// The bar is hidden only before measurement, when the list has fewer than three items
			// or all fit, and no row overflows.
			if (((visibleItemCount > totalItemCount) || totalItemCount < 3) && !isListMeasured && !shouldBeVisible)  {
				mSeekBar.setVisibility(View.INVISIBLE);
			} else {
				
				
				
				if (lv_cities.getChildAt(2) != null) {
				if (!isListMeasured) {
						mSeekBar.setThumbOffset(0);

						// Example: rows of 60, 50 and 40 px give diff 10; with 20 items fullsize
						// is 60 + 800 - 30 = 830, and a 400 px list gives maxSize 430, which
						// becomes both the max and the starting progress (the top).
						lineSize = lv_cities.getChildAt(2).getMeasuredHeight();
						firstLineSize = lv_cities.getChildAt(0).getMeasuredHeight();
						diff = lv_cities.getChildAt(1).getMeasuredHeight() - lv_cities.getChildAt(2).getMeasuredHeight();
						int fullsize = lv_cities.getChildAt(0).getMeasuredHeight() + lineSize * totalItemCount 
										- diff * 3;
						maxSize = fullsize - lv_cities.getMeasuredHeight();

						float measuredViewToFullWeightRatio = (float) visibleItemCount * lineSize / fullsize;
						
						/** Спочатку з "метрікс" охопного сітбару рахуємо, які розмір ці повзунок, такий як видимий скрол від повного */
						int totalThumbSize = Math.round(mSeekBar.getMeasuredHeight() * measuredViewToFullWeightRatio);
						
						mScrollThumb.setSize(totalThumbSize, Math.round(getResources().getDimension(R.dimen.dp10)));
						mSeekBar.setMax(maxSize);
						mSeekBar.setProgress(maxSize);
						isListMeasured = true;
				} else if (firstVisibleItem > 1) {
						// With maxSize 430, first row top -10, firstVisibleItem 5, lineSize 40 and
						// diff 10, progress is 430 - 10 - 200 - 30 = 190.
						mSeekBar.setProgress((maxSize + lv_cities.getChildAt(0).getTop()) - lineSize * firstVisibleItem - diff * 3);
					} else  {
						// For the first two positions the first row's height is the step.
						mSeekBar.setProgress((maxSize + lv_cities.getChildAt(0).getTop()) - firstLineSize * firstVisibleItem);
					}			
				}
				
				
			}
	
		}
	}
	
	/**
	 * Trip-list variant of onListScroll: no overflow check and no row-height correction, and the
	 * range covers only the rows out of view.
	 */
	protected void onTripListScroll(int totalItemCount, int firstVisibleItem, int visibleItemCount) {
		if (!mIsSeekBarTouched) {
			
			if (((visibleItemCount > totalItemCount) || totalItemCount < 3) && !isListMeasured)  {
				mSeekBar.setVisibility(View.INVISIBLE);
			} else {
				
				
				
				// Measuring needs the third row laid out; later updates only the first.
				if (lv_cities.getChildAt(isListMeasured ? 0 : 2) != null) {
				if (!isListMeasured) {
						mSeekBar.setThumbOffset(0);

						lineSize = lv_cities.getChildAt(2).getMeasuredHeight();
						int fullsize = lv_cities.getChildAt(0).getMeasuredHeight() + lineSize * totalItemCount;
						// Example: 20 rows of 50 px with 8 visible and a 60 px first row give
						// fullsize 1060, maxSize 600 and a thumb ratio of 6 × 50 / 1060, about
						// 0.28.
						maxSize = lineSize * totalItemCount - lineSize * visibleItemCount;
						float measuredViewToFullWeightRatio = (float) (visibleItemCount - 2) * lineSize / fullsize;
						
						/** Спочатку з "метрікс" охопного сітбару рахуємо, які розмір ці повзунок, такий як видимий скрол від повного */
						int totalThumbSize = Math.round(mSeekBar.getMeasuredHeight() * measuredViewToFullWeightRatio);
						
						mScrollThumb.setSize(totalThumbSize, Math.round(getResources().getDimension(R.dimen.dp10)));
						mSeekBar.setMax(maxSize);
						mSeekBar.setProgress(maxSize);
						isListMeasured = true;
						
				} else {
						// With the first row's top at -20 and firstVisibleItem 4, progress is 600
						// - 20 - 200 = 380.
						mSeekBar.setProgress((maxSize + lv_cities.getChildAt(0).getTop()) - lineSize * firstVisibleItem);

					}			
				}
				
				
			}
	
		}
	}
	
	/**
	 * Casts the hosting parent, so the activity must run inside a ScreenGroup or the cast throws
	 * ClassCastException.
	 */
	public ScreenGroup getParentActivity() {
		return (ScreenGroup) getParent();
	}
	
	/**
	 * Same cast for screens hosted by a YellowPagesGroup.
	 */
	public YellowPagesGroup getYellowPagesParentActivity() {
		return (YellowPagesGroup) getParent();
	}
	
}
