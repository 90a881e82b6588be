/*
 * Hosts the app's five tabs and decides at start-up where their look comes from. onCreate records
 * the screen density and sets up the resource map. checkForResources then chooses what to do from
 * the first-launch flag, the network state and whether every brand resource is stored. It
 * downloads everything behind a progress dialog, loads stored resources, or builds the screen
 * without loading any. Each branch ends in initDefaultScreenState, which styles views with
 * colours, gradients and fonts from ResourcesUtils, builds the tabs and selects yellow pages once
 * a city is stored. PACKAGE_NAME and screenDensity are public statics set here.
 */
package com.brivevo.ctplib;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivevo.ctplib.db.DatabaseHelper;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.db.ResourcesDBHelper;
import com.brivevo.ctplib.enums.TabEnum;
import com.brivevo.ctplib.util.AppsUtil;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;

@SuppressWarnings("deprecation")
public class MainScreen extends TabActivity {
    private static final String TAG = "MainScreen";

    private TabHost tabHost;
    private Resources resources;

    private DatabaseHelper dbHelper;
    /**
     * Empty until initDefaultScreenState sets it from the application context.
     */
    public static String PACKAGE_NAME = "";
    /**
     * Set first thing in onCreate from the window manager, before any resources are prepared.
     */
    public static int screenDensity;

    private LinearLayout llGoogleAds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        screenDensity = ResourcesUtils.getCurrentDeviceDensity(getWindowManager());
        ResourcesUtils.initializeResourcesMap();
        checkForResources();
    }

    private void checkForResources() {
        // The flag is cleared before the download starts; if the download fails, the task sets it
        // back to true, so the next launch takes this branch again.
        if (Utils.isFirstLaunch(this)) {
            Log.d(TAG, "App's first launch");
            if (Utils.checkInternetConnection(this)) {
                // if there is internet connection -> download all resources
                Log.d(TAG, "There is internet connection, download all resources");
                Utils.setIsFirstLaunch(this, false);
                downloadAllResourcesFromServer(getString(R.string.pd_downloading_resources));
            } else {
                // if there is no internet connection -> use default resources
                Log.d(TAG, "There is no internet connection, use default resources");
                // On an offline first launch the flag stays set and no stored resources are
                // loaded, so the next launch tries the download again.
                initDefaultScreenState();
            }
        } else {
            Log.d(TAG, "App's not first launch");
            if (Utils.checkInternetConnection(this)) {
                Log.d(TAG, "There is internet connection");
                if (ResourcesUtils.allResourcesDownloaded(this)) {
                    Log.d(TAG, "All Brand resources downloaded");
                    // Stored resources are loaded on the UI thread before the screen is built.
                    // Only then does a background thread look for newer versions, so the screen
                    // built now uses the values stored before that check.
                    ResourcesUtils.initializeResources(new ResourcesDBHelper(this));
                    initDefaultScreenState();
                    // check for updates and download updated
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ResourcesUtils.checkResForUpdatesAndDownloadUpdated(MainScreen.this);
                        }
                    }).start();
                } else {
                    // download all resources from server and when done init default values
                    // based on downloaded resources
                    Log.d(TAG, "Not all Brand resources downloaded");
                    // A failed download here also sets the first-launch flag back to true, so the
                    // next launch retries through the first-launch branch.
                    downloadAllResourcesFromServer(getString(R.string.pd__not_completed_downloading_resources));
                }
            } else {
                // if there is no internet connection -> initialize default state with default
                // resources
                Log.d(TAG, "There is no internet connection");
                // Offline, whatever is stored is loaded, without checking whether every resource
                // is present.
                ResourcesUtils.initializeResources(new ResourcesDBHelper(this));
                initDefaultScreenState();
            }
        }
    }

    private void downloadAllResourcesFromServer(final String message) {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog dialog = new ProgressDialog(MainScreen.this);
            // Written on the background thread and read in onPostExecute; AsyncTask makes the
            // write visible on the UI thread.
            boolean areAllResourcesDownloaded = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                areAllResourcesDownloaded = ResourcesUtils.downloadAllResourcesFromServer(MainScreen.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (areAllResourcesDownloaded) {
                    // The freshly stored resources are loaded on a separate thread. The dialog
                    // stays up until runOnUiThread dismisses it and builds the screen, so the tabs
                    // are made with the new values.
                    new Thread(new Runnable() {
                        public void run() {
                            ResourcesUtils.initializeResources(new ResourcesDBHelper(MainScreen.this));
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    initDefaultScreenState();
                                }
                            });
                        }
                    }).start();
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Resetting the flag makes the next launch count as a first launch and
                    // download everything again. This launch builds the screen without loading
                    // stored resources.
                    Utils.setIsFirstLaunch(MainScreen.this, true);
                    initDefaultScreenState();
                }
            }
        }.execute();
    }

    private void initDefaultScreenState() {
        PACKAGE_NAME = getApplicationContext().getPackageName();

        // initVariables has to run first, because it sets tabHost and resources, which loadTabMenu
        // uses.
        initVariables();
        initListeners();

        loadTabMenu();
        // A current city id of 0 means none is stored yet. The tab host then stays on the first
        // tab added, the cities list.
        if (Datasource.getCurrentCityId(getApplicationContext()) != 0) {
            setCurrentTab(TabEnum.YELLOW_PAGES);
        }
    }

    private void initVariables() {
        llGoogleAds = (LinearLayout) findViewById(R.id.ll_main_ads);

        initOrUpgradeDB();

        resources = getResources();
        tabHost = getTabHost();
        LinearLayout llMainShadow = (LinearLayout) findViewById(R.id.llMainShadow);
        llMainShadow.setBackgroundColor(ResourcesUtils.getBGColor(this, "navbarSeparatorColor"));

        View llTabBG = findViewById(R.id.llBGTabMenuTop);
        Drawable dTablGradient = ResourcesUtils.getBGGradientDrawable(this, "bg_tab_menu_top", 0f,
                GradientDrawable.Orientation.TOP_BOTTOM);
        llTabBG.setBackgroundDrawable(dTablGradient);

        llTabBG = findViewById(R.id.llBGTabMenuBottom);
        dTablGradient = ResourcesUtils.getBGGradientDrawable(this, "bg_tab_menu_bottom", 0f,
                GradientDrawable.Orientation.TOP_BOTTOM);
        llTabBG.setBackgroundDrawable(dTablGradient);
    }

    private void initOrUpgradeDB() {
        dbHelper = new DatabaseHelper(getApplicationContext());
    }

    private void initListeners() {
        // The listener has no body, so a tab change triggers nothing beyond TabHost's own
        // switching.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
            }
        });
    }

    /**
     * Tabs are indexed in the order they are added here, so TabEnum's getIndex values have to
     * follow this order for setCurrentTab to pick the right tab.
     */
    private void loadTabMenu() {
        // add tabs
        // 1. Cities tab

        Intent i = new Intent(this, CitiesScreen.class);
        String title = resources.getString(R.string.lskCitiesTitle);
        Drawable img = ResourcesUtils.getSelectedOrNotDrawable(this, "ic_tab_cities");
        addTab(i, getTabView(title, img), TabEnum.CITIES);

        // 2. Yellow pages tab
        i = new Intent(this, YellowPagesScreenGroup.class);
        title = resources.getString(R.string.lskYellowPagesTitle);
        img = ResourcesUtils.getSelectedOrNotDrawable(this, "ic_tab_yellow_pages");
        addTab(i, getTabView(title, img), TabEnum.YELLOW_PAGES);

        // 3. Near me tab
        i = new Intent(this, NearMeScreenGroup.class);
        title = resources.getString(R.string.lskNearMeTitle);
        img = ResourcesUtils.getSelectedOrNotDrawable(this, "ic_tab_near_me");
        addTab(i, getTabView(title, img), TabEnum.NEAR_ME);

        // 4. Trip itineraries tab
        i = new Intent(this, TripScreenGroup.class);
        title = resources.getString(R.string.lskTripTitle);
        img = ResourcesUtils.getSelectedOrNotDrawable(this, "ic_tab_trip");
        addTab(i, getTabView(title, img), TabEnum.TRIP);

        // 5. Settings tab
        i = new Intent(this, SettingsScreen.class);
        title = resources.getString(R.string.lskSettingsTitle);
        img = ResourcesUtils.getSelectedOrNotDrawable(this, "ic_tab_settings");
        addTab(i, getTabView(title, img), TabEnum.SETTINGS);
    }

    private View getTabView(String name, Drawable img) {
        View tabView = LayoutInflater.from(this).inflate(R.layout.tab_view, null);
        ImageView bottomiv = (ImageView) tabView.findViewById(R.id.bottom_line_iv);
        bottomiv.setBackgroundColor(ResourcesUtils.getTextColor(getApplicationContext(), "bg_tab_line"));
        AppsUtil.App currentApp = AppsUtil.getAppByPackage(getPackageName());
        // The line under each tab is shown only when the running app is ZITA; every other app
        // hides it.
        if (!currentApp.getPackageName().equals(AppsUtil.App.ZITA.getPackageName())) {
            bottomiv.setVisibility(View.GONE);
        }
        // set bg selector
        StateListDrawable tabStates = new StateListDrawable();
        tabStates.addState(new int[]{android.R.attr.state_pressed}, ResourcesUtils.getResourceDrawable(this, "bg_tab_image"));
        tabStates.addState(new int[]{android.R.attr.state_selected}, ResourcesUtils.getResourceDrawable(this, "bg_tab_image"));
        tabStates.addState(new int[]{android.R.attr.state_focused}, ResourcesUtils.getResourceDrawable(this, "bg_tab_image"));
        tabView.setBackgroundDrawable(tabStates);

        TextView tvTabTitle = (TextView) tabView.findViewById(R.id.tv_tab_title);
        tvTabTitle.setTextSize(ResourcesUtils.getFontSize(this, "tabbarTextFontSize"));

        ImageView ivTabImage = (ImageView) tabView.findViewById(R.id.iv_tab_image);

        // The first matching state wins: the selected tab gets the highlighted colour and every
        // other tab the plain one.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{
                -android.R.attr.state_selected}}, new int[]{
                ResourcesUtils.getTextColor(this, "tabbarHilightedTextColor"),
                ResourcesUtils.getTextColor(this, "tabbarTextColor")});

        tvTabTitle.setText(name);
        tvTabTitle.setTextColor(colorStateList);
        ivTabImage.setImageDrawable(img);
        return tabView;
    }

    private void addTab(Intent intent, View tabView, TabEnum tab) {
        // The tab's tag is the enum's name, its indicator is the custom view, and its content is
        // the activity started from the intent.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tab.getName()).setIndicator(tabView).setContent(intent);
        tabHost.addTab(tabSpec);
    }

    public void setCurrentTab(TabEnum tab) {
        // Works only after initVariables has set tabHost and loadTabMenu has added the tabs.
        tabHost.setCurrentTab(tab.getIndex());
    }

}
