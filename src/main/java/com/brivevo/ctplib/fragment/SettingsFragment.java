/*
 * Settings fragment that imports trips by a scanned code, stores them locally, lists the trips of
 * the current city and lets the user pick one, or offers an in-app purchase when the city is not
 * paid. onActivityCreated builds the shared state in a fixed order, loads stored trips into
 * tripList and tripMap (trips grouped by city id) and sets up the PurchaseManager. onResume
 * compares currCityId with the city id stored in Datasource, asks the database whether that city
 * is paid, and then rebuilds the list. An import runs as a chain of nested async callbacks: API
 * load, POI save, trip save, an optional paid-flag update, a map-download prompt and the import
 * panel. currCityId is kept in step with Datasource through setCurrCity, and purchase results
 * reach the PurchaseManager through onActivityResult.
 */
package com.brivevo.ctplib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import com.brivevo.ctplib.billing.IabResult;
import com.brivevo.ctplib.billing.Inventory;
import com.brivevo.ctplib.billing.Purchase;
import com.brivevo.ctplib.billing.PurchaseManager;
import com.brivevo.ctplib.constants.GlobalParams;
import com.brivevo.ctplib.db.DBAdapter;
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
import com.brivevo.ctplib.view.TripListItemView;
import com.brivevo.ctplib.view.TripListView;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends Fragment {

    /**
     * Class name, used as the log tag and as the first segment of the per-method tags that
     * PathUtil.buildPath builds.
     */
    public static final String BASIC_TAG = SettingsFragment.class.getName();
    /**
     * Request codes: RC_PURCHASE is passed to launchPurchaseFlow and routed back to the
     * PurchaseManager in onActivityResult; an RC_SCAN_QR result is expected to carry the code in
     * its "qr_code" extra.
     */
    static final int RC_PURCHASE = 10001;
    static final int RC_SCAN_QR = 10002;
    /**
     * Duration in milliseconds of both the slide-in and slide-out animations of the import panel.
     */
    private static final int ANIM_DURATION = 800;
    /**
     * Static, so it is shared by every instance of this fragment; it is set to the id of the trip
     * whose pay dialog was opened last.
     */
    private static String payedTripId;
    // current screen
    private Screen currScreen;
    // views
    private Button btnScan;
    private Button btnCreateTrip;
    /**
     * Overlay panel that reports imported cities; it is disabled while it slides in and is set to
     * GONE only after it has slid out.
     */
    private LinearLayout llImportTrips;
    private TextView tvImportTrips;
    private Button btnImportTripsOK;
    private LinearLayout llHeader;
    /**
     * The scroll content is visible only on Screen.SECOND, and the header is visible only on
     * Screen.FIRST (see setCurrScreen).
     */
    private ScrollView svContent;
    /**
     * Holds at most one TripListView, because loadTripsForCurrCity removes all children before
     * adding one; other methods read child 0 as the current list.
     */
    private LinearLayout llTripContainer;
    // progress dialog
    private ProgressDialog pd;
    //animations
    private AnimationSet inAnimation;
    private AnimationSet outAnimation;
    // other
    private int screenHeight;
    /**
     * City whose trips are shown. It starts at 0 so that onResume reloads when the stored id
     * differs, and it is -1 after an import whose city is missing from the database.
     */
    private long currCityId;
    /**
     * Code from the last scan result; it goes into the API URL and is the filter for the local
     * lookup when the server returns an empty list.
     */
    private String currTripCode;
    private Resources resources;
    private DBAdapter dbAdapter;
    private String msgTripImported;
    private String msgTripsImported;
    private String pdLoading;
    private String pdPurchaseTrip;
    private String pdMsgLoadTrip;
    /**
     * Every trip known to the fragment; duplicates are skipped by List.contains, so they depend on
     * Trip equality.
     */
    private ArrayList<Trip> tripList;
    /**
     * Trips grouped by city id; each list is kept free of duplicates in the same way as tripList.
     */
    private HashMap<Long, ArrayList<Trip>> tripMap;
    /**
     * Decides whether checking a trip opens it or starts the pay flow; it is refreshed in onResume
     * and set to true after a free paid trip is imported.
     */
    private boolean isCurrCityPaid;
    /**
     * Id of the first trip of the last successful import, used to check that trip again when the
     * server reports the code as already imported.
     */
    private String lastDownloadedTripId;
    /**
     * Product id of the trip purchase; it is added to the billing query list and matched in the
     * inventory and purchase callbacks.
     */
    private String skuTrip;
    private PurchaseManager purchaseManager;


    public static SettingsFragment getInstance() {
        SettingsFragment settingsFragment = new SettingsFragment();
        return settingsFragment;
    }

    /**
     * The panel is disabled when the slide-in starts in showImortTripsPanel; it is enabled again
     * here once the animation has finished.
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
     * The panel is hidden only after the slide-out ends, so the animation is seen in full before
     * the view leaves the layout.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.settings_fragment, container, false);
        ((LinearLayout) result.findViewById(R.id.ll_content)).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(getActivity(), "bg_content", 0, GradientDrawable.Orientation.TOP_BOTTOM));
        //scan button
        btnScan = (Button) result.findViewById(R.id.btn_settings_scan_trip_code);
        btnScan.setTextColor(ResourcesUtils.getTextColor(getActivity(), "text_button"));
        btnScan.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(getActivity(), "bg_btn"));
        // linear layout
        llImportTrips = (LinearLayout) result.findViewById(R.id.ll_settings_import_trips);
        //text view
        tvImportTrips = (TextView) result.findViewById(R.id.tv_settings_import_trips);
        tvImportTrips.setTextColor(ResourcesUtils.getTextColor(getActivity(), "text_settings_one"));
        //OK button
        btnImportTripsOK = (Button) result.findViewById(R.id.btn_settings_import_trips_ok);
        btnImportTripsOK.setTextColor(ResourcesUtils.getTextColor(getActivity(), "text_button"));
        btnImportTripsOK.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(getActivity(), "bg_btn"));
        //create trip button
        btnCreateTrip = (Button) result.findViewById(R.id.btn_settings_create_trip);
        btnCreateTrip.setTextColor(ResourcesUtils.getTextColor(getActivity(), "text_button"));
        btnCreateTrip.setBackgroundDrawable(ResourcesUtils.getResourceDrawable(getActivity(), "bg_btn"));
        //container
        llTripContainer = (LinearLayout) result.findViewById(R.id.ll_settings_trip_container);
        //header
        llHeader = (LinearLayout) result.findViewById(R.id.ll_settings_header);
        //content
        svContent = (ScrollView) result.findViewById(R.id.sv_settings_content);
        //header text
        ((TextView) result.findViewById(R.id.tvSettingsImportTripTitle)).setTextColor(ResourcesUtils.getTextColor(getActivity(), "poiTitleColor"));
        //shadows
        ((LinearLayout) result.findViewById(R.id.llMainShadow)).setBackgroundColor(ResourcesUtils.getBGColor(getActivity(), "navbarSeparatorColor"));
        //header background
        result.findViewById(R.id.llHeader).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(getActivity(), "bg_header", 0, GradientDrawable.Orientation.TOP_BOTTOM));
        //content background
        result.findViewById(R.id.sv_settings_content).setBackgroundDrawable(ResourcesUtils.getBGGradientDrawable(getActivity(), "bg_header", 0, GradientDrawable.Orientation.TOP_BOTTOM));

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: initVariables must run before initAnimations, which needs
        // screenHeight, and before initPurchaseManager, which needs skuTrip; initExtraUI creates
        // the progress dialog before any show call, and loadTripsFromDB fills tripMap before
        // onResume renders.
        initVariables();
        initExtraUI();
        initAnimations();
        initListeners();
        // currScreen already starts as FIRST, so setCurrScreen(FIRST) would do nothing; this line
        // sets the content state that belongs to the FIRST screen.
        svContent.setVisibility(View.INVISIBLE);
        setImportTripPanelSettings();
        loadTripsFromDB();
        initPurchaseManager();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The stored city id is read again on each resume, and the list is reloaded only when it
        // differs from the field. Example: the field is 0 after init and the stored id is 5, so
        // city 5 is queried and rendered.
        long tempCurrCityId = Datasource.getCurrentCityId(getActivity());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) svContent.getLayoutParams();
        // The top margin is reset to 10 pixels on every resume, since layout params are in pixels.
        params.topMargin = 10;
        svContent.setLayoutParams(params);
        if (tempCurrCityId != currCityId) {
            currCityId = tempCurrCityId;
            // The list is built only after the paid flag is known, because the check listener in
            // loadTripsForCurrCity reads isCurrCityPaid.
            DBTaskOperations.runIsCityPaidTask(getActivity(), currCityId, new OnStartListener() {
                @Override
                public void onStart() {
                    showLoadingProgress();
                }
            }, new OnEndListener<Boolean>() {
                @Override
                public void onEndListener(Boolean isPaid) {
                    hideProgress();
                    isCurrCityPaid = isPaid;
                    loadTripsForCurrCity();
                }
            });
        }
    }

    /**
     * Public entry point so that the hosting activity can pass results it receives on to this
     * fragment's handling.
     */
    public void externalOnActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any scan result except a cancel counts as success. Purchase results go to the
        // PurchaseManager whatever their resultCode.
        if (requestCode == RC_SCAN_QR && resultCode != Activity.RESULT_CANCELED) {
            Bundle extras = data.getExtras();
            String qrCode = extras.getString("qr_code");
            Log.i("qr code", qrCode);
            currTripCode = qrCode;
            if (Utils.checkInternetConnection(getActivity())) {
                loadTripByCode();
            } else {
                Toast.makeText(getActivity(), "Internet connection error", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == RC_PURCHASE) {
            purchaseManager.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initVariables() {
        // The leading "" + makes this a string concatenation of the app's purchase prefix and the
        // TRIP product id, whatever type getPurchStart returns.
        skuTrip = "" + AppsUtil.getAppByPackage(getActivity().getPackageName()).getPurchStart() + InAppProductEnum.TRIP.getId();
        currTripCode = "";
        currScreen = Screen.FIRST;
        // 0 makes the first onResume compare against the stored city id and load it when the two
        // differ.
        currCityId = 0;
        resources = getResources();
        // progress dialog text(message) variables
        pdMsgLoadTrip = resources.getString(R.string.pd_load_trip);
        pdPurchaseTrip = resources.getString(R.string.pd_purchase_trip);
        pdLoading = resources.getString(R.string.msg_progress_loading_dialog);

        dbAdapter = new DBAdapter(getActivity());
        screenHeight = getActivity().getWindow().getWindowManager().getDefaultDisplay()
                .getHeight();
        msgTripImported = resources.getString(R.string.lskTripLoadedMessage);
        msgTripsImported = resources.getString(R.string.lskTripsLoadedMessage);
        tripList = new ArrayList<Trip>();
        tripMap = new HashMap<Long, ArrayList<Trip>>();
        lastDownloadedTripId = "";
    }

    private void initExtraUI() {
        // One shared dialog serves every progress state; the show methods swap its message before
        // showing it, and it cannot be cancelled, so the user waits for the async task.
        pd = new ProgressDialog(getActivity());
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setMessage("");
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);

    }

    private void initAnimations() {
        // AnimationSet(false) lets each child keep its own interpolator; setDuration on the set
        // applies to its children.
        inAnimation = new AnimationSet(false);
        outAnimation = new AnimationSet(false);
        // input animation
        Animation fadeIn = new AlphaAnimation(0.0f, 0.6f);
        Animation translateIn = new TranslateAnimation(0, 0, -screenHeight, 0);
        translateIn.setInterpolator(new LinearInterpolator());
        inAnimation.addAnimation(fadeIn);
        inAnimation.addAnimation(translateIn);
        inAnimation.setDuration(ANIM_DURATION);

        // output animation
        Animation translateOut = new TranslateAnimation(0, 0, 0, -screenHeight);
        translateOut.setInterpolator(new LinearInterpolator());
        Animation fadeOut = new AlphaAnimation(0.6f, 0.0f);
        outAnimation.addAnimation(fadeOut);
        outAnimation.addAnimation(translateOut);
        outAnimation.setDuration(ANIM_DURATION);

        // set listeners for animations
        inAnimation.setAnimationListener(inAnimationListener);
        outAnimation.setAnimationListener(outAnimationListener);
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
                // The stored id is read rather than currCityId; only a positive id opens
                // CreateTripFragment, so 0 or -1 shows the choose-city notification instead.
                long currCityId = Datasource.getCurrentCityId(getActivity());
                if (currCityId > 0) {
                    getSettingsScreen().showNextSlide(CreateTripFragment.BASIC_TAG, CreateTripFragment.getInstance(currCityId));
                } else {
                    Utils.showNotification(getActivity(), getString(R.string.msg_settings_choose_city));
                }
            }
        });
    }

    private void setImportTripPanelSettings() {
        // 153 / 255 = 0.6, so only the panel background is 60 percent opaque while its text stays
        // fully opaque.
        llImportTrips.getBackground().setAlpha(153);
    }

    private void loadTripByCode() {
        final String TAG = PathUtil.buildPath(new String[]{BASIC_TAG, "loadTripByCode"});
        // Each step starts in the end callback of the previous one: API load, saving the POIs of
        // the first trip's days, saving all trips, an optional city-paid update, then the map
        // prompt and the import panel.
        APITaskOperations.runLoadTripsTask(getActivity(), URLBuilder.createGetTripUrl(LocaleUtils.getCurrentLanguage(), currTripCode),
                currTripCode, new OnStartListener() {
                    @Override
                    public void onStart() {
                        LogUtil.log(Log.INFO, TAG, "start loading trips ...");
                        showLoadTripProgress();
                    }
                }, new OnEndListener<ArrayList<Trip>>() {

                    @Override
                    public void onEndListener(final ArrayList<Trip> trips) {
                        LogUtil.log(Log.INFO, TAG, "finish loading trips ...");
                        // There are three outcomes: a non-empty list is a new import, null is
                        // treated as a bad server response, and an empty list is treated as a code
                        // that was already imported.
                        if (trips != null && !trips.isEmpty()) {
                            LogUtil.log(Log.INFO, TAG, "trips are NOT empty");
                            final Trip firstTrip = trips.get(0);
                            DBTaskOperations.runSaveTripPOIIfNotExist(getActivity(), firstTrip.getDayList(),
                                    new OnStartListener() {
                                        @Override
                                        public void onStart() {
                                            LogUtil.log(Log.INFO, TAG, "start saving trip's POI if not exist ...");
                                        }
                                    }, new OnEndListener<Void>() {
                                        @Override
                                        public void onEndListener(Void obj) {
                                            LogUtil.log(Log.INFO, TAG, "finish saving trip's POI if not exist ...");
                                            // tripMap does not hold the new trips yet at this
                                            // point; they are merged, and the list is rendered
                                            // again, in showImortTripsPanel.
                                            setCurrCity(firstTrip.getCity().getId());
                                            loadTripsForCurrCity();
                                            DBTaskOperations.runSaveTripsTask(getActivity(), trips, new OnStartListener() {
                                                @Override
                                                public void onStart() {
                                                    LogUtil.log(Log.INFO, TAG, "start saving trips ...");
                                                    // The stored current trip selection is cleared as
                                                    // soon as saving begins.
                                                    Datasource.clearCurrTripId(getActivity());
                                                }
                                            }, new OnEndListener<Void>() {

                                                @Override
                                                public void onEndListener(Void obj) {
                                                    LogUtil.log(Log.INFO, TAG, "finish saving trips ...");
                                                    lastDownloadedTripId = firstTrip.getId();
                                                    final City currCity = firstTrip.getCity();
                                                    // Example: a trip flagged paid with price 0 while
                                                    // the city is unpaid marks the city paid in the
                                                    // database first; with a price of 5 this step is
                                                    // skipped. currCityId here is the trip's city, set
                                                    // by setCurrCity above.
                                                    if (firstTrip.getIsPaid() && firstTrip.getPrice() == 0 && !isCurrCityPaid) {
                                                        DBTaskOperations.runUpdateCityIsPaidTask(getActivity(), currCityId, true, new OnStartListener() {
                                                                    @Override
                                                                    public void onStart() {
                                                                        LogUtil.log(Log.INFO, TAG, "start updating city(paid=true), id = " + currCityId + " ...");
                                                                    }
                                                                }, new OnEndListener<Integer>() {
                                                                    @Override
                                                                    public void onEndListener(Integer obj) {
                                                                        LogUtil.log(Log.INFO, TAG, "finish updating city(paid=true), id = " + currCityId + " ...");
                                                                        isCurrCityPaid = true;
                                                                        showDownloadMapDialog(currCity);
                                                                        hideProgressAndShowImportTripsPanel(trips);

                                                                    }
                                                                }
                                                        );
                                                    } else {
                                                        showDownloadMapDialog(currCity);
                                                        hideProgressAndShowImportTripsPanel(trips);
                                                    }
                                                }
                                            });
                                        }
                                    });
                        } else if (trips == null) {
                            LogUtil.log(Log.INFO, TAG, "trips are null");
                            Toast.makeText(getActivity(), "Bad server response", Toast.LENGTH_SHORT).show();
                            hideProgress();
                        } else {
                            LogUtil.log(Log.INFO, TAG, "trips are empty");
                            Toast.makeText(getActivity(), "Trip already exists", Toast.LENGTH_SHORT).show();
                            // A null start listener is passed, so the load-trip progress stays on
                            // screen until hideProgressAndShowImportTripsPanel dismisses it.
                            DBTaskOperations.runGetTripsTask(getActivity(), currTripCode, null,
                                    new OnEndListener<ArrayList<Trip>>() {
                                        @Override
                                        public void onEndListener(ArrayList<Trip> tripList) {
                                            // This checks the last imported trip in the list that
                                            // is already displayed, if there is one.
                                            TripListView currTripList = (TripListView) llTripContainer.getChildAt(0);
                                            if (currTripList != null) {
                                                currTripList.setChecked(lastDownloadedTripId);
                                            }
                                            hideProgressAndShowImportTripsPanel(tripList);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Switching to SECOND first makes the content visible before the progress is dismissed and the
     * panel slides in.
     */
    private void hideProgressAndShowImportTripsPanel(ArrayList<Trip> trips) {
        setCurrScreen(Screen.SECOND);
        hideProgress();
        showImortTripsPanel(trips);
    }

    private void loadTripsFromDB() {
        // This is a synchronous database read; open and close bracket it, and an exception is
        // printed and swallowed, leaving tripList and tripMap as they were.
        dbAdapter.open();
        try {
            if (!dbAdapter.areTripsEmpty()) {
                ArrayList<Trip> tripList = dbAdapter.getTrips("");
                generateTripList(tripList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbAdapter.close();
        }
    }

    private void setCurrScreen(Screen screen) {
        // It only acts on a change. FIRST keeps the content's space with INVISIBLE, while SECOND
        // removes the header with GONE.
        if (screen != currScreen) {
            if (screen == Screen.FIRST) {
                llHeader.setVisibility(View.VISIBLE);
                svContent.setVisibility(View.INVISIBLE);
            } else {
                llHeader.setVisibility(View.GONE);
                svContent.setVisibility(View.VISIBLE);
            }
            currScreen = screen;
        }
    }

    private void showLoadTripProgress() {
        pd.setMessage(pdMsgLoadTrip);
        pd.show();
    }

    private void showPurchaseProgress() {
        pd.setMessage(pdPurchaseTrip);
        pd.show();
    }

    private void showLoadingProgress() {
        pd.setMessage(pdLoading);
        pd.show();
    }

    private void hideProgress() {
        pd.dismiss();
    }

    /**
     * If any incoming trip is already known, the city is selected and the list is merged and
     * rendered without the panel. Otherwise a non-empty list builds the panel message, merges the
     * trips and selects the first city. The check at the end then runs for every path that does
     * not return early.
     */
    private void showImortTripsPanel(ArrayList<Trip> newTripList) {
        if (newTripList != null) {
            for (Trip t : newTripList) {
                if (tripList.contains(t)) {
                    // trips are already known: only select the city, without the import panel
                    dbAdapter.open();
                    try {
                        // -1 is used when the city of the first trip is not among the stored
                        // cities; the comparison relies on City equality.
                        if (!dbAdapter.getCityList().contains(newTripList.get(0).getCity())) {
                            setCurrCity(-1);
                        } else {
                            setCurrCity(newTripList.get(0).getCity().getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dbAdapter.close();
                    }
                    generateTripList(newTripList);
                    loadTripsForCurrCity();
                    return;
                }
            }
            int tripsLength = newTripList.size();

            if (tripsLength > 0) {
                long cityId = -1;
                String msg = "";
                String cityName = "";
                // One trip uses the singular message and more than one uses the plural, followed
                // by each distinct city name on its own line.
                if (tripsLength == 1) {
                    msg = msgTripImported;
                } else {
                    msg = msgTripsImported;
                }
                msg = msg + GlobalParams.STRING_NEW_LINE;
                for (int i = 0; i < tripsLength; i++) {
                    cityName = newTripList.get(i).getCity().getName();
                    // The name is searched with separators on both sides, so a city "A" is not
                    // taken as already listed just because "AB" is. Example: cities A, A, B give
                    // header, A, B.
                    if (!msg.contains(GlobalParams.STRING_NEW_LINE + cityName + GlobalParams.STRING_NEW_LINE)) {
                        msg = msg + cityName + GlobalParams.STRING_NEW_LINE;
                    }
                    // cityId starts at -1, so it takes the id of the first trip whose city id is
                    // not negative.
                    if (cityId < 0) {
                        cityId = newTripList.get(i).getCity().getId();

                    }
                }

                tvImportTrips.setText(msg);

                llImportTrips.setVisibility(View.VISIBLE);
                // The panel is disabled while it slides in and is enabled again by
                // inAnimationListener.
                llImportTrips.setEnabled(false);
                llImportTrips.startAnimation(inAnimation);

                generateTripList(newTripList);
                setCurrCity(cityId);
                loadTripsForCurrCity();
            }
        }

        // reset the current city when it is not known in the database
        if (newTripList != null && !newTripList.isEmpty()) {
            boolean setCurrCity = false;
            dbAdapter.open();
            try {
                if (dbAdapter.getCityList().contains(newTripList.get(0).getCity())) {
                    setCurrCity = false;
                } else {
                    setCurrCity = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbAdapter.close();
            }

            if (setCurrCity) {
                setCurrCity(-1);
            }
        } else {
            setCurrCity(-1);
        }
    }

    /**
     * The field and the stored value are kept equal, so the next onResume sees no change and does
     * not reload the list.
     */
    private void setCurrCity(long cityId) {
        currCityId = cityId;
        Datasource.setCurrentCityId(getActivity(), currCityId);
    }

    private void hideImportTripsPanel() {
        // The panel is disabled during the slide-out; outAnimationListener sets it to GONE when
        // the animation ends.
        llImportTrips.setEnabled(false);
        llImportTrips.startAnimation(outAnimation);
    }

    /**
     * Merges the trips into tripList and into tripMap under their city id, creating the city's
     * list on first use; a null or empty list changes nothing.
     */
    private void generateTripList(ArrayList<Trip> newTripList) {
        String TAG = PathUtil.buildPath(new String[]{BASIC_TAG, "generateTripList"});
        LogUtil.log(Log.INFO, TAG, "is called");
        if (newTripList != null && !newTripList.isEmpty()) {
            LogUtil.log(Log.INFO, TAG, "newTripList is not empty");
            for (Trip t : newTripList) {
                if (!tripList.contains(t)) {
                    tripList.add(t);
                }
            }

            Trip currTrip;
            int tripsLength = newTripList.size();
            for (int i = 0; i < tripsLength; i++) {
                currTrip = newTripList.get(i);
                LogUtil.log(Log.INFO, TAG, "loop trips, curr trip id : " + currTrip.getId());
                if (tripMap.containsKey(currTrip.getCity().getId())) {
                    LogUtil.log(Log.INFO, TAG, "tripMap contains key for the current city id");
                    if (!tripMap.get(currTrip.getCity().getId()).contains(currTrip)) {
                        LogUtil.log(Log.INFO, TAG, "add trip with id " + currTrip.getId());
                        tripMap.get(currTrip.getCity().getId()).add(currTrip);
                    } else {
                        LogUtil.log(Log.INFO, TAG, "trip id " + currTrip.getId() + " already there");
                    }
                } else {
                    LogUtil.log(Log.INFO, TAG, "tripMap doesn't contain key for the current city id");
                    LogUtil.log(Log.INFO, TAG, "add new key value");
                    ArrayList<Trip> cityTripList = new ArrayList<Trip>();
                    cityTripList.add(currTrip);
                    tripMap.put(currTrip.getCity().getId(), cityTripList);
                }
            }
        }
    }

    private void loadTripsForCurrCity() {
        String TAG = PathUtil.buildPath(new String[]{BASIC_TAG, "loadTripsForCurrCity"});
        LogUtil.log(Log.INFO, TAG, "is called");
        String currTripId = "";
        // When a current trip is stored, its id is the second segment after splitting on "_".
        // Example: "x_y" gives "y", which marks the checked item.
        String strTripId = Datasource.getCurrTripId(getActivity());
        if (!strTripId.equals("")) {
            String arr[] = strTripId.split("_");
            currTripId = arr[1];
        }
        llTripContainer.removeAllViews();

        // With a key for the city, SECOND shows one TripListView titled with the first trip's city
        // name; without a key, FIRST is shown and the stored trip selection is cleared.
        if (tripMap.containsKey(currCityId)) {
            LogUtil.log(Log.INFO, TAG, "tripMap container key for the current city id : " + currCityId);
            LogUtil.log(Log.INFO, TAG, "set second screen");
            setCurrScreen(Screen.SECOND);
            ArrayList<Trip> tripArrList = tripMap.get(currCityId);
            if (tripArrList != null && !tripArrList.isEmpty()) {
                LogUtil.log(Log.INFO, TAG, "there are trips for the city id");
                final Trip firstTrip = tripArrList.get(0);

                final TripListView tripList = new TripListView(getActivity());
                tripList.generateTripsList(firstTrip.getCity().getName(), tripArrList, currTripId);
                LogUtil.log(Log.INFO, TAG, "add trip to the trip container");
                llTripContainer.addView(tripList);

                tripList.setOnTrueCheckedListener(new TripListView.OnTrueCheckedListener() {
                    @Override
                    public void onTrueChecked(final TripListItemView listItem) {
                        // A paid city opens the trip at once; an unpaid one shows a toast and,
                        // once billing is set up, loads the trip by id and offers the pay dialog.
                        if (isCurrCityPaid) {
                            onTripChoose(listItem.getTrip().getId(), firstTrip.getCity().getId());
                        } else {
                            Toast.makeText(getActivity(), "Unlock this trip", Toast.LENGTH_SHORT).show();
                            if (isBillingSetUp) {
                                DBTaskOperations.runGetTripsTask(getActivity(), listItem.getTrip().getId(), new OnStartListener() {
                                    @Override
                                    public void onStart() {
                                        showLoadingProgress();
                                    }
                                }, new OnEndListener<ArrayList<Trip>>() {
                                    @Override
                                    public void onEndListener(ArrayList<Trip> trips) {
                                        hideProgress();
                                        // Only the first trip of the lookup result is offered for
                                        // payment.
                                        final Trip clickedTrip = trips.get(0);
                                        payedTripId = clickedTrip.getId();

                                        PayForTripDialog.PayForTripOkListener listener = new PayForTripDialog.PayForTripOkListener() {
                                            @Override
                                            public void payForTrip() {
                                                LogUtil.log(Log.INFO, BASIC_TAG, "Launching purchase flow for " + skuTrip);

                                                String payload = "";

                                                // The purchase result comes back through
                                                // onActivityResult with RC_PURCHASE, and the
                                                // PurchaseManager handles it there.
                                                purchaseManager.launchPurchaseFlow(skuTrip, RC_PURCHASE, payload);
                                            }
                                        };
                                        AlertDialog dialog = PayForTripDialog.create(clickedTrip, listItem, getActivity(), listener);
                                        dialog.show();
                                        tripList.setChecked("");
                                    }
                                });
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setCancelable(false);
                                builder.setMessage("You have problems with in-app billing on your device. Please fix it and try again.");
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } else {
            setCurrScreen(Screen.FIRST);
            Datasource.clearCurrTripId(getActivity());
        }
    }

    private void onTripChoose(String tripId, long cityId) {
        // The hosting activity sits inside a MainScreen parent, whose tab is switched to TRIP
        // after the choice is stored.
        Datasource.setCurrTripId(getActivity(), tripId, cityId);
        ((MainScreen) getActivity().getParent()).setCurrentTab(TabEnum.TRIP);
    }

    private void startQRScanScreen() {
    }

    private void setLastDownloadedTrip() {
        // Checks the last imported trip in the displayed list, but only when an import has
        // happened and a list is shown.
        if (!lastDownloadedTripId.equals("") && llTripContainer.getChildCount() > 0) {
            TripListView currTripList = (TripListView) llTripContainer.getChildAt(0);
            currTripList.setChecked(lastDownloadedTripId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is created in onActivityCreated and released here.
        purchaseManager.dispose();
    }

    private void initPurchaseManager() {
        final String TAG = PathUtil.buildPath(new String[]{BASIC_TAG, "initPurchaseManager"});
        // The billing key is looked up for this app's package, and skuTrip is the only extra
        // product queried.
        String base64EncodedPublicKey = AppsUtil.getBillingBase64EncodedPublicKey(getActivity(), getActivity().getPackageName());

        ArrayList<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(skuTrip);

        purchaseManager = new PurchaseManager(getActivity(),
                base64EncodedPublicKey,
                additionalSkuList,
                new PurchaseManager.Callback() {
                    @Override
                    public void onBillingSetup() {
                        // This flag gates the pay dialog in the trip list listener.
                        isBillingSetUp = true;
                    }

                    @Override
                    public void onInventoryLoad(Inventory inventory) {
                        Purchase tripPurchase = inventory.getPurchase(skuTrip);
                        // An owned trip purchase whose payload passes verification is consumed, so
                        // the product can be bought again.
                        if (tripPurchase != null && purchaseManager.verifyDeveloperPayload(tripPurchase)) {
                            LogUtil.log(Log.INFO, TAG, "We have trip. Consuming it.");
                            purchaseManager.consumeAsync(tripPurchase);
                        }
                    }

                    @Override
                    public void onPurchaseFinished(Purchase purchase) {
                        if (purchase.getSku().equals(skuTrip)) {
                            LogUtil.log(Log.INFO, TAG, "Purchase is trip. Saving trip and Starting trip consumption.");
                        }
                    }

                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                    }

                    @Override
                    public void onError(String message) {
                        // A billing error dismisses any open progress dialog.
                        hideProgress();
                    }
                });

    }

    private void showDownloadMapDialog(final City city) {
        final String TAG = BASIC_TAG;

        // Three cases: a null city or a map already present only logs; otherwise the user is asked
        // whether to download the offline map.
        if (city == null ) {
            Log.d(TAG, "City for trip is null");
        } else if (MapManager.mapExists(city.getId() )) {
            Log.d(TAG, "Map for city already exists");
        } else {
            // The SettingsScreen activity is the dialog context, and the Yes button downloads the
            // map for the city's id.
            AlertDialog.Builder builder = new AlertDialog.Builder(getSettingsScreen());
            builder.setMessage(R.string.lskDoLoadOfflineMapMessage)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MapManager.downloadMapForCity(getSettingsScreen(), city.getId());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private SettingsScreen getSettingsScreen() {
        // The cast requires the hosting activity to be a SettingsScreen; any other host throws
        // ClassCastException.
        return (SettingsScreen) getActivity();
    }


    private enum Screen {
        /**
         * FIRST shows the header with the scan prompt; SECOND shows the scrollable trip list.
         */
        FIRST, SECOND
    }

    /**
     * Stays false until the PurchaseManager reports setup through onBillingSetup.
     */
    boolean isBillingSetUp = false;
}
