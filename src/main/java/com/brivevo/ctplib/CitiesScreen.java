/*
 * Shows the cities stored in the local database and keeps them in step with the server. A
 * shared-preferences flag picks the start-up path. While the flag is unset, LoadInitialDataTask
 * downloads the full city records and saves them. UpdateCitiesTask fetches each city's last-update
 * value and writes it into the stored row. Both tasks parse JSON with Gson on a background thread
 * and block the screen with a non-cancelable progress dialog. When they succeed, they reload the
 * list from the database on the UI thread. Scroll and touch events drive the parent activity's
 * fade helpers.
 */
package com.brivevo.ctplib;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevo.ctplib.adapter.CityAdapter;
import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.model.City;
import com.brivevo.ctplib.util.AppsUtil;
import com.brivevo.ctplib.util.LocaleUtils;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.URLBuilder;
import com.brivevo.ctplib.util.Utils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CitiesScreen extends ScrollActivity {

    /**
     * Used only to read the city list; insertUpdateInfoInDB and LoadInitialDataTask open their own
     * DBAdapter instances.
     */
    private DBAdapter dbAdapter;
    /**
     * Replaced by the database's list on every reload, so it mirrors the table, including rows
     * with id -1 or 0 that the adapter leaves out.
     */
    private ArrayList<City> cityList;
    private CityAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cities_screen);

        initVariables();
        initListeners();

        // The flag turns true only in LoadInitialDataTask.onPostExecute after a successful full
        // download. When it is false, onResume also starts LoadInitialDataTask right after this.
        // Once the cities are stored, their update info is fetched on every start.
        boolean isDataRetreived = Datasource.getSharedPreferences(this).getBoolean("data_retreived_"+CitiesScreen.class.getSimpleName(), false);
        if(!isDataRetreived) {
            updateCities();
        }else {
            updateCitiesList();
            updateCities();
        }
    }

    /**
     * Rebuilds the adapter from the database and skips rows with id -1 or 0, so a table holding
     * ids 0, 3 and 7 shows two cities. It is called from onCreate and from the tasks'
     * onPostExecute, all on the UI thread.
     */
    public void updateCitiesList() {
        adapter.clear();
        loadCitiesFromDB();
        for (City c : cityList) {
            if (c.getId()!=-1&&c.getId()!=0)
                adapter.add(c);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the flag is checked on every resume, a failed initial download is tried again
        // each time the screen returns to the front.
        boolean isDataRetreived = Datasource.getSharedPreferences(this).getBoolean("data_retreived_"+CitiesScreen.class.getSimpleName(), false);
        if(!isDataRetreived){
            new LoadInitialDataTask().execute();
        }
    }

    /**
     * Does nothing without a connection, so an offline start shows only what is already stored.
     * The URL carries the current language and this app's API key, which is looked up by package
     * name.
     */
    public void updateCities() {
        if (Utils.checkInternetConnection(this)) {
            AppsUtil.App currentApp = AppsUtil.getAppByPackage(getPackageName());
            UpdateCitiesTask updateCitiesTask = new UpdateCitiesTask();
            updateCitiesTask.execute(URLBuilder.createGetCitiesUrl(LocaleUtils.getCurrentLanguage(),
                    currentApp.getApiKey()));
        }
    }

    /**
     * Gson fills these fields by matching their names to the JSON keys; lastUpdate is kept as text
     * and turned into an int in insertUpdateInfoInDB.
     */
    public class JsonCity {
        int id;
        String name;
        String lastUpdate;
    }

    /**
     * Fields typed Object accept any JSON value for id and jsonrpc, while result takes an array of
     * cities.
     */
    public class JsonParsingObject {
        Object id;
        Object jsonrpc;
        JsonCity[] result;
    }

    private class UpdateCitiesTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Created in onPreExecute and set to null on dismissal, so each task instance shows at
         * most one dialog.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String loadingDialogMsg = getResources().getString(R.string.msg_progress_loading_dialog);
            progressDialog = new ProgressDialog(CitiesScreen.this);
            progressDialog.setMessage(loadingDialogMsg);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Try-with-resources closes the stream whether parsing succeeds or throws. A null
            // stream, a parse error or a bad lastUpdate value all end in false, which
            // onPostExecute reports with a toast.
            try (InputStream is = Utils.connectRestApi(params[0])) {

                if (is == null) {
                    return false;
                }

                Gson gson = new Gson();
                // An empty response makes Gson return null; the loop in insertUpdateInfoInDB then
                // throws, and the catch turns that into false.
                JsonCity[] city = gson.fromJson(new BufferedReader(new InputStreamReader(is)),
                        JsonCity[].class);
                insertUpdateInfoInDB(city);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        private void dismissLoadingDialog() {
            progressDialog.dismiss();
            progressDialog = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissLoadingDialog();
            // The list is reloaded even on failure, so the screen shows whatever the database
            // holds, including rows updated before an exception.
            updateCitiesList();

            if (!result) {
                Toast.makeText(CitiesScreen.this, R.string.internet_connection_error,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Writes each city's last-update value by id. A null or non-numeric lastUpdate makes
     * Integer.valueOf throw, and the finally block still closes the adapter.
     */
    private void insertUpdateInfoInDB(JsonCity[] result) {
        DBAdapter adapter = new DBAdapter(this);
        adapter.open();
        try {
            for (JsonCity city : result) {
                adapter.updateCity(city.id, Integer.valueOf(city.lastUpdate));

            }
        } finally {
            adapter.close();
        }
    }


    @Override
    public void initVariables() {
        super.initVariables();
        dbAdapter = new DBAdapter(this);

        cityList = new ArrayList<City>();
        adapter = new CityAdapter(this);

        lv_cities = (ListView) findViewById(R.id.lv_cities);

        ImageView ivHeaderLogo = (ImageView) findViewById(R.id.ivHeaderLogo);
        ivHeaderLogo.setImageDrawable(ResourcesUtils.getResourceDrawable(this, "header_logo"));

        View v = getLayoutInflater().inflate(R.layout.header_view, null);
        // An empty listener makes the header view clickable, so it takes taps itself instead of
        // passing them to the list as item clicks.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        TextView tvCitesChoose = (TextView) v.findViewById(R.id.tvCitiesChoose);
        tvCitesChoose.setTextColor(ResourcesUtils.getTextColor(CitiesScreen.this, "tableHeaderTextColor"));

        // The header has to be added before setAdapter, because older Android versions reject
        // addHeaderView once an adapter is set. It also takes list position 0, which shifts each
        // city row down by one.
        lv_cities.addHeaderView(v);

        lv_cities.setAdapter(adapter);

        View mLLMainShadow = findViewById(R.id.llMainShadow);
        mLLMainShadow.setBackgroundColor(ResourcesUtils.getBGColor(this, "navbarSeparatorColor"));

        View mLLHeaderOuter = findViewById(R.id.llHeader);
        Drawable dHeaderGradient = ResourcesUtils.getBGGradientDrawable(this, "bg_header", 0f,
                GradientDrawable.Orientation.TOP_BOTTOM);
        mLLHeaderOuter.setBackgroundDrawable(dHeaderGradient);
    }

    private void initListeners() {
        lv_cities.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    fadeOut();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //to take only real city from db
                mCanScrollBeHidden = false;
                // Counts with the same id filter as updateCitiesList, so the size passed on equals
                // the number of city rows in the adapter, header excluded.
                int size = 0;
                for (City c : cityList) {
                    if (c.getId() != -1 && c.getId() != 0)
                        size++;
                }
                onListScroll(size, firstVisibleItem, visibleItemCount);
            }
        });

        lv_cities.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    fadeIn();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    fadeOut();
                }
                // Returning false leaves the event to the ListView, so scrolling and item taps
                // still work.
                return false;
            }
        });
    }

    private void loadCitiesFromDB() {
        cityList.clear();
        // The adapter is opened only for this read and closed right after it.
        dbAdapter.open();
        cityList = dbAdapter.getCityList();
        dbAdapter.close();
    }

    class LoadInitialDataTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Evaluated when the task is constructed, which happens on the UI thread in onResume.
         */
        private final AppsUtil.App currentApp = AppsUtil.getAppByPackage(getPackageName());
        private DBAdapter dbAdapter = new DBAdapter(CitiesScreen.this);
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String loadingDialogMsg = getResources().getString(R.string.msg_progress_loading_dialog);
            progressDialog = new ProgressDialog(CitiesScreen.this);
            progressDialog.setMessage(loadingDialogMsg);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Returning false here skips the database entirely and leads to the error toast, and
            // the flag stays unset.
            if (!Utils.checkInternetConnection(CitiesScreen.this)) {
                return false;
            }

            dbAdapter.open();
            // Every save from fetchCities runs between beginTransaction and endTransaction on this
            // task's own adapter, which is closed afterwards whatever fetchCities returned.
            dbAdapter.beginTransaction();
            boolean res = fetchCities();

            dbAdapter.endTransaction();
            dbAdapter.close();

            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {
                // On success the list is rebuilt before the flag is saved. Because commit writes
                // synchronously, the next onCreate takes the stored-data path.
                updateCitiesList();
                //save that this is done
                SharedPreferences.Editor edit = Datasource.getSharedPreferences(CitiesScreen.this).edit();
                edit.putBoolean("data_retreived_" + CitiesScreen.class.getSimpleName(), true);
                edit.commit();
            } else {
                // The flag stays false, so onResume tries the full download again next time.
                Toast.makeText(CitiesScreen.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
            }
        }

        private boolean fetchCities() {
            String getSectionsUrl = URLBuilder.createGetCitiesUrl(LocaleUtils.getCurrentLanguage(),
                    currentApp.getApiKey());

            try (InputStream is = Utils.connectRestApi(getSectionsUrl)) {
                if (is == null) {
                    return false;
                }

                Gson gson = new Gson();
                // Parsed straight into City objects, unlike UpdateCitiesTask, which uses JsonCity.
                City[] cityArr = gson.fromJson(new BufferedReader(new InputStreamReader(is)),
                        City[].class);

                // If an empty response gave a null array, this loop throws and the method returns
                // false.
                for (City city : cityArr) {
                    dbAdapter.saveCity(city);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

    }

}
