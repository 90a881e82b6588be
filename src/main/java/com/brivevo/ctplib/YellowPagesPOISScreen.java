/*
 * Lists the yellow-pages places of one type and subtype in the current city, loading them from the
 * database off the UI thread. onCreate styles the header buttons and the list, reads the type and
 * subtype from the intent, shows the subtype name in the list header, and then starts
 * LoadFromDbTask. Behind a progress dialog that cannot be cancelled, that task replaces poiList in
 * the background and then feeds each place into the adapter on the UI thread. Scrolling and
 * touches drive the fade and scroll helpers inherited from ScrollActivity. The back button closes
 * this screen, and the map button opens the same subtype on a map.
 */
package com.brivevo.ctplib;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.adapter.PoisAdapter;
import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.enums.FilterEnum;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.util.ResourcesUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Class YellowPagesPOISScreen.
 */
public class YellowPagesPOISScreen extends ScrollActivity {

	/** The iv back. */
	private Button ivBack;

	/** The iv map. */
	private Button ivMap;

	/** The header view. */
	private View headerView;

	/** The adapter. */
	private PoisAdapter adapter;

	/** The curr type. */
	private YellowPagesType currType;

	/** The curr subtype. */
	private YellowPagesSubtype currSubtype;

	/** The poi list. */
	private ArrayList<YellowPagesPlace> poiList;

	/** The db adapter. */
	private DBAdapter dbAdapter;

	/** The progress. */
	private ProgressDialog progress;

	/** The show subtype title. */
	private boolean showSubtypeTitle;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.ScrollActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.yellow_pages_pois_screen);
		// initVariables creates headerView and lv_cities, which initListeners uses.
		// loadParamsFromBundle must run before currSubtype is read on the next line.
		initVariables();
		initListeners();
		loadParamsFromBundle();

		((TextView) headerView.findViewById(R.id.tvSubChoose)).setText(currSubtype.getName());

		new LoadFromDbTask().execute();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.ScrollActivity#initVariables()
	 */
	@Override
	public void initVariables() {
		super.initVariables();
		ivBack = (Button) findViewById(R.id.iv_yp_pois_back);
		ivBack.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_back"));
		ivBack.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarButtonTextColor"));
		ivMap = (Button) findViewById(R.id.iv_yp_pois_map);
		ivMap.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_map_default"));
		ivMap.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarButtonTextColor"));

		// The header is inflated on its own and added to the list as a header row, so it scrolls
		// together with the places.
		headerView = getLayoutInflater().inflate(R.layout.header_view_sub, null);
		((TextView) headerView.findViewById(R.id.tvSubChoose)).setTextColor(ResourcesUtils.getTextColor(this,
				"tableHeaderTextColor"));
		((TextView) headerView.findViewById(R.id.tvSubChoose)).setTextSize(ResourcesUtils.getFontSize(this,
				"tableHeaderTextFontSize"));
		((TextView) headerView.findViewById(R.id.tvSubChoose)).setTypeface(Typeface.DEFAULT_BOLD);
		lv_cities = (ListView) findViewById(R.id.lv_pois);
		// On older Android versions addHeaderView has to be called before setAdapter, which is the
		// order used here.
		lv_cities.addHeaderView(headerView);
		adapter = new PoisAdapter(this);
		lv_cities.setAdapter(adapter);

		((Button) findViewById(R.id.btn_yp_pois_list_selected)).setTextColor(ResourcesUtils.getTextColor(this,
				"navbarHilightedButtonTextColor"));
		findViewById(R.id.btn_yp_pois_list_selected).setBackgroundDrawable(
				ResourcesUtils.getResourceDrawable(this, "btn_header_list_selected"));
		((ImageView) findViewById(R.id.ivHeaderLogo)).setImageDrawable(ResourcesUtils.getResourceDrawable(this,
				"header_logo"));
		findViewById(R.id.llHeader).setBackgroundDrawable(
				ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0f, GradientDrawable.Orientation.TOP_BOTTOM));
		// poiList starts empty so the scroll callback can read its size before the database load
		// finishes.
		poiList = new ArrayList<YellowPagesPlace>();
		dbAdapter = new DBAdapter(getApplicationContext());
		showSubtypeTitle = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// The seek bar inherited from ScrollActivity is hidden every time the screen resumes.
		mSeekBar.setVisibility(View.INVISIBLE);
		super.onResume();
	}

	/**
	 * Inits the listeners.
	 */
	private void initListeners() {
		headerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		lv_cities.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// When the list comes to rest, the scroll overlay is faded out.
					fadeOut();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mCanScrollBeHidden = false;
				// Passes the number of places, which does not count the header row that
				// totalItemCount includes, together with the visible range to ScrollActivity's
				// onListScroll.
				onListScroll(poiList.size(), firstVisibleItem, visibleItemCount);
			}
		});
		lv_cities.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dragging fades the overlay in and lifting the finger fades it out. Returning
				// false leaves the event to the ListView, so the list still scrolls.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					fadeIn();
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					fadeOut();
				}
				return false;
			}
		});
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes this screen through the enclosing ScreenGroup.
				getParentActivity().destroyActivity();

			}
		});

		ivMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// With PARTICULAR_SUBTYPE the map screen reads both type_id and subtype_id, so it
				// shows the places of this exact subtype.
				bundle.putParcelable("map_filter", FilterEnum.PARTICULAR_SUBTYPE);
				bundle.putLong("type_id", currType.getId());
				bundle.putLong("subtype_id", currSubtype.getId());

				ScreenGroup parentActivity = getParentActivity();
				parentActivity.addScreen(ActionScreen.MAP_SCREEN, bundle);

			}
		});
	}

	/**
	 * Load params from bundle.
	 */
	private void loadParamsFromBundle() {
		Bundle bundle = this.getIntent().getExtras();
		// The type and subtype must be present in the extras, because onCreate and the map button
		// dereference them without a null check.
		currType = (YellowPagesType) bundle.getParcelable("type");
		currSubtype = (YellowPagesSubtype) bundle.getParcelable("subtype");
		// Defaults to true when the extra is absent.
		showSubtypeTitle = bundle.getBoolean("show_subtype_title", true);
	}

	/**
	 * Load POIs from db.
	 */
	private void loadPOISFromDB() {
		// The adapter is opened only for this query and closed again. The query is limited to the
		// type, the subtype and the city that Datasource currently stores.
		dbAdapter.open();
		poiList = dbAdapter.getPOIList(currType.getId(), currSubtype.getId(),
				Datasource.getCurrentCityId(getApplicationContext()));
		dbAdapter.close();
	}

	/**
	 * The Class LoadFromDbTask.
	 */
	private class LoadFromDbTask extends AsyncTask<Void, Void, Void> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// The dialog is built on the parent ScreenGroup and cannot be cancelled by the user,
			// so the screen stays blocked until onPostExecute dismisses it.
			progress = new ProgressDialog(getParentActivity());
			progress.setMessage("Loading...");
			progress.setCancelable(false);
			progress.show();
			super.onPreExecute();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread. It replaces poiList but touches no views.
			loadPOISFromDB();
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			YellowPagesPlace currPlace;

			// Back on the UI thread, each loaded place is added to the adapter in query order, and
			// then the dialog is dismissed.
			for (Iterator<YellowPagesPlace> iterator = poiList.iterator(); iterator.hasNext();) {
				currPlace = iterator.next();
				adapter.add(currPlace);
			}
			progress.dismiss();
			super.onPostExecute(result);
		}

	}
}
