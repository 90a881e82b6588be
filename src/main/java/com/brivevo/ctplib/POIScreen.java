/*
 * Shows one point of interest: the place comes from the intent's "poi" extra, and a background
 * task fills in its localized description and image URL list from the database. When that task
 * ends, the city's paid flag is read. An unpaid city gets a lock-or-pay dialog that starts the
 * city-information purchase. The small and big image galleries are built from the same URL list,
 * and a view flipper switches between them. A successful purchase marks the city as paid in the
 * database and then consumes the purchase. Back steps out of the web description first, then out
 * of the big gallery, and only then closes the screen.
 */
package com.brivevo.ctplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivevo.ctplib.billing.IabResult;
import com.brivevo.ctplib.billing.Inventory;
import com.brivevo.ctplib.billing.Purchase;
import com.brivevo.ctplib.billing.PurchaseManager;
import com.brivevo.ctplib.bitmap.ImageFetcher;
import com.brivevo.ctplib.bitmap.cache.ImageCache;
import com.brivevo.ctplib.bitmap.view.RecyclingImageView;
import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.db.DBTaskOperations;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.dialogs.NonCancelableDialog;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.enums.FilterEnum;
import com.brivevo.ctplib.enums.InAppProductEnum;
import com.brivevo.ctplib.interfaces.OnEndListener;
import com.brivevo.ctplib.interfaces.OnStartListener;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.task.abstracts.AbstractBasicTask;
import com.brivevo.ctplib.util.AppsUtil;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

import java.util.ArrayList;

/**
 * Runs inside a parent activity: dialogs, billing and the city id use getParent(), and screens are
 * added or removed through getParentActivity().
 */
public class POIScreen extends ScrollActivity {

	private final static String BASIC_TAG = POIScreen.class.getName();

	/**
	 * Request code passed to launchPurchaseFlow; handleActivityResult forwards a result to the
	 * purchase manager only when it carries this code.
	 */
	private final static int RC_PURCHASE = 10001;
	
	/**
	 * The two directory names keep the small-image and big-image caches apart, so each fetcher
	 * keeps its own entries.
	 */
	private final static String SMALL_IMAGES_CACHE_DIR = "poi_small_images";
	private final static String BIG_IMAGES_CACHE_DIR = "poi_big_images";

	/**
	 * Set in loadParamsFromBundle and then changed in place by the background task, so it must be
	 * set before runDownloadInfoTask starts.
	 */
	private YellowPagesPlace currPlace;
	private long currCityId;
	private String languageSuffix;

	private DBAdapter dbAdapter;

	private Gallery smallImagesGallery, bigImagesGallery;

	/**
	 * Small size comes from a dimension resource; big size is the shorter screen side from
	 * getMinScreenSize.
	 */
	private int mSmallImagesSize, mBigImagesSize;
	private int mSmallImagesSpacing, mBigImagesSpacing;

	private ImageFetcher mSmallImagesFetcher, mBigImagesFetcher;
	private ImagesAdapter mSmallImagesAdapter, mBigImagesAdapter;

	private Button ivBack, ivOnMap;

	private TextView tvName, tvDescr;

	private ViewFlipper vFlipper;

	private AlertDialog adLockOrPay;
	private ProgressDialog pd;

	/**
	 * Set only by the billing setup callback; until then the dialog's buy button does nothing.
	 */
	private boolean isBillingSetup = false;
	/**
	 * Starts true, so the dialog can show at once; it goes false only while an owned
	 * city-information purchase found at inventory load is being consumed.
	 */
	private boolean isInitialConsumptionFinished = true;
	/**
	 * Records that the dialog was wanted while that consumption ran, so onConsumeFinished can show
	 * it later.
	 */
	private boolean needToShowLockOrPay = false;

	/**
	 * Set when a touch on the web description has no hit-test result; onBackPressed uses it to
	 * restore the description before doing anything else.
	 */
	private boolean isWikiOpen = false;

	private PurchaseManager purchaseManager;

	/**
	 * Built as the app's purchase prefix followed by the CITY_INFORMATION product id.
	 */
	private String skuCityInformation;
	private Resources mResources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.log(Log.INFO, BASIC_TAG, "is called");
		init();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// setIntent must come first so loadParamsFromBundle reads the new extras and not the old
		// ones.
		init();

	}

	private void init(){
		setContentView(R.layout.poi_screen);
		// The order matters: initVars builds the SKU that initPurchaseManager needs. initUI finds
		// the views that initListeners uses. loadParamsFromBundle sets currPlace, which the task
		// reads.
		initVariables();
		initVars();
		initPurchaseManager();
		initUI();
		initListeners();
		loadParamsFromBundle();
		runDownloadInfoTask(new OnStartListener() {

			@Override
			public void onStart() {
				showLoadInfoProgress();
			}
		}, new OnEndListener<Void>() {

			@Override
			public void onEndListener(Void v) {
				// Runs only after the description and images are loaded, so the paid check and the
				// galleries always see a filled currPlace.
				DBTaskOperations.runIsCityPaidTask(POIScreen.this, currCityId, new OnStartListener() {
					@Override
					public void onStart() {
					}
				}, new OnEndListener<Boolean>() {
					@Override
					public void onEndListener(Boolean isPaid) {
						// A null result is treated the same as unpaid.
						if (isPaid != null && isPaid) {
							hideProgress();
						} else {
							// If a startup consumption is still running, the progress dialog stays
							// up and the lock-or-pay dialog is deferred until onConsumeFinished.
							if (isInitialConsumptionFinished) {
								hideProgress();
								adLockOrPay.show();
							} else {
								needToShowLockOrPay = true;
							}
						}
						// The galleries are built whether or not the city is paid; the dialog is
						// shown over them.
						initGalleriesAndDetails();
					}
				});
			}
		});

	}
	private void initGalleriesAndDetails(){
		final String TAG = PathUtil.buildPath(BASIC_TAG, "initGalleriesAndDetails");
		
		ImageCache.ImageCacheParams smallImagesCacheParams = new ImageCache.ImageCacheParams(this, SMALL_IMAGES_CACHE_DIR);
		// Both caches get the same memory share.
		smallImagesCacheParams.setMemCacheSizePercent(0.13f);
		
		ImageCache.ImageCacheParams bigImagesCacheParams = new ImageCache.ImageCacheParams(this, BIG_IMAGES_CACHE_DIR);
		bigImagesCacheParams.setMemCacheSizePercent(0.13f);
		
		mSmallImagesSize = mResources.getDimensionPixelSize(R.dimen.poi_small_images_pager_item_size);
		mSmallImagesSpacing = mResources.getDimensionPixelSize(R.dimen.poi_small_images_pager_spacing);
		
		mBigImagesSpacing = mResources.getDimensionPixelSize(R.dimen.poi_big_images_pager_spacing);		
		// Example: a 480x800 display gives a big-image size of 480.
		mBigImagesSize = getMinScreenSize();
		
		LogUtil.log(Log.INFO, TAG, "smallImagesSize : " + mSmallImagesSize + ", bigImagesSize : " + mBigImagesSize);
		
		//Fetchers
		//Small images.
		mSmallImagesFetcher = new ImageFetcher(this, mSmallImagesSize);
		// Requires the named drawable to be a BitmapDrawable, since its bitmap is used as the
		// placeholder while an image loads.
		mSmallImagesFetcher.setLoadingImage(((BitmapDrawable)ResourcesUtils.getResourceDrawable(this, "empty_image_logo")).getBitmap());
		mSmallImagesFetcher.addImageCache(getSupportFragmentManager(), smallImagesCacheParams);

		//Big images.
		mBigImagesFetcher = new ImageFetcher(this, mBigImagesSize);
		mBigImagesFetcher.setLoadingImage(((BitmapDrawable)ResourcesUtils.getResourceDrawable(this, "empty_image_logo")).getBitmap());
		mBigImagesFetcher.addImageCache(getSupportFragmentManager(), bigImagesCacheParams);
		
		//Gallery spacing.
		smallImagesGallery.setSpacing(mSmallImagesSpacing);
		bigImagesGallery.setSpacing(mBigImagesSpacing);
		
		//No selection callbacks while a fling is in progress.
		smallImagesGallery.setCallbackDuringFling(false);
		bigImagesGallery.setCallbackDuringFling(false);
		
		//Adapters.
		mSmallImagesAdapter = new ImagesAdapter(this, currPlace.getImageUrlList(), mSmallImagesSize, mSmallImagesSize, mSmallImagesFetcher, ScaleType.CENTER);
		smallImagesGallery.setAdapter(mSmallImagesAdapter);

		// MATCH_PARENT for both sizes makes big images fill the gallery; a null scale type
		// keeps the view's default.
		mBigImagesAdapter = new ImagesAdapter(this, currPlace.getImageUrlList(), Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT, mBigImagesFetcher, null);
		bigImagesGallery.setAdapter(mBigImagesAdapter);

		setPlaceDetails();
	}
	@Override
	protected void onResume() {
		super.onResume();

		// The fetchers and adapters exist only after initGalleriesAndDetails, which runs when the
		// async tasks end, so onResume may come first.
		if (mSmallImagesFetcher != null && mBigImagesFetcher != null && mSmallImagesAdapter != null && mBigImagesAdapter != null) {
			// Undoes the early-exit flag set in onPause, and notifyDataSetChanged makes the
			// galleries request their images again.
			mSmallImagesFetcher.setExitTasksEarly(false);
			mBigImagesFetcher.setExitTasksEarly(false);
			mSmallImagesAdapter.notifyDataSetChanged();
			mBigImagesAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Null when the screen is paused before the tasks have finished and built the fetchers.
		if (mSmallImagesFetcher != null && mBigImagesFetcher != null) {
			mSmallImagesFetcher.setPauseWork(false);
			mSmallImagesFetcher.setExitTasksEarly(true);
			mSmallImagesFetcher.flushCache();

			mBigImagesFetcher.setPauseWork(false);
			mBigImagesFetcher.setExitTasksEarly(true);
			mBigImagesFetcher.flushCache();
		}
	}
	@Override
	protected void onDestroy() {
		// Each fetcher is checked on its own because the screen can be destroyed before
		// initGalleriesAndDetails runs.
		if (mSmallImagesFetcher != null) {
			mSmallImagesFetcher.closeCache();
		}
		if (mBigImagesFetcher != null) {
			mBigImagesFetcher.closeCache();
		}
		// No null check is needed because init always builds the purchase manager before any async
		// work starts.
		purchaseManager.dispose();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final String TAG = PathUtil.buildPath(BASIC_TAG, "onActivityResult");
		LogUtil.log(Log.INFO, TAG, "is called, requestCode : " + requestCode
				+ ", resultCode : " + resultCode);
		handleActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Public, so code outside this class can hand results to the same handler that
	 * onActivityResult uses.
	 */
	public void externalOnActivityResult(int requestCode, int resultCode, Intent data) {
		final String TAG = PathUtil.buildPath(BASIC_TAG, "externalOnActivityResult");
		LogUtil.log(Log.INFO, TAG, "is called, requestCode : " + requestCode
				+ ", resultCode : " + resultCode);
		handleActivityResult(requestCode, resultCode, data);
	}
	private void handleActivityResult(int requestCode, int resultCode, Intent data){
		final String TAG = PathUtil.buildPath(BASIC_TAG, "handleActivityResult");
		LogUtil.log(Log.INFO, TAG, "is called, requestCode : " + requestCode
				+ ", resultCode : " + resultCode);
		// Results with any other request code are ignored.
		if (requestCode == RC_PURCHASE){
			purchaseManager.handleActivityResult(requestCode, resultCode, data);
		}
	}

	private void initVars(){
		mResources = getResources();
		dbAdapter = new DBAdapter(getApplicationContext());
		// The city id is read through the parent activity, and the paid check and paid update both
		// key on it.
		currCityId = Datasource.getCurrentCityId(getParent());
		languageSuffix = Utils.getLanguageSuffix();
		skuCityInformation = new StringBuilder()
		.append(AppsUtil.getAppByPackage(getPackageName()).getPurchStart())
		.append(InAppProductEnum.CITY_INFORMATION.getId()).toString();
	}

	private void initPurchaseManager(){
		final String TAG = PathUtil.buildPath(BASIC_TAG, "initPurchaseManager");
		
		// The list holds only the city-information SKU, so it is the only item the inventory
		// callback looks up.
		ArrayList<String> additionalSkus = new ArrayList<String>();
		additionalSkus.add(skuCityInformation);
		
		purchaseManager = new PurchaseManager(
				getParent(),
				AppsUtil.getBillingBase64EncodedPublicKey(getParent(), getParent().getPackageName()),
				additionalSkus,
				new PurchaseManager.Callback() {

					@Override
					public void onBillingSetup() {
						isBillingSetup = true;
					}

					@Override
					public void onInventoryLoad(Inventory inv) {
						// An owned city-information purchase is consumed at startup. While that
						// runs, isInitialConsumptionFinished is false and holds back the
						// lock-or-pay dialog.
						Purchase cityInfoPurchase = inv.getPurchase(skuCityInformation);
						if (cityInfoPurchase != null && purchaseManager.verifyDeveloperPayload(cityInfoPurchase)) {
							LogUtil.log(Log.INFO, TAG, "We have city information. Consuming it.");
							isInitialConsumptionFinished = false;
							purchaseManager.consumeAsync(cityInfoPurchase);
						}
					}

					@Override
					public void onPurchaseFinished(final Purchase purchase) {
						// The paid state lives in the city row. The purchase is consumed only
						// after the update has changed at least one row.
						if (purchase.getSku().equals(skuCityInformation)) {
							LogUtil.log(Log.INFO, TAG, "Purchase is city information. Saving city information and Starting consumption.");

							DBTaskOperations.runUpdateCityIsPaidTask(POIScreen.this.getParent(), currCityId, true, new OnStartListener() {

								@Override
								public void onStart() {
									LogUtil.log(Log.INFO, TAG, "start updating city with id : " + currCityId + " ...");
									showLoadingProgress();
								}
							}, new OnEndListener<Integer>() {
								@Override
								public void onEndListener(Integer updatedRows) {
									LogUtil.log(Log.INFO, TAG, "finish updating city with id : " + currCityId + " , result : " + updatedRows);
									// With zero updated rows, the purchase is left unconsumed and
									// the screen is closed.
									if (updatedRows > 0){
										purchaseManager.consumeAsync(purchase);
									} else {
										hideProgress();
										POIScreen.this.onBackPressed();
									}
								};
							});

						}
					}

					@Override
					public void onConsumeFinished(final Purchase purchase, final IabResult result) {
						// Both the startup consumption and the consumption after a new purchase
						// end here. Only the first one can release a deferred dialog.
						hideProgress();
						if (!isInitialConsumptionFinished) {
							isInitialConsumptionFinished = true;
							if (needToShowLockOrPay) {
								needToShowLockOrPay = false;
								adLockOrPay.show();
							}
						}
					}
					
					@Override
					public void onError(String message) {
						// Any billing error hides progress and leaves the screen through the same
						// back logic.
						hideProgress();
						POIScreen.this.onBackPressed();
					}
				});
	}

	private void initUI(){
		ivBack = (Button) findViewById(R.id.iv_poi_back);
		// Drawables, colors and font sizes are looked up by resource name, so each app theme can
		// supply its own.
		ivBack.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_back"));
		ivBack.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "navbarButtonTextColor"));
		ivOnMap = (Button) findViewById(R.id.iv_poi_on_map);
		ivOnMap.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(this, "btn_header_on_map"));
		ivOnMap.setTextColor(ResourcesUtils.getTextColor(getApplicationContext(), "text_button"));
		((TextView) findViewById(R.id.tvPOIScreenDescription)).setTextColor(ResourcesUtils.getTextColor(this, "tableHeaderTextColor"));
		vFlipper = (ViewFlipper) findViewById(R.id.vf_poi);

		tvName = (TextView) findViewById(R.id.tv_poi_name);
		tvName.setTextColor(ResourcesUtils.getTextColor(this, "poiTitleColor"));
		tvName.setTextSize(ResourcesUtils.getFontSize(this, "poiTitleFontSize"));
		
		tvDescr = (TextView) findViewById(R.id.tv_poi_descr);		
		tvDescr.setTextColor(ResourcesUtils.getTextColor(this, "poiDescriptionColor"));
		
		smallImagesGallery = (Gallery) findViewById(R.id.gallery_poi_small_images);

		bigImagesGallery = (Gallery) findViewById(R.id.gallery_poi_big_images);

		// The web view starts hidden while the text view shows the description; the two trade
		// places only through touch and back handling.
		webViewDescription = (WebView) findViewById(R.id.web_view_description);
		webViewDescription.setVisibility(View.GONE);
		webViewDescription.setWebViewClient(new CTPWebViewClient());
		
		tvDescr.setVisibility(View.VISIBLE);
		// Links in the HTML description become clickable only with this movement method.
		tvDescr.setMovementMethod(LinkMovementMethod.getInstance());
		tvDescr.setTextSize(ResourcesUtils.getFontSize(this, "poiDescriptionFontSize"));
		
		((LinearLayout) findViewById(R.id.llMainShadow)).setBackgroundColor(ResourcesUtils.getBGColor(this, "navbarSeparatorColor"));
		findViewById(R.id.llContent).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_content", 0, Orientation.TOP_BOTTOM));
		findViewById(R.id.llHeader).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0, Orientation.TOP_BOTTOM));
		
		// One non-cancelable spinner dialog is shared by the load and purchase steps; each step
		// sets its message through the show methods.
		pd = new ProgressDialog(getParent());
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		adLockOrPay = NonCancelableDialog.getInstancePositiveNegativeButton(getParent(), getString(R.string.msg_poi_lock_or_pay), getString(R.string.btn_poi_lock_or_pay_positive), getString(R.string.btn_poi_lock_or_pay_negative), new NonCancelableDialog.Callback() {
			
			@Override
			public void onPositiveClick() {
				// If billing has not finished setup, a tap does nothing.
				if (isBillingSetup){
					purchaseManager.launchPurchaseFlow(skuCityInformation, RC_PURCHASE, "");
				}
			}
			
			@Override
			public void onNegativeClick() {
				POIScreen.this.onBackPressed();
			}
		});
	}

	private void initListeners(){
		// Touches are passed to ScrollActivity's scroller in MODE_POI, so the content area scrolls
		// with the screen.
		findViewById(R.id.llScrollContent).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onScrollerTouch(event, null, MODE_POI, null, null, null);
			}
		});

		findViewById(R.id.tvPOIScreenDescription).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onScrollerTouch(event, null, MODE_POI, null, null, null);
			}
		});

		tvDescr.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean res;
				// On ACTION_UP the scroller still sees the event, but false is returned so the
				// TextView also gets it and LinkMovementMethod can fire a link click. For other
				// actions the scroller's answer decides whether the TextView sees the event.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					res = false;
					onScrollerTouch(event, null, MODE_POI, null, null, null);
				} else {
					res = onScrollerTouch(event, null, MODE_POI, null, null, null);
				}
				return res;
			}
		});

		webViewDescription.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// No hit-test result marks the wiki as open. A hit with extra data and a positive
				// type, such as a link, bypasses the scroller. Every branch returns false, so the
				// WebView always handles the touch itself.
				WebView.HitTestResult hr = ((WebView) v).getHitTestResult();

				if (hr == null) {
					isWikiOpen = true;
					onScrollerTouch(event, null, MODE_POI, null, null, null);
				} else if (hr.getExtra() != null && hr.getType() > 0) {
					return false;
				} else {
					onScrollerTouch(event, null, MODE_POI, null, null, null);
				}
				return false;
			}
		});

		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ivOnMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map screen gets the filter, the type and subtype ids, the place itself and
				// this screen's intent.
				Bundle b = new Bundle();
				b.putParcelable("map_filter", FilterEnum.PARTICULAR_POI);
				b.putLong("type_id", currPlace.getTypeId());
				b.putLong("subtype_id", currPlace.getSubtypeId());
				b.putParcelable("poi", currPlace);
				b.putParcelable("intent", getIntent());
				getParentActivity().addScreen(ActionScreen.MAP_POI_SCREEN, b);
			}
		});

		smallImagesGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Same index works in both galleries because they share one URL list; showNext
				// then shows the big gallery.
				bigImagesGallery.setSelection(position);
				vFlipper.showNext();
			}
		});
	}

	private void loadParamsFromBundle(){
		// The intent must carry extras with a "poi" place, or this throws.
		currPlace = (YellowPagesPlace) getIntent().getExtras().get("poi");
	}

	private void runDownloadInfoTask(OnStartListener onStartListener, OnEndListener<Void> onEndListener){
		AbstractBasicTask<Void> task = new AbstractBasicTask<Void>(this) {

			@Override
			protected Void doInBackground(Void... params) {
				// Closing in finally releases the database even when a query throws. The exception
				// is only printed, and the place keeps whatever description and images it already
				// had.
				dbAdapter.open();
				try {
					// The stored description replaces the place's own only when the database
					// returns a non-empty one.
					if (!dbAdapter.getDescription(currPlace.getId(), languageSuffix).equals("")) {
						currPlace.setDescription(dbAdapter.getDescription(currPlace.getId(), languageSuffix));
					}

					currPlace.setImageUrlList(dbAdapter.getPOIImageURLList(currPlace.getId()));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dbAdapter.close();
				}
				return null;
			}
		};
		task.setOnStartListener(onStartListener);
		task.setOnEndListener(onEndListener);
		task.execute();
	}

	private void setPlaceDetails(){
		tvName.setText(currPlace.getName());
		// The description is wrapped in a div carrying the theme's description color before
		// Html.fromHtml renders it.
		tvDescr.setText(Html.fromHtml("<div style='color: "+ResourcesUtils.getTextColorRGB(getApplicationContext(), "poiDescriptionColor")+";'> "+currPlace.getDescription()+" </div>"));
	}

	@Override
	public void onBackPressed() {
		// Back undoes one level at a time: open wiki view, then the big gallery, then the screen
		// itself.
		if (isWikiOpen) {
			webViewDescription.clearView();
			// Reloads the place's description as HTML in the theme color, which replaces the page
			// the user opened.
			webViewDescription.loadDataWithBaseURL("",
					"<div style='color: "+ResourcesUtils.getTextColorRGB(getApplicationContext(), "poiDescriptionColor")+";'> "+currPlace.getDescription()+" </div>", "text/html", "utf-8", "");
			webViewDescription.setBackgroundColor(Color.TRANSPARENT);
			// setLayerType exists only from Honeycomb on, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        webViewDescription.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		    }
			isWikiOpen = false;
		} else if (vFlipper.getDisplayedChild() == 1) {
			vFlipper.showPrevious();
		} else {
			getParentActivity().destroyActivity(ActionScreen.POI_SCREEN);
		}
	}

	/**
	 * Followed links open inside the same web view instead of leaving the screen.
	 */
	private class CTPWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return false;
		}
	}

	/**
	 * Adapter that backs the image galleries and loads each image through
	 * its {@link ImageFetcher}.
	 */
	private class ImagesAdapter extends ArrayAdapter<String>{
		private ImageFetcher mImageFetcher;
		private int mItemWidth, mItemHeight;
		private ScaleType mScaleType;

		public ImagesAdapter(Context context, ArrayList<String> urls, int itemWidth, int itemHeight, 
				ImageFetcher fetcher, ScaleType scaleType) {
			// Resource id 0 is passed because getView builds its own views and never inflates a
			// layout.
			super(context, 0,  urls);
			mItemWidth = itemWidth;
			mItemHeight = itemHeight;
			mImageFetcher = fetcher;
			mScaleType = scaleType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			RecyclingImageView imageView;

			//Build ImageView for each position.
			if (convertView == null) {
				// if it's not recycled, instantiate and initialize
				Gallery.LayoutParams params = new Gallery.LayoutParams(mItemWidth,mItemHeight);
				imageView = new RecyclingImageView(getContext());
				imageView.setLayoutParams(params);
				if (mScaleType != null){
					imageView.setScaleType(mScaleType);
				}
			} else {
				// Otherwise re-use the converted view
				imageView = (RecyclingImageView) convertView;
			}
			// Called for every position, including recycled views, so each view is pointed at its
			// current URL.
			mImageFetcher.loadImage(getItem(position), imageView);
			return imageView;
		}
	}

	private void showLoadInfoProgress() {
		pd.setMessage(getString(R.string.pd_load_poi_info));
		pd.show();
	}
	private void showLoadingProgress() {
		pd.setMessage(getString(R.string.msg_progress_loading_dialog));
		pd.show();
	}
	private void hideProgress() {
		pd.dismiss();
	}

	/**
	 * Taking the smaller side gives the same big-image size in portrait and landscape.
	 */
	private int getMinScreenSize(){
		Display display = getWindowManager().getDefaultDisplay();
		return Math.min(display.getWidth(), display.getHeight());
	}
}
