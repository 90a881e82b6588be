/*
 * Shows a single yellow-pages place: its name and description, plus a strip of thumbnails and a
 * full-size gallery held in a two-page ViewFlipper. onCreate reads the place from the intent and
 * fills in the text. It then fetches the place's image URLs from the database, sizes a bitmap
 * array to match, and starts one DownloadImageTask per URL before building both gallery adapters
 * on that array. Each task writes its bitmap into its own slot and refreshes both adapters, and
 * onDestroy cancels any task not yet cancelled. Tapping a thumbnail flips to the big gallery at
 * that position, and the back button flips back to the thumbnails before it closes the screen.
 */
package com.brivevo.ctplib;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivevo.ctplib.adapter.PlaceBigGalleryAdapter;
import com.brivevo.ctplib.adapter.PlaceSmallGalleryAdapter;
import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

import java.util.ArrayList;

/**
 * The Class YellowPagesPOIScreen.
 */
public class YellowPagesPOIScreen extends ScrollActivity {

	/** The Constant BASIC_TAG. */
	private static final String BASIC_TAG = YellowPagesPOIScreen.class.getName();

	/** The iv back. */
	private Button ivBack;

	/** The iv on map. */
	private View ivOnMap;

	/** The small gallery adapter. */
	private PlaceSmallGalleryAdapter smallGalleryAdapter;

	/** The big gallery adapter. */
	private PlaceBigGalleryAdapter bigGalleryAdapter;

	/** The curr place. */
	private YellowPagesPlace currPlace;

	/** The small gallery. */
	private Gallery smallGallery;

	/** The big gallery. */
	private Gallery bigGallery;

	/** The v flipper. */
	private ViewFlipper vFlipper;

	/** The image url list. */
	private ArrayList<String> imageURLList;

	/** The tv name. */
	private TextView tvName;

	/** The tv descr. */
	private TextView tvDescr;

	/** The db adapter. */
	private DBAdapter dbAdapter;

	/** The type list. */
	private ArrayList<YellowPagesType> typeList;

	/** The image bitmap arr. */
	private Bitmap[] imageBitmapArr;

	/** The image task list. */
	private ArrayList<DownloadImageTask> imageTaskList;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.ScrollActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.log(Log.INFO, BASIC_TAG, "is called");
		setContentView(R.layout.yellow_pages_poi_screen);
		// initVariables creates the views, the DBAdapter and the lists that the later steps use.
		// loadParamsFromBundle must come before setPlaceDetails, which reads currPlace.
		initVariables();
		initListeners();
		loadParamsFromBundle();

		setPlaceDetails();
		loadImageURLListFromDB();
		// Starting the downloads before the adapters exist works because onPostExecute is posted
		// to the UI thread. It cannot run until onCreate returns, and by then both adapters are
		// set.
		startLoadImagesFromWeb();

		setSmallImageAdapter();
		setBigImageAdapter();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Every task not yet cancelled is cancelled, and cancel(true) also interrupts a running
		// download. A cancelled AsyncTask skips onPostExecute, so no bitmap is written after the
		// screen is destroyed.
		int tasksLength = imageTaskList.size();
		DownloadImageTask currTask;
		for (int i = 0; i < tasksLength; i++) {
			currTask = imageTaskList.get(i);
			if (!currTask.isCancelled()) {
				currTask.cancel(true);
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brivevo.ctplib.ScrollActivity#initVariables()
	 */
	public void initVariables() {
		super.initVariables();
		ivBack = (Button) findViewById(R.id.iv_poi_back);
		ivBack.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_back"));
		ivOnMap = findViewById(R.id.iv_poi_on_map);
		ivOnMap.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_on_map"));
		vFlipper = (ViewFlipper) findViewById(R.id.vf_poi);
		tvName = (TextView) findViewById(R.id.tv_poi_name);
		tvName.setTextColor(ResourcesUtils.getTextColor(this, "poiTitleColor"));
		tvName.setTextSize(ResourcesUtils.getFontSize(this, "poiTitleFontSize"));
		tvDescr = (TextView) findViewById(R.id.tv_poi_descr);
		tvDescr.setTextColor(ResourcesUtils.getTextColor(this, "poiDescriptionColor"));
		tvDescr.setTextSize(ResourcesUtils.getFontSize(this, "poiDescriptionFontSize"));
		smallGallery = (Gallery) findViewById(R.id.gallery_poi_small_images);
		bigGallery = (Gallery) findViewById(R.id.gallery_poi_big_images);
		((TextView) findViewById(R.id.tvYPPOIScreenDescription)).setTextColor(ResourcesUtils.getTextColor(this,
				"tableHeaderTextColor"));
		((LinearLayout) findViewById(R.id.llMainShadow)).setBackgroundColor(ResourcesUtils.getBGColor(this,
				"navbarSeparatorColor"));
		findViewById(R.id.llContent).setBackgroundDrawable(
				ResourcesUtils.getBGGradientDrawable(this, "bg_content", 0f, GradientDrawable.Orientation.TOP_BOTTOM));
		findViewById(R.id.llHeader).setBackgroundDrawable(
				ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0f, GradientDrawable.Orientation.TOP_BOTTOM));
		dbAdapter = new DBAdapter(getApplicationContext());
		// These empty lists keep the fields non-null until loadParamsFromBundle and
		// loadImageURLListFromDB replace them.
		typeList = new ArrayList<YellowPagesType>();
		imageURLList = new ArrayList<String>();
		// Holds every started task so that onDestroy can cancel them.
		imageTaskList = new ArrayList<DownloadImageTask>();
	}

	/**
	 * Inits the listeners.
	 */
	private void initListeners() {
		findViewById(R.id.llScrollContent).setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the scroll content are passed to ScrollActivity's onScrollerTouch in
				// MODE_POI, and its return value decides whether the event is consumed.
				return onScrollerTouch(event, null, MODE_POI, null, null, null);
			}
		});

		ivBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Child 1 of the flipper is the big-image page, which a thumbnail tap opens. Back
				// first returns to child 0, and the screen is closed only from there.
				if (vFlipper.getDisplayedChild() == 1) {
					vFlipper.showPrevious();
				}
				else {
					getYellowPagesParentActivity().destroyActivity();
				}
			}
		});

		ivOnMap.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});

		smallGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The big gallery is moved to the tapped position before the flip, so the
				// full-size view opens on the same image.
				bigGallery.setSelection(arg2);
				vFlipper.showNext();
			}
		});
	}

	/**
	 * Load params from bundle.
	 */
	private void loadParamsFromBundle() {
		Bundle bundle = this.getIntent().getExtras();
		typeList = (ArrayList<YellowPagesType>) bundle.get("types");
		// The place is read from "poi", the same key that the map screen's showDescription fills.
		currPlace = (YellowPagesPlace) bundle.get("poi");
	}

	/**
	 * Sets the place details.
	 */
	private void setPlaceDetails() {
		tvName.setText(currPlace.getName());
		tvDescr.setText(currPlace.getDescription());
	}

	/**
	 * Load image URL list from db.
	 */
	private void loadImageURLListFromDB() {
		dbAdapter.open();
		imageURLList = dbAdapter.getPOIImageURLList(currPlace.getId());
		dbAdapter.close();
		// There is one slot per URL, and each slot starts as null. With three URLs the slots are
		// 0, 1 and 2, which match the index each download task is given.
		imageBitmapArr = new Bitmap[imageURLList.size()];
	}

	/**
	 * Start load images from web.
	 */
	private void startLoadImagesFromWeb() {
		int urlsSize = imageURLList.size();
		DownloadImageTask task;
		for (int i = 0; i < urlsSize; i++) {
			// The loop index becomes the task's slot in imageBitmapArr, so results can arrive in
			// any order and still land in the right place.
			task = new DownloadImageTask(i);
			imageTaskList.add(task);
			task.execute(imageURLList.get(i));
		}
	}

	/**
	 * Sets the small image adapter.
	 */
	private void setSmallImageAdapter() {
		smallGalleryAdapter = new PlaceSmallGalleryAdapter(this, imageBitmapArr);
		smallGallery.setAdapter(smallGalleryAdapter);
	}

	/**
	 * Sets the big image adapter.
	 */
	private void setBigImageAdapter() {
		bigGalleryAdapter = new PlaceBigGalleryAdapter(this, imageBitmapArr);
		bigGallery.setAdapter(bigGalleryAdapter);
	}

	/**
	 * The Class DownloadImageTask.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		/** The index. */
		private int index;

		/**
		 * Instantiates a new download image task.
		 * 
		 * @param index
		 *            the index
		 */
		public DownloadImageTask(int index) {
			this.index = index;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Bitmap doInBackground(String... urls) {
			// Runs on a worker thread with the single URL that was passed to execute.
			return Utils.downloadImageFromWeb(urls[0], getApplicationContext());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			// The bounds check stops a task from writing past the end of the array. The bitmap is
			// stored in its slot, and both gallery adapters, built from this array, are told to
			// redraw.
			if (imageBitmapArr != null && imageBitmapArr.length > index) {
				imageBitmapArr[index] = result;
				smallGalleryAdapter.notifyDataSetChanged();
				bigGalleryAdapter.notifyDataSetChanged();
			}
		}
	}
}
