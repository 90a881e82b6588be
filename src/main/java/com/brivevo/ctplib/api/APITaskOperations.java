/*
 * Runs background tasks that call the trip API and turn each response into a Trip list, a Trip or
 * an APIResult for the end listener. Each method builds an anonymous task whose doInBackground
 * does the network call and parsing, attaches the start and end listeners, and only then calls
 * execute. The load method reads the raw stream through Utils, while the update and create methods
 * use the connector that AbstractApiTask builds from the URL. An empty response, or a trip with no
 * days, produces null, so end listeners must handle a null result.
 */
package com.brivevo.ctplib.api;

import android.content.Context;
import android.util.Log;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.api.model.APIResult;
import com.brivevo.ctplib.api.model.GsonTrip;
import com.brivevo.ctplib.api.task.AbstractApiTask;
import com.brivevo.ctplib.http.enums.HttpMethodEnum;
import com.brivevo.ctplib.interfaces.OnEndListener;
import com.brivevo.ctplib.interfaces.OnStartListener;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.model.TypeWeight;
import com.brivevo.ctplib.task.abstracts.AbstractBasicTask;
import com.brivevo.ctplib.util.LocaleUtils;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;
import com.brivevo.ctplib.util.TypeUtil;
import com.brivevo.ctplib.util.URLBuilder;
import com.brivevo.ctplib.util.Utils;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * APIAsyncTask creation and initiation
 */
public class APITaskOperations {

	private static final String BASIC_TAG = "APITaskOperations";

	/**
	 * launching of 'LOAD TRIPS' AsyncTask
	 * 
	 * @param context
	 * @param url
	 *            - API call URL
	 * @param currTripCode
	 *            - bought trip id
	 * @param startListener
	 *            - listener triggered on Task start to execute
	 * @param endListener
	 *            - listener triggered on Task completion
	 */
	public static void runLoadTripsTask(final Context context,
			final String url, final String currTripCode,
			OnStartListener startListener,
			OnEndListener<ArrayList<Trip>> endListener) {
		// Final so the anonymous task below can use it in its log lines.
		final String TAG = PathUtil.buildPath(BASIC_TAG, "runLoadTripsTask");
		AbstractBasicTask<ArrayList<Trip>> task = new AbstractBasicTask<ArrayList<Trip>>(
				context) {
			@Override
			protected ArrayList<Trip> doInBackground(Void... params) {

				// Stays null when the response fails the JSON check or the parsed trip has no
				// days, and the end listener then receives null.
				ArrayList<Trip> tripList = null;

				LogUtil.log(Log.INFO, TAG, "calling '" + url + "' ...");
				InputStream is = Utils.connectRestApi(url);
				String response = Utils.convertStreamToString(is);
				LogUtil.log(Log.INFO, TAG, "response : '" + response + "'");

				if (TypeUtil.isJsonResponseNotNull(response)) {

					// Hack for parsing with Gson (take out trailing brackets -
					// e.g. "[ {...} ] becomes "{...}"
					if (response.startsWith("[")) {
						response = response.substring(1, response.length() - 1);
					}

					Gson gson = new Gson();
					GsonTrip gt = gson.fromJson(response, GsonTrip.class);
					// The id from the response is overwritten with the caller's code, so the built
					// Trip always carries the bought trip id.
					gt.id = currTripCode;

					// A trip without days is dropped, so the result is either null or a list
					// holding exactly one Trip, never an empty list.
					if (gt.dayList != null && !gt.dayList.isEmpty()) {
						Trip trip = new Trip().fromMyTrip(gt, context);
						tripList = new ArrayList<Trip>();
						tripList.add(trip);
					}
				}

				return tripList;
			}

		};
		// Listeners are attached before execute so they are in place when the task starts.
		task.setOnStartListener(startListener);
		task.setOnEndListener(endListener);
		task.execute();
	}

	/**
	 * Launching of 'UPDATE PAYED TRIP' AsyncTask
	 * 
	 * @param context
	 * @param payedTripId
	 *            - id of the paid trip
	 * @param startListener
	 *            - listener triggered on Task start to execute
	 * @param endListener
	 *            - listener triggered on Task completion
	 */
	public static void runUpdatePayedTripTask(final Context context,
			String payedTripId, OnStartListener startListener,
			OnEndListener<APIResult> endListener) {
		// The URL is built once, at call time, with the current language; the task sends a GET
		// request with no parameters or auth and with debug set to true.
		final String URL = URLBuilder.createUpdateTripUrl(LocaleUtils
				.getCurrentLanguage(), payedTripId);
		AbstractApiTask<APIResult> task = new AbstractApiTask<APIResult>(
				context, HttpMethodEnum.GET, URL, null, null, true) {

			@Override
			protected APIResult doInBackground(Void... args) {

				APIResult result = new APIResult();
				String res = connector.connectWithAPI();

				if (TypeUtil.isStringNotNull(res)) {
					// Boolean.valueOf is true only for the text "true", in any case, after
					// trimming; for example "true\n" gives true, while "1" or "ok" gives false.
					Boolean resultBool = Boolean.valueOf(res.trim());

					// valueOf never returns null, so any non-empty reply other than "true" takes
					// the else branch and is reported as a purchase error.
					if (resultBool == true) {
						result.setSuccessful(true);

					} else if (resultBool == false) {
						result.setError(context
								.getString(R.string.error_purchase_error));
					}
				}

				// For a null or empty reply the default APIResult comes back, marked neither
				// successful nor with an error.
				return result;
			}
		};

		task.setOnStartListener(startListener);
		task.setOnEndListener(endListener);
		task.execute();
	}

	/**
	 * Launching of 'CREATE TRIP' AsyncTask
	 * 
	 * @param context
	 * @param cityId
	 *            - city id
	 * @param startId
	 *            - starting POI id
	 * @return the launched task
	 */
	public static AbstractApiTask<Trip> runCreateTripTask(final Context context,
			final long cityId, final long startId, String startTimeStr,
			String maxTimeStr, String arrivalTime, int numDays,
			final List<TypeWeight> weightList, OnStartListener startListener,
			OnEndListener<Trip> endListener) {

		final String URL = URLBuilder.createCreateTripUrl(cityId, startId,
				startTimeStr, maxTimeStr, arrivalTime, numDays, weightList);
		AbstractApiTask<Trip> task = new AbstractApiTask<Trip>(context,
				HttpMethodEnum.GET, URL, null, null, true) {

			@Override
			protected Trip doInBackground(Void... args) {
				Trip trip = null;

				String strResponse = connector.connectWithAPI();

				if (TypeUtil.isStringNotNull(strResponse)) {

					Gson gson = new Gson();
					GsonTrip result = new GsonTrip();
					result = gson.fromJson(strResponse, GsonTrip.class);

					if (result.dayList != null && !result.dayList.isEmpty()) {
						trip = new Trip().fromMyTrip(result, context);
						// The city id comes from the argument rather than from the response.
						trip.setCityId(cityId);
					}
				}

				return trip;
			}
		};

		task.setOnStartListener(startListener);
		task.setOnEndListener(endListener);
		task.execute();

		// Returned so the caller can later stop the request with cancelTask.
		return task;

	}

}
