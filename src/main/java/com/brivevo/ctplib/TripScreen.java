/*
 * Shows the user's stored trip one day at a time, or a "no trip" page when there is none or it
 * belongs to another city. On each resume chooseScreen reads the current city and the stored trip
 * id from Datasource and flips a ViewFlipper between the two pages. When the trip id has changed,
 * it resets the day state, loads the cached types and subtypes for the city, reads the trip and
 * its day dates from DBAdapter, and then fills each visit's place on a background thread. That
 * thread reports to finLoadPlaces, which fills the list adapter for currDayIndex and dismisses the
 * progress dialog. The arrows step currDayIndex through tripDateList and the trip's day list,
 * which share that index.
 */
package com.brivevo.ctplib;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.brivevo.ctplib.adapter.TripAdapter;
import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.enums.TabEnum;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.model.TripDay;
import com.brivevo.ctplib.model.TripVisit;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.singleton.CachedData;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.TypeUtil;
import com.brivevo.ctplib.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TripScreen extends ScrollActivity {
	/**
	 * Tracks which ViewFlipper child is showing: NO_TRIP is reached with showPrevious and
	 * TRIP_SELECTED with showNext, so currScreen must change in step with every flip or the
	 * flipper and this flag drift apart.
	 */
	private enum Screen {
		NO_TRIP, TRIP_SELECTED
	};

	/**
	 * Reread from Datasource on every resume and passed to the adapter; -1 means no city has been
	 * read yet.
	 */
	private long currCityId;
	/**
	 * The trip part of the stored id, after the underscore, that is currently loaded; empty means
	 * none, and a different stored id on resume starts a reload.
	 */
	private String currTripId;
	private Screen currScreen;

	private DBAdapter dbAdapter;
	private Resources resources;

	private Trip currTrip;

	/**
	 * One parsed date per trip day, in the same order as the trip's day list, so both are read
	 * with currDayIndex.
	 */
	private ArrayList<Date> tripDateList;
	private int currDayIndex;

	private TextSwitcher tSwitchDate;
	private Button btnChooseTrip;
	private Button btnTripScreenListSelected;

	private ImageView ivLeftDate;
	private ImageView ivRightDate;

	private Button ivMap;

	private TripAdapter adapter;

	private LinearLayout llHeadButtons;
	private LinearLayout llimage;
	private LinearLayout llcontent;
	private ViewFlipper vFlip;

	/**
	 * Shown while a trip loads and dismissed only in finLoadPlaces.
	 */
	private ProgressDialog pd;

	/**
	 * Filled for the current city from CachedData each time a trip is reloaded.
	 */
	private HashMap<Long, ArrayList<YellowPagesSubtype>> subtypeMap;
	private ArrayList<YellowPagesType> typeList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initVariables has to run first, because the date switcher setup and the listeners use
		// the views it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_screen);
		initVariables();
		setDateSwitcherSettings();
		initListeners();
	}

	@Override
	protected void onResume() {
		// The inherited seek bar is hidden on every resume, before the screen is chosen.
		mSeekBar.setVisibility(View.INVISIBLE);
		// Runs on every resume, so a trip picked elsewhere is shown as soon as this tab comes
		// back.
		chooseScreen();
		super.onResume();
	}
	
	@Override
	public void initVariables() {
		super.initVariables();

		dbAdapter = new DBAdapter(getApplicationContext());
		// An empty id together with NO_TRIP makes the first chooseScreen treat any stored trip as
		// new and load it.
		currTripId = "";
		currScreen = Screen.NO_TRIP;

		tripDateList = new ArrayList<Date>();
		currDayIndex = 0;

		resources = getResources();
		dbAdapter = new DBAdapter(this.getApplicationContext());
		currCityId = -1;
		
		typeList = new ArrayList<YellowPagesType>();
		subtypeMap = new HashMap<Long, ArrayList<YellowPagesSubtype>>();
		
		llcontent = (LinearLayout) findViewById(R.id.llContent);
		llcontent.setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this,
				"bg_content", 0, GradientDrawable.Orientation.TOP_BOTTOM));
				
		// sv and lv_cities are inherited fields, assigned here so the base class works with this
		// layout's scroll view and list.
		sv = (ScrollView) findViewById(R.id.sv);

		lv_cities = (ListView) findViewById(R.id.lv_visit);
		adapter = new TripAdapter(this);
		lv_cities.setAdapter(adapter);

		ImageView ivHeaderLogo = (ImageView) findViewById(R.id.ivHeaderLogo);
		ivHeaderLogo.setImageDrawable(ResourcesUtils.getResourceDrawable(this,
				"header_logo"));

		btnTripScreenListSelected = (Button) findViewById(R.id.btn_ts_list_selected);

		vFlip = (ViewFlipper) findViewById(R.id.vflip_trip);

		ivMap = (Button) findViewById(R.id.iv_trip_map);
		ivMap.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this,
				"btn_header_map_default"));
		ivMap.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(),
				"navbarButtonTextColor"));

		llHeadButtons = (LinearLayout) findViewById(R.id.ll_trip_header_buttons);
		btnChooseTrip = (Button) findViewById(R.id.btn_trip_choose_trip);
		btnChooseTrip.setTextColor(ResourcesUtils.getTextColor(this, "text_button"));
		btnChooseTrip.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "bg_btn"));
		
		ivLeftDate = (ImageView) findViewById(R.id.iv_trip_date_left);
		ivLeftDate.setImageDrawable(ResourcesUtils.getResourceDrawable(this,
				"btn_left_arrow"));
		btnTripScreenListSelected.setBackgroundDrawable(ResourcesUtils
				.getResourceDrawable(this, "btn_header_list_selected"));
		btnTripScreenListSelected.setTextColor(ResourcesUtils.getTextColor(
				getApplicationContext(), "navbarHilightedButtonTextColor"));

		ivRightDate = (ImageView) findViewById(R.id.iv_trip_date_right);
		ivRightDate.setImageDrawable(ResourcesUtils.getResourceDrawable(this,
				"btn_right_arrow"));


		tSwitchDate = (TextSwitcher) findViewById(R.id.tswitch_trip_date);

		llimage = (LinearLayout) findViewById(R.id.llimage);

		((TextView) findViewById(R.id.tvTripScreenNoTripSelected))
				.setTextColor(ResourcesUtils.getTextColor(this,
						"poiTitleColor"));

		// Title Background color
		((LinearLayout) findViewById(R.id.llMainShadow1))
				.setBackgroundColor(ResourcesUtils.getBGColor(this,
						"navbarSeparatorColor"));
		((LinearLayout) findViewById(R.id.llMainShadow2))
				.setBackgroundColor(ResourcesUtils.getBGColor(this,
						"navbarSeparatorColor"));
		findViewById(R.id.llHeader1).setBackgroundDrawable(
				ResourcesUtils.getBGGradientDrawable(this,
						"bg_header", 0, GradientDrawable.Orientation.TOP_BOTTOM));
		findViewById(R.id.llHeader2).setBackgroundDrawable(
				ResourcesUtils.getBGGradientDrawable(this,
						"bg_header", 0, GradientDrawable.Orientation.TOP_BOTTOM));

		// load trip progress dialog
		pd = new ProgressDialog(getParent());
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setIndeterminate(true);
		pd.setMessage(resources
				.getString(R.string.pd_load_trip));
		pd.setCancelable(false);
	}

	private void setDateSwitcherSettings() {
		// The factory has to be set before any setText call, since the switcher builds the two
		// TextViews it fades between from it.
		tSwitchDate.setFactory(new TextSwitcherFactory());
		tSwitchDate.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		tSwitchDate.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
	}

	/**
	 * Built on the main thread as a field, so handleMessage runs on the UI thread. The
	 * place-loading thread posts here (loadPlacesFromDB itself when no trip was found), and only
	 * this handler touches the views.
	 */
	private Handler finLoadPlaces = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (currTrip != null) {
				setDataForCurrentDay();
			} else {
				// The stored trip is not in the database: the "no trip" page, and the next resume
				// looks for it again.
				currTripId = "";
				showNoTripPage();
			}
			hideLoadTripProgress();
		}
	};

	private void initListeners() {

		// When scrolling goes idle the scroll indicator fades out; while scrolling, the visit
		// count of the shown day is passed on so the base class can place it.
		lv_cities.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					fadeOut();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mCanScrollBeHidden = false;
				// The list can scroll before a trip has loaded, when currTrip is still null.
				if (currTrip != null) {
					onTripListScroll(
							currTrip.getDayList().get(currDayIndex)
									.getVisitList().size(), firstVisibleItem,
							visibleItemCount);
				}
			}
		});

		lv_cities.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A drag fades the indicator in and lifting the finger fades it out; returning
				// false leaves the touch to the list itself.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					fadeIn();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					fadeOut();
				}
				return false;
			}
		});

		ivMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				// The map screen gets the trip and the date list through the parent's screen
				// stack.
				extras.putParcelable("trip", currTrip);

				extras.putSerializable("date_list", tripDateList);
				getParentActivity().addScreen(ActionScreen.TRIP_MAP, extras);
			}
		});

		btnChooseTrip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainScreen) getParentActivity().getParent())
						.setCurrentTab(TabEnum.SETTINGS);
			}
		});

		ivLeftDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previousDate();
			}
		});
		ivRightDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextDate();
			}
		});
	}

	private void chooseScreen() {
		// Defaults used when no trip id is stored: city -1 and an empty trip id.
		long tempTripCityId = -1;
		String tempTripId = "";

		currCityId = Datasource.getCurrentCityId(getApplicationContext());
		adapter.setCurrCityId(currCityId);

		String strTripId = Datasource.getCurrTripId(getApplicationContext());

		// stored trip id has the form "<cityId>_<tripId>"
		if (!strTripId.equals("")) {
			// Only the first two pieces are kept, for example "12_7" gives city 12 and trip "7".
			String[] tempIdArr = strTripId.split("_");
			tempTripCityId = Long.valueOf(tempIdArr[0]);
			tempTripId = tempIdArr[1];
		}

		Log.i("test", "currCity " + currCityId + " currTrip " + currTripId
				+ " tempTrip " + tempTripId + " tempCity " + tempTripCityId);

		// The stored trip is for another city while a real city is set (0 and -1 don't count), so
		// the "no trip" page is shown. currTripId is left as it is, so switching back to that city
		// later only flips the page back, without a reload.
		if (currCityId != tempTripCityId && currCityId != 0
				&& currCityId != -1) {
			showNoTripPage();
		} else if (tempTripId.equals(currTripId)
				&& TypeUtil.isStringNotNull(currTripId)) {
			if (currScreen != Screen.TRIP_SELECTED) {
				vFlip.showNext();
				currScreen = Screen.TRIP_SELECTED;
				llHeadButtons.setVisibility(View.VISIBLE);
				llimage.setGravity(Gravity.RIGHT);
			}
		} else {
			// The stored id changed or was cleared; the new id is taken before deciding which page
			// to show.
			currTripId = tempTripId;
			if (TypeUtil.isStringNotNull(currTripId)) {
				if (currScreen != Screen.TRIP_SELECTED) {
					vFlip.showNext();
					currScreen = Screen.TRIP_SELECTED;
				}
				llHeadButtons.setVisibility(View.VISIBLE);
				llimage.setGravity(Gravity.RIGHT);
			} else {
				showNoTripPage();
			}

			if (currScreen == Screen.TRIP_SELECTED) {
				// Order matters: resetVars clears the old dates before loadTripFromDB appends new
				// ones, and loadTripFromDB sets currTrip, which loadPlacesFromDB reads to decide
				// whether to start its thread.
				showLoadTripProgress();
				resetVars();
				loadTypesWithSubtypes();
				loadTripFromDB();
				loadPlacesFromDB();
			}

		}
	}

	private void showNoTripPage() {
		// The guard keeps the flipper from stepping back twice when the page is already showing.
		if (currScreen != Screen.NO_TRIP) {
			vFlip.showPrevious();
			currScreen = Screen.NO_TRIP;
		}
		llHeadButtons.setVisibility(View.GONE);
		llimage.setGravity(Gravity.CENTER);
	}

	private void resetVars() {
		// A new list is made instead of clearing the old one.
		tripDateList = new ArrayList<Date>();
		currDayIndex = 0;
		currTrip = null;
	}

	/**
	 * Appends one date per day in day-list order, so tripDateList and the day list share
	 * currDayIndex. With no matching trip, currTrip stays null.
	 */
	private void loadTripFromDB() {
		dbAdapter.open();
		ArrayList<Trip> trips = dbAdapter.getTrips(currTripId);
		dbAdapter.close();

		Log.d("test", "loadtripFromDb " + currTripId + " " + trips.size());

		// With several matches, only the first trip is used.
		if (!trips.isEmpty()) {
			currTrip = trips.get(0);
			ArrayList<TripDay> dayList = currTrip.getDayList();
			int daysCount = dayList.size();
			for (int i = 0; i < daysCount; i++) {

				// Each day's date string is parsed with the pattern "yyyy-MM-dd HH:mm:ss".
				tripDateList.add(Utils.convertStrToDate(
						dayList.get(i).getDate(), "yyyy-MM-dd HH:mm:ss"));
				ArrayList<TripVisit> visitList = dayList.get(i).getVisitList();
				int visitsCount = visitList.size();
				for (int j = 0; j < visitsCount; j++) {
					TripVisit visit = visitList.get(j);
				}
			}
		}
	}

	private void loadPlacesFromDB() {
		Thread loadPlacesThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread and reads the currTrip field when it starts; views are
				// left to the handler.
				ArrayList<TripDay> dayList = currTrip.getDayList();
				int daysCount = dayList.size();

				dbAdapter.open();
				// A failing lookup is logged and ends the loop, and visits after it keep no place;
				// the adapter is closed in finally and the message is still sent, so the dialog is
				// always dismissed.
				try {
					for (int i = 0; i < daysCount; i++) {
						ArrayList<TripVisit> visitList = dayList.get(i)
								.getVisitList();
						int visitsCount = visitList.size();
						for (int j = 0; j < visitsCount; j++) {
							TripVisit currVisit = visitList.get(j);
							currVisit.setPlace(dbAdapter.getPOIById(currVisit
									.getPoiId()));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dbAdapter.close();
				}
				finLoadPlaces.sendEmptyMessage(1);
			}
		});

		showLoadTripProgress();
		// With no trip found there is nothing to fill, so the handler is told at once and shows
		// the "no trip" page.
		if (currTrip != null)
			loadPlacesThread.start();
		else
			finLoadPlaces.sendEmptyMessage(1);
	}

	private void loadTypesWithSubtypes() {
		CachedData.getInstance();
		// Types and subtypes for the current city are read through CachedData's static accessors.
		typeList = CachedData.getTypeListByCityId(getApplicationContext(), currCityId);
		subtypeMap = CachedData.getSubtypeMapByCityId(getApplicationContext(), currCityId);
	}

	private void setDataForCurrentDay() {
		setDate();
		// The adapter is cleared and refilled with the visits of the day at currDayIndex, then
		// told to redraw.
		adapter.clear();
		for (TripVisit visit : currTrip.getDayList().get(currDayIndex)
				.getVisitList())
			adapter.add(visit);

		adapter.notifyDataSetChanged();
	}

	/**
	 * No bounds check here; the index stays in range because setDate hides the arrow at each end.
	 */
	private void nextDate() {
		++currDayIndex;
		setDataForCurrentDay();
	}

	private void previousDate() {
		--currDayIndex;
		setDataForCurrentDay();
	}

	private void setDate() {
		// getDate gives the day of the month and getMonth counts from zero, hence the +1; 5 March
		// gives day 5 and month 2+1=3, shown as day/month.
		Date currDate = tripDateList.get(currDayIndex);
		String strDate = Utils.convertNumToStr(currDate.getDate()) + "/"
				+ Utils.convertNumToStr((currDate.getMonth() + 1));
		tSwitchDate.setText(strDate);
		// With three days: index 0 hides the left arrow, index 2 hides the right one, and index 1
		// shows both. A single day hides both.
		if (tripDateList.size() > 1) {
			if (currDayIndex == 0) {
				ivLeftDate.setVisibility(View.INVISIBLE);
				ivRightDate.setVisibility(View.VISIBLE);
			} else {
				ivLeftDate.setVisibility(View.VISIBLE);
				if (currDayIndex == (tripDateList.size() - 1))
					ivRightDate.setVisibility(View.INVISIBLE);
				else
					ivRightDate.setVisibility(View.VISIBLE);
			}
		} else {
			ivLeftDate.setVisibility(View.INVISIBLE);
			ivRightDate.setVisibility(View.INVISIBLE);
		}
	}

	private void showLoadTripProgress() {
		pd.show();
	}

	private void hideLoadTripProgress() {
		pd.dismiss();
	}

	private class TextSwitcherFactory implements ViewSwitcher.ViewFactory {

		@Override
		public View makeView() {
			TextView tv = new TextView(TripScreen.this);
			// setTextSize with a bare float is in scaled pixels.
			tv.setTextSize(20);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(ResourcesUtils.getTextColor(TripScreen.this,
					"text_trip_date_switcher"));
			return tv;
		}
	}
}
