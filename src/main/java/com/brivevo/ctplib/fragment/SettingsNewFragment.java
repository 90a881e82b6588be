/*
 * Shows the trips stored for the currently selected city, imports trips from a scanned QR code,
 * and sells access to a city's trips through in-app billing. On activity creation it builds the UI
 * and the purchase manager, then loads every trip from the database into mCityTripsMap, which is
 * keyed by city id. It then asks whether the current city is paid before it draws anything.
 * mCurrCityId, mIsCurrCityPaid and mCityTripsMap are shared by all callbacks, and
 * loadTripsForCurrentCity rebuilds the visible list from them. A purchase runs as a chain: API
 * update of the paid trip, then the DB trip flag, then the DB city flag, and only then consumption
 * of the purchase.
 */
package com.brivevo.ctplib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevo.ctplib.MainScreen;
import com.brivevo.ctplib.R;
import com.brivevo.ctplib.SettingsScreen;
import com.brivevo.ctplib.api.APITaskOperations;
import com.brivevo.ctplib.api.model.APIResult;
import com.brivevo.ctplib.billing.IabResult;
import com.brivevo.ctplib.billing.Inventory;
import com.brivevo.ctplib.billing.Purchase;
import com.brivevo.ctplib.billing.PurchaseManager;
import com.brivevo.ctplib.constants.GlobalParams;
import com.brivevo.ctplib.db.DBTaskOperations;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.dialogs.PayForTripDialog;
import com.brivevo.ctplib.enums.InAppProductEnum;
import com.brivevo.ctplib.enums.TabEnum;
import com.brivevo.ctplib.interfaces.OnEndListener;
import com.brivevo.ctplib.interfaces.OnStartListener;
import com.brivevo.ctplib.model.City;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.util.AppsUtil;
import com.brivevo.ctplib.util.LocaleUtils;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.MapManager;
import com.brivevo.ctplib.util.PathUtil;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.URLBuilder;
import com.brivevo.ctplib.util.Utils;
import com.brivevo.ctplib.view.NonCancelableProgressDialog;
import com.brivevo.ctplib.view.TripListItemView;
import com.brivevo.ctplib.view.TripListView;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsNewFragment extends Fragment {

	/**
	 * Prefix for every log tag this class builds with PathUtil.buildPath.
	 */
	public static final String BASIC_TAG = SettingsFragment.class.getName();

	/**
	 * FIRST shows only the header, used when the current city has no trips. SECOND hides the
	 * header and shows the scrollable trip list.
	 */
	private enum Screen {
		FIRST, SECOND
	};

	/**
	 * Request code passed to PurchaseManager.launchPurchaseFlow; onActivityResult hands results
	 * with this code back to the manager.
	 */
	static final int RC_PURCHASE = 10001;
	/**
	 * The scanner is started through the host activity, so results with this code arrive there
	 * first and must be forwarded through externalOnActivityResult.
	 */
	static final int RC_SCAN_QR = 10002;

	/**
	 * Length in milliseconds of both the slide-in and slide-out animations of the import panel.
	 */
	private final static int ANIM_DURATION = 800;

	/**
	 * Full display height, used as the translate distance so the import panel starts and ends
	 * completely above the screen.
	 */
	private int mScreenHeight;

	private Button btnScan;
	private Button btnImportTripsOK;
	private Button btnCreateTrip;

	private TextView tvImportTrips;
	private LinearLayout llImportTrips;
	private LinearLayout llTripContainer;
	private LinearLayout llHeader;
	private ScrollView svContent;

	/**
	 * Set once the initial DB load finishes; until then onResume does not react to a city change,
	 * because the map is still empty.
	 */
	private boolean mAreAllTripsLoaded = false;
	/**
	 * Starts at -1 as "no city" until initVariables reads Datasource; the create-trip button
	 * accepts only ids above 0.
	 */
	private long mCurrCityId = -1;

	/**
	 * Trips grouped by city id. A list exists only after a trip has been added to it, so every
	 * stored list has at least one element, and addTripToCityTripsMap keeps it free of duplicates.
	 */
	private HashMap<Long, ArrayList<Trip>> mCityTripsMap;

	private AlertDialog adSimpleAlert;

	private NonCancelableProgressDialog ncpd;

	private AnimationSet mInAnimation;
	private AnimationSet mOutAnimation;

	/**
	 * Static, so the id set when the user taps an unpaid trip is still available to
	 * onPurchaseFinished when the billing result comes back.
	 */
	private static String mPayedTripId;
	/**
	 * Decides whether checking a trip selects it or offers the purchase dialog instead.
	 */
	private boolean mIsCurrCityPaid = false;

	private PurchaseManager mPurchaseManager;
	/**
	 * Set only by onBillingSetup; while false, tapping an unpaid trip shows the billing error
	 * alert instead of the pay dialog.
	 */
	private boolean mIsBillingSetUp = false;

	/**
	 * Built in initVariables from the app's purchase prefix plus the TRIP product id; it must
	 * exist before initPurchaseManager registers it.
	 */
	private String mSkuTrip;

	/**
	 * Id of the first trip from the last QR import; an empty string means none, and
	 * setLastDownloadedTrip then does nothing.
	 */
	private String mLastDownloadedTripId = "";

	/**
	 * Null at first, so the first setCurrScreen call always applies its visibility change.
	 */
	private Screen mCurrScreen;

	public static SettingsNewFragment getInstance() {
		SettingsNewFragment fragment = new SettingsNewFragment();
		return fragment;
	}

	/**
	 * Re-enables the import panel once it has slid in; showImortTripsPanel disables it for the
	 * length of the animation.
	 */
	private Animation.AnimationListener inAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			llImportTrips.setEnabled(true);
		}
	};

	/**
	 * Hides the panel only after the slide-out ends, so it stays visible while it moves away.
	 */
	private Animation.AnimationListener outAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			llImportTrips.setVisibility(View.GONE);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached to the container here; the fragment framework adds the returned view
		// itself.
		View result = inflater.inflate(R.layout.settings_fragment, container,
				false);

		llImportTrips = (LinearLayout) result
				.findViewById(R.id.ll_settings_import_trips);
		tvImportTrips = (TextView) result
				.findViewById(R.id.tv_settings_import_trips);

		btnScan = (Button) result.findViewById(R.id.btn_settings_scan_trip_code);
		btnImportTripsOK = (Button) result
				.findViewById(R.id.btn_settings_import_trips_ok);
		btnCreateTrip = (Button) result
				.findViewById(R.id.btn_settings_create_trip);

		llTripContainer = (LinearLayout) result
				.findViewById(R.id.ll_settings_trip_container);
		
		llHeader = (LinearLayout) result.findViewById(R.id.ll_settings_header);
		svContent = (ScrollView) result.findViewById(R.id.sv_settings_content);

		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The init order matters. initVariables supplies mScreenHeight to initAnimations and
		// mSkuTrip to initPurchaseManager, and initExtraUI creates ncpd before the DB task's
		// onStart shows it.
		super.onActivityCreated(savedInstanceState);

		// initialize vars after view is created
		initVariables();

		// initialize extra ui (alert dialogs, etc.)
		initExtraUI();

		// this method initialize listeners after UI initialization
		initListeners();

		// initialize animations
		initAnimations();

		// set up ui styles
		initUISettings();

		initPurchaseManager();

		// load all trips
		DBTaskOperations.runGetTripsTask(getActivity(), null,
		// on start
				new OnStartListener() {

					@Override
					public void onStart() {
						ncpd.setMessage(getString(R.string.pd_load_trips));
						ncpd.show();
					}
				},
				// on end
				new OnEndListener<ArrayList<Trip>>() {

					@Override
					public void onEndListener(final ArrayList<Trip> tripList) {
						// Marked before the paid check so a later onResume can compare the stored
						// city against mCurrCityId.
						mAreAllTripsLoaded = true;
						// The paid flag is fetched before the list is drawn because the trip-check
						// listener depends on it. The map receives trips of all cities, but only
						// the current one is shown.
						DBTaskOperations.runIsCityPaidTask(getActivity(),
								mCurrCityId, null, new OnEndListener<Boolean>() {

									@Override
									public void onEndListener(Boolean obj) {
										ncpd.dismiss();
										mIsCurrCityPaid = obj;

										// With no stored trips, loadTripsForCurrentCity is not
										// called, so the screen keeps the visibility defined by
										// the layout.
										if (tripList != null
												&& !tripList.isEmpty()) {
											for (Trip trip : tripList) {
												addTripToCityTripsMap(trip);
											}
											loadTripsForCurrentCity();
										}
									}
								});

					}
				});
	}

	/**
	 * Groups a trip under its city id and creates the list on first use. The duplicate check uses
	 * Trip's contains/equals, so re-adding an equal trip only logs.
	 */
	private void addTripToCityTripsMap(Trip trip) {
		String TAG = PathUtil.buildPath(BASIC_TAG, "addTripToCityTripsMap");
		if (!mCityTripsMap.containsKey(trip.getCityId())) {
			mCityTripsMap.put(trip.getCityId(), new ArrayList<Trip>());
		}
		ArrayList<Trip> tripList = mCityTripsMap.get(trip.getCityId());
		if (!tripList.contains(trip)) {
			LogUtil.log(Log.INFO, TAG,
					"add trip to the map => " + "id : " + trip.getId()
							+ ", cityId => " + trip.getCityId());
			tripList.add(trip);
		} else {
			LogUtil.log(Log.INFO, TAG, "already contains trip id : "
					+ trip.getId() + ", cityId => " + trip.getCityId());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The current city can change elsewhere while this fragment is paused. The paid flag and
		// list are reloaded only when the stored id differs, for example when it goes from 3 to 7.
		if (mAreAllTripsLoaded) {
			long cityId = Datasource.getCurrentCityId(getActivity());
			if (cityId != mCurrCityId) {
				mCurrCityId = cityId;
				DBTaskOperations.runIsCityPaidTask(getActivity(), mCurrCityId,
						new OnStartListener() {

							@Override
							public void onStart() {
								ncpd.setMessage(getString(R.string.msg_progress_loading_dialog));
								ncpd.show();
							}
						}, new OnEndListener<Boolean>() {

							@Override
							public void onEndListener(Boolean obj) {
								ncpd.dismiss();
								mIsCurrCityPaid = obj;

								loadTripsForCurrentCity();
							}
						});
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the billing connection opened in initPurchaseManager.
		mPurchaseManager.dispose();
	}

	/**
	 * Entry point for the host activity, which receives the scanner result because
	 * startQRScanScreen launches it through getActivity().
	 */
	public void externalOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String TAG = PathUtil.buildPath(BASIC_TAG, "onActivityResult");
		// Only a successful scan is handled. A cancelled scan falls through to the last branch.
		if (requestCode == RC_SCAN_QR && resultCode == Activity.RESULT_OK) {
			// The scanned text is read from the "SCAN_RESULT" extra and used directly as the trip
			// code.
			String qrCode = data.getExtras().getString("SCAN_RESULT");
			LogUtil.log(Log.INFO, TAG, "qr code: " + qrCode);
			
			if (Utils.checkInternetConnection(getActivity())) {
				loadTripByCode(qrCode);
			}else {
				Utils.showNotification(getActivity(),
						getString(R.string.internet_connection_error));
			}
		} else if (requestCode == RC_PURCHASE) {
			// Pass on the activity result to the helper for handling
			mPurchaseManager.handleActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	private void initVariables() {
		mCurrCityId = Datasource.getCurrentCityId(getActivity());
		mCityTripsMap = new HashMap<Long, ArrayList<Trip>>();
		// Uses the whole display height, not the fragment's height, so the panel travels the full
		// screen.
		mScreenHeight = getActivity().getWindow().getWindowManager()
				.getDefaultDisplay().getHeight();
		
		mSkuTrip = AppsUtil.getAppByPackage(getActivity().getPackageName()).getPurchStart() + InAppProductEnum.TRIP.getId();
	}

	private void initExtraUI() {
		// progress dialog
		ncpd = new NonCancelableProgressDialog(getActivity());
		// simple alert dialog only with 'cancel' button
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
		// The alert is reused with a new message on each show and can be closed only through its
		// Cancel button.
		adBuilder.setCancelable(false);
		adBuilder
				.setNegativeButton(getString(R.string.ad_button_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		adSimpleAlert = adBuilder.create();
	}

	private void initAnimations() {
		// shareInterpolator is false, so the linear interpolator set on the translate does not
		// apply to the alpha child.
		mInAnimation = new AnimationSet(false);
		mOutAnimation = new AnimationSet(false);

		// Fades from transparent to 60% opacity while sliding from -mScreenHeight to 0. On a
		// 1920-pixel display the panel starts 1920 pixels above its place.
		AlphaAnimation visibleAnimation = new AlphaAnimation(0f, 0.6f);
		TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f,
				-mScreenHeight, 0f);
		translateAnimation.setInterpolator(new LinearInterpolator());
		mInAnimation.addAnimation(visibleAnimation);
		mInAnimation.addAnimation(translateAnimation);
		mInAnimation.setDuration(ANIM_DURATION);

		// Mirror of the in animation: it slides back up by the full screen height while fading
		// from 0.6 to 0.
		translateAnimation = new TranslateAnimation(0f, 0f, 0f, -mScreenHeight);
		translateAnimation.setInterpolator(new LinearInterpolator());
		visibleAnimation = new AlphaAnimation(0.6f, 0f);
		mOutAnimation.addAnimation(visibleAnimation);
		mOutAnimation.addAnimation(translateAnimation);
		mOutAnimation.setDuration(ANIM_DURATION);

		mInAnimation.setAnimationListener(inAnimationListener);
		mOutAnimation.setAnimationListener(outAnimationListener);
	}

	private void initListeners() {
		btnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startQRScanScreen();
			}
		});

		btnImportTripsOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideImportTripsPanel();
			}
		});

		btnCreateTrip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A trip can be created only for a chosen city, meaning an id above 0. Otherwise
				// the user is asked to pick a city.
				if (mCurrCityId > 0) {
					getSettingsScreen().showNextSlide(
							CreateTripFragment.BASIC_TAG,
							CreateTripFragment.getInstance(mCurrCityId));
				} else {
					Utils.showNotification(
							getActivity(),
							getString(R.string.msg_settings_choose_city));
				}
			}
		});

	}

	private void initUISettings() {
		
		View view = getView();
				
		((LinearLayout)view.findViewById(R.id.ll_content)).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(getActivity(), "bg_content", 0.0f, GradientDrawable.Orientation.TOP_BOTTOM));

		// set buttons related info
		
		btnScan.setTextColor(ResourcesUtils.getTextColor(getActivity(), "text_button"));
		btnScan.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(getActivity(), "bg_btn"));
		
		btnImportTripsOK.setTextColor(ResourcesUtils.getTextColor(getActivity(), "text_button"));
		btnImportTripsOK.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(getActivity(), "bg_btn"));

		btnCreateTrip.setTextColor(ResourcesUtils.getTextColor(getActivity(), "text_button"));
		btnCreateTrip.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(getActivity(), "bg_btn"));
		// The create-trip button is styled but kept hidden on this screen.
		btnCreateTrip.setVisibility(View.GONE);
	
		// set ui styles
		llImportTrips.getBackground().setAlpha(153);
		// The panel background is set to alpha 153 of 255, about 60%, matching the 0.6 the in
		// animation fades to.
		tvImportTrips.setTextColor(ResourcesUtils.getTextColor(getActivity(), "text_settings_one"));
		
		((TextView)view.findViewById(R.id.tvSettingsImportTripTitle)).setTextColor(ResourcesUtils.getTextColor(getActivity(), "poiTitleColor"));
		((LinearLayout)view.findViewById(R.id.llMainShadow)).setBackgroundColor(ResourcesUtils.getBGColor(getActivity(), "navbarSeparatorColor"));
	
		// The header and the scroll content use the same "bg_header" gradient.
		view.findViewById(R.id.llHeader).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(getActivity(), "bg_header", 0.0f, GradientDrawable.Orientation.TOP_BOTTOM));
		view.findViewById(R.id.sv_settings_content).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(getActivity(), "bg_header", 0.0f, GradientDrawable.Orientation.TOP_BOTTOM));
		
	}

	private void initPurchaseManager() {
		String TAG = PathUtil.buildPath(BASIC_TAG, "initPurchaseManager");
		// The billing public key is looked up per package name, so each app built on this library
		// has its own.
		String base64EncodedPublicKey = AppsUtil.getBillingBase64EncodedPublicKey(getActivity(), getActivity().getPackageName()); 
		
		ArrayList<String> additionalSkuList = new ArrayList<String>();
		// Only the trip SKU is added to the inventory query.
		additionalSkuList.add(mSkuTrip);
		
		mPurchaseManager = new PurchaseManager(getActivity(), base64EncodedPublicKey,
				additionalSkuList, new PurchaseManager.Callback() {

					@Override
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
					}

					@Override
					public void onBillingSetup() {
						// From here on, the pay dialog may be offered.
						mIsBillingSetUp = true;
					}

					@Override
					public void onInventoryLoad(Inventory inventory) {
						// Check for delivery of trip. If we own it, consume it.
						Purchase tripPurchase = inventory.getPurchase(mSkuTrip);

						// A trip purchase that is still owned and has a valid payload is consumed
						// so the product can be bought again.
						if (tripPurchase != null
								&& mPurchaseManager
										.verifyDeveloperPayload(tripPurchase)) {
							LogUtil.log(Log.INFO, TAG,
									"We have trip. Consuming it.");
							mPurchaseManager.consumeAsync(tripPurchase);
						}

					}

					@Override
					public void onPurchaseFinished(final Purchase purchase) {
						final String TAG = PathUtil.buildPath(BASIC_TAG,
								"onPurchaseFinished");
						LogUtil.log(Log.INFO, TAG, "purchase sku: '"
								+ purchase.getSku() + "', payedTripId : '" + mPayedTripId + "'");
						// Only the trip SKU is processed; any other SKU is logged and ignored.
						if (purchase.getSku().equals(mSkuTrip)) {
							LogUtil.log(
									Log.INFO,
									TAG,
									"Purchase is trip. Saving trip and Starting trip consumption.");

							// The API call receives the id stored when the user tapped the unpaid
							// trip. The progress dialog shown here stays up through all following
							// steps.
							APITaskOperations.runUpdatePayedTripTask(
									getActivity(), mPayedTripId,
									new OnStartListener() {

										@Override
										public void onStart() {
											LogUtil.log(Log.INFO, TAG,
													"start updating trip API call ...");
											ncpd.setMessage(getString(R.string.msg_progress_loading_dialog));
											ncpd.show();
										}
									},
									new OnEndListener<APIResult>() {

										@Override
										public void onEndListener(
												APIResult result) {
											LogUtil.log(
													Log.INFO,
													TAG,
													"finish updating trip API call, result : "
															+ String.valueOf(result
																	.isSuccessful()));
											// if result is successful then we
											// update trip in DB
											if (result.isSuccessful()) {
												// update trip ispaid in sqlite
												DBTaskOperations
														.runUpdateTripIsPaidTask(
																getActivity(),
																mPayedTripId,
																true,
																new OnStartListener() {

																	@Override
																	public void onStart() {
																		LogUtil.log(
																				Log.INFO,
																				TAG,
																				"start updating trip in DB ...");
																	}
																},
																new OnEndListener<Integer>() {

																	@Override
																	public void onEndListener(
																			Integer rowsAffected) {
																		LogUtil.log(
																				Log.INFO,
																				TAG,
																				"finish updating trip in DB, rows affected : "
																						+ rowsAffected);
																		// The city is marked paid only when the trip row
																		// update changed at least one row.
																		if (rowsAffected > 0) {
																			// if
																			// no
																			// error
																			// during
																			// this
																			// insertion
																			// then
																			// update
																			// city
																			// as
																			// paid
																			// also

																			DBTaskOperations
																					.runUpdateCityIsPaidTask(
																							getActivity(),
																							mCurrCityId,
																							true,
																							new OnStartListener() {

																								@Override
																								public void onStart() {
																									LogUtil.log(
																											Log.INFO,
																											TAG,
																											"start updating city(is paid) in DB, curr city id: "
																													+ mCurrCityId
																													+ " ...");
																								}
																							},
																							new OnEndListener<Integer>() {

																								@Override
																								public void onEndListener(
																										Integer rowsAffected) {
																									LogUtil.log(
																											Log.INFO,
																											TAG,
																											"start updating city(is paid) in DB ...");
																									// This is the single point where the progress dialog
																									// from the API step is dismissed on the success
																									// path.
																									ncpd.dismiss();
																									if (rowsAffected > 0) {
																										Toast.makeText(
																												getActivity(),
																												R.string.msg_success_purchase,
																												Toast.LENGTH_SHORT)
																												.show();
																										// The current city is now treated as paid, and the
																										// last downloaded trip is re-checked. The purchase
																										// is consumed only after the API and both DB updates
																										// succeeded.
																										mIsCurrCityPaid = true;
																										setLastDownloadedTrip();

																										// consume
																										// our
																										// purchase
																										// only
																										// when
																										// all
																										// transactions
																										// were
																										// succeed
																										mPurchaseManager
																												.consumeAsync(purchase);
																									} else {
																										// The city update changed no rows, so the purchase
																										// is left unconsumed and an error is shown.
																										Toast.makeText(
																												getActivity(),
																												R.string.error_db_purchase_error,
																												Toast.LENGTH_SHORT)
																												.show();
																									}
																								}
																							});
																		} else {
																			// The trip row did not change, so the city update is
																			// skipped and the progress is closed here.
																			ncpd.dismiss();
																			Toast.makeText(
																					getActivity(),
																					R.string.error_db_purchase_error,
																					Toast.LENGTH_SHORT)
																					.show();
																		}
																	}
																});
											} else {
												// handle purchase error
												ncpd.dismiss();
												// The API reported failure; no DB flag changes and
												// the purchase stays unconsumed.
												Toast.makeText(getActivity(),
														R.string.error_purchase_error,
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});

						}
					}

					@Override
					public void onError(String errorMessage) {
						// Any billing error closes a progress dialog that may still be open.
						ncpd.dismiss();
					}
				});
	}
	
	/**
	 * Rebuilds the trip list from mCityTripsMap for mCurrCityId. It switches to SECOND and adds
	 * one TripListView when trips exist; otherwise it switches to FIRST and clears the stored
	 * current trip id.
	 */
	private void loadTripsForCurrentCity() {
		String TAG = PathUtil.buildPath(BASIC_TAG, "loadTripsForCurrentCity");
		LogUtil.log(Log.INFO, TAG, "is called");
		llTripContainer.removeAllViews();
		if (mCityTripsMap.containsKey(mCurrCityId)) {
			LogUtil.log(Log.INFO, TAG, "contains trips for the current city");
			setCurrScreen(Screen.SECOND);
			
			ArrayList<Trip> tripList = mCityTripsMap.get(mCurrCityId);

			// Safe to read index 0 because lists in the map are created only when a trip is added.
			final City city = tripList.get(0).getCity();

			LogUtil.log(Log.INFO, TAG, "trips count: " + tripList.size());
			// An empty stored value means no trip is current, so nothing is pre-checked.
			String strTripId = Datasource.getCurrTripId(getActivity());
			String currTripId = "";
			if (!strTripId.equals("")) {
				// The trip id is the second underscore-separated field; a stored "5_77" gives
				// currTripId "77".
				String[] strArr = strTripId.split("_");
				currTripId = strArr[1];
			}
			
			final TripListView tlView = new TripListView(getActivity());
			tlView.generateTripsList(city.getName(), tripList, currTripId);
			llTripContainer.addView(tlView);

			tlView.setOnTrueCheckedListener(new TripListView.OnTrueCheckedListener() {

				@Override
				public void onTrueChecked(TripListItemView listItem) {
					// change the current trip id
					Trip trip = listItem.getTrip();
					// In a paid city, checking a trip makes it current. Otherwise the user is told
					// the trip is locked and offered a purchase.
					if (mIsCurrCityPaid) {
						onTripChoose(trip.getId(), city.getId());
					} else {
						Utils.showNotification(getActivity(), getString(R.string.msg_settings_unlock_trip));
						if (mIsBillingSetUp) {
							// Stored for onPurchaseFinished, which updates this trip after billing
							// returns.
							mPayedTripId = trip.getId();
							PayForTripDialog.PayForTripOkListener listener = new PayForTripDialog.PayForTripOkListener() {

								@Override
								public void payForTrip() {
									LogUtil.log(Log.INFO, BASIC_TAG,
											"Launching purchase flow for "
													+ mSkuTrip);
									// The purchase is launched with an empty developer payload.
									String payload = "";
									mPurchaseManager.launchPurchaseFlow(
											mSkuTrip, RC_PURCHASE, payload);
								}
							};
							AlertDialog dialog = PayForTripDialog.create(trip,
									listItem, getActivity(), listener);
							dialog.show();
							// Sets the check in the list to the trip being paid for while the
							// dialog is open.
							tlView.setChecked(mPayedTripId);
						} else {
							adSimpleAlert
									.setMessage(getString(R.string.error_settings_in_app_billing));
							// Billing has not reported setup, so a purchase cannot be started.
							adSimpleAlert.show();
						}
					}
				}
			});

		} else {
			LogUtil.log(Log.INFO, TAG, "doesn't contain trips for the current city");
			setCurrScreen(Screen.FIRST);
			Datasource.clearCurrTripId(getActivity());
		}
	}
	
	/**
	 * Applies visibility only on a real change. FIRST makes the content INVISIBLE, keeping its
	 * space, while SECOND removes the header with GONE.
	 */
	private void setCurrScreen(Screen screen) {
		if (screen != mCurrScreen) {
			if (screen == Screen.FIRST) {
				llHeader.setVisibility(View.VISIBLE);
				svContent.setVisibility(View.INVISIBLE);
			} else {
				llHeader.setVisibility(View.GONE);
				svContent.setVisibility(View.VISIBLE);
			}
			mCurrScreen = screen;
		}
	}
	
	private void onTripChoose(String tripId, long cityId) {
		// Persists the chosen trip with its city and then switches the parent MainScreen to the
		// trip tab; the host activity must have a MainScreen parent.
		Datasource.setCurrTripId(getActivity(), tripId, cityId);
		// after user finish trip choosing, set current tab to Trips 
		((MainScreen)getActivity().getParent()).setCurrentTab(TabEnum.TRIP);
	}

	/**
	 * The container's first child is the TripListView added by loadTripsForCurrentCity, so the
	 * cast holds while only that method fills it.
	 */
	private void setLastDownloadedTrip() {
		if (!mLastDownloadedTripId.equals("")) {
			if (llTripContainer.getChildCount() > 0) {
				TripListView currTripList = (TripListView) llTripContainer.getChildAt(0);
				currTripList.setChecked(mLastDownloadedTripId);
			}
		}
	}
	
	private void startQRScanScreen() {
		try {
			Intent intent = new Intent(getActivity(), CaptureActivity.class);
			// The action string selects the ZXing scan mode of CaptureActivity.
			intent.setAction("com.google.zxing.client.android.SCAN");

			// Started on the activity, not the fragment, so the result goes to the activity's
			// onActivityResult.
			getActivity().startActivityForResult(intent, RC_SCAN_QR);
		} catch (Exception e) {
			// Any launch failure is shown to the user as a long toast with the exception text
			// instead of being rethrown.
			e.printStackTrace();
			Toast.makeText(getActivity(), "ERROR:" + e, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The host activity must be a SettingsScreen; otherwise the cast throws ClassCastException.
	 */
	private SettingsScreen getSettingsScreen() {
		return ((SettingsScreen) getActivity());
	}

	/**
	 * Import chain: load trips for the code from the API, save the first trip's POIs, switch to
	 * its city, then save all trips. Optionally the city is marked paid, and finally the map offer
	 * and import panel are shown.
	 */
	private void loadTripByCode(String tripCode) {
		final String TAG = PathUtil.buildPath(BASIC_TAG, "loadTripByCode");
		APITaskOperations.runLoadTripsTask(getActivity(),
				URLBuilder.createGetTripUrl(LocaleUtils.getCurrentLanguage(),
						tripCode), tripCode,
				// on start
				new OnStartListener() {

					@Override
					public void onStart() {
						LogUtil.log(Log.INFO, TAG, "start loading trips ...");
						ncpd.setMessage(getString(R.string.pd_load_trip));
						ncpd.show();
					}
				},
				// on end
				new OnEndListener<ArrayList<Trip>>() {

					@Override
					public void onEndListener(final ArrayList<Trip> trips) {
						LogUtil.log(Log.INFO, TAG, "finish loading trips ...");
						// A null or empty result is treated as a wrong code or bad response, and
						// only the progress is closed.
						if (trips != null && !trips.isEmpty()) {
							LogUtil.log(Log.INFO, TAG, "trips are NOT empty");
							final Trip firstTrip = trips.get(0);
							// save POIs
							DBTaskOperations.runSaveTripPOIIfNotExist(getActivity(),
									firstTrip.getDayList(),
									// on start
									new OnStartListener() {

										@Override
										public void onStart() {
											LogUtil.log(
													Log.INFO,
													TAG,
													"start saving trip's POI if not exist "
															+ "...");
										}
									},
									// on end
									new OnEndListener<Void>() {

										@Override
										public void onEndListener(Void obj) {
											LogUtil.log(
													Log.INFO,
													TAG,
													"finish saving trip's POI if not exist "
															+ "...");

											// The city switch and redraw happen before the new
											// trips are in the map, so this redraw shows only
											// trips already known; showImortTripsPanel adds the
											// new ones and redraws.
											setCurrCity(firstTrip.getCity()
													.getId());
											// load trips for the selected city
											loadTripsForCurrentCity();

											// save trips
											DBTaskOperations.runSaveTripsTask(
													getActivity(),
													trips,
													// on start
													new OnStartListener() {

														@Override
														public void onStart() {
															LogUtil.log(
																	Log.INFO,
																	TAG,
																	"start saving trips ...");
															// The stored current trip is cleared as saving
															// starts, so no trip is pre-checked in the redrawn
															// list.
															Datasource
																	.clearCurrTripId(getActivity());
														}
													},
													// on end
													new OnEndListener<Void>() {

														@Override
														public void onEndListener(
																Void obj) {
															LogUtil.log(
																	Log.INFO,
																	TAG,
																	"finish saving trips ...");

															// Remembered so a later purchase can re-check this
															// trip in the list.
															mLastDownloadedTripId = firstTrip.getId();

															final City currCity = firstTrip.getCity();

															// A trip flagged paid with price 0 unlocks its city.
															// For an already paid city this DB update is
															// skipped.
															if (firstTrip
																	.getIsPaid()
																	&& firstTrip
																			.getPrice() == 0
																	&& !mIsCurrCityPaid) {
																// first trip is
																// paid and doesn't
																// have price, so
																// we mark city as
																// paid in DB
																DBTaskOperations
																		.runUpdateCityIsPaidTask(
																				getActivity(),
																				currCity.getId(),
																				true,
																				new OnStartListener() {

																					@Override
																					public void onStart() {
																						LogUtil.log(
																								Log.INFO,
																								TAG,
																								"start updating city(paid=true), id = "
																										+ currCity
																												.getId()
																										+ " ...");
																					}
																				},
																				new OnEndListener<Integer>() {

																					@Override
																					public void onEndListener(
																							Integer obj) {
																						LogUtil.log(
																								Log.INFO,
																								TAG,
																								"finish updating city(paid=true), id = "
																										+ currCity
																												.getId()
																										+ " ...");
																						// The in-memory flag follows the DB update whatever
																						// row count it returned.
																						mIsCurrCityPaid = true;
																						// show
																						// offer
																						// to
																						// download
																						// map
																						showDownloadMapDialog(currCity);
																						hideProgressAndShowImportTripsPanel(trips);
																					}
																				});
															} else {
																// Same final steps as the paid branch, without
																// touching the city's paid flag.
																showDownloadMapDialog(currCity);
																hideProgressAndShowImportTripsPanel(trips);
															}

														}
													});
										}
									});
						} else {
							ncpd.dismiss();
							Utils.showNotification(
									getActivity(),
									getString(R.string.msg_incorrect_code_or_bad_server_response));
						}
					}
				});
	}
	
	/**
	 * Ignores ids of 0 or less, so the -1 default never replaces the current city. A valid id is
	 * kept in the field and persisted through Datasource.
	 */
	private void setCurrCity(long cityId) {
		if (cityId > 0) {
			mCurrCityId = cityId;
			Datasource.setCurrentCityId(getActivity(), mCurrCityId);
		}
	}

	private void showDownloadMapDialog(final City city) {
		String TAG = PathUtil.buildPath(BASIC_TAG, "showDownloadMapDialog");

		// No city means nothing to download, so no dialog is shown.
		if (city == null) {
			LogUtil.log(Log.INFO, TAG, "City for trip is null");
			return;
		}

		// The offer is skipped when the offline map for this city is already present.
		if (MapManager.mapExists(city.getId())) {
			LogUtil.log(Log.INFO, TAG, "Map for city already exists");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getSettingsScreen());
		builder.setMessage(R.string.lskDoLoadOfflineMapMessage)
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// The download is started with the SettingsScreen as context, and
								// the dialog is then closed.
								MapManager
										.downloadMapForCity(
												getSettingsScreen(),
												city.getId());
								dialog.dismiss();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Called last in the import chain: shows the list screen, closes the progress from
	 * loadTripByCode, and opens the import panel.
	 */
	private void hideProgressAndShowImportTripsPanel(ArrayList<Trip> trips) {
		setCurrScreen(Screen.SECOND);
		ncpd.dismiss();
		showImortTripsPanel(trips);
	}

	/**
	 * If any imported trip is already in the map, only its city is made current and redrawn. No
	 * trip from the batch is added and no panel is shown.
	 */
	private void showImortTripsPanel(ArrayList<Trip> newTripList) {
		if (newTripList != null) {
			// a trip that is already in the map only switches to its city
			for (Trip t : newTripList) {
				ArrayList<Trip> tripList = mCityTripsMap.get(t.getCityId());
				if (tripList != null && tripList.contains(t)) {
					setCurrCity(t.getCityId());
					loadTripsForCurrentCity();
					return;
				}
			}
			for (Trip t : newTripList) {
				addTripToCityTripsMap(t);
			}
			
			int tripsLength = newTripList.size();
			if (tripsLength > 0) {
				String msg;
				if (tripsLength == 1) {
					msg = getString(R.string.lskTripLoadedMessage);
				} else {
					msg = getString(R.string.lskTripsLoadedMessage);
				}
				// The message header is followed by one line per distinct city name, checked by
				// searching for separator+name+separator. Trips in Rome, Rome and Paris give the
				// header, then Rome, then Paris.
				msg += GlobalParams.STRING_NEW_LINE;
				long cityId = -1;
				for (int i = 0; i < tripsLength; i++) {
					String cityName = newTripList.get(i).getCity().getName();
					if (!msg.contains(GlobalParams.STRING_NEW_LINE + cityName + GlobalParams.STRING_NEW_LINE)) {
						msg += cityName + GlobalParams.STRING_NEW_LINE;
					}
					// The city of the first trip becomes the city switched to after the panel
					// opens.
					if (cityId < 0) {
						cityId = newTripList.get(i).getCity().getId();
					}
				}

				tvImportTrips.setText(msg);

				llImportTrips.setVisibility(View.VISIBLE);
				// The panel is disabled while it slides in; the in listener re-enables it when the
				// animation ends.
				llImportTrips.setEnabled(false);
				llImportTrips.startAnimation(mInAnimation);
				
				setCurrCity(cityId);
				loadTripsForCurrentCity();
			}
		}
	}
	
	/**
	 * Disabled during the slide-out; the out listener then sets it to GONE.
	 */
	private void hideImportTripsPanel() {
		llImportTrips.setEnabled(false);
		llImportTrips.startAnimation(mOutAnimation);
	}
	
	/**
	 * Adds a newly created trip and redraws the current city. A trip from another city is stored
	 * in the map but is not visible until that city becomes current.
	 */
	public void setCreatedTrip(Trip trip) {
		String TAG = PathUtil.buildPath(BASIC_TAG, "setCreatedTrip");

		LogUtil.log(Log.INFO, TAG, "is called, trip id : " + trip.getId());

		addTripToCityTripsMap(trip);

		loadTripsForCurrentCity();
	}

}
