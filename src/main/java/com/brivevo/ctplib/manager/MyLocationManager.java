package com.brivevo.ctplib.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.brivevo.ctplib.R;
import com.brivevo.ctplib.util.Utils;

/**
 * Merges fixes from the network and GPS providers, keeps the best one and notifies a single
 * listener.
 */
public class MyLocationManager {

	private LocationManager locationManager;
	private Resources resources;
	private LocationListener networkListener;
	private LocationListener gpsListener;
	private ProgressDialog findMyPosProgress;
	private boolean areDefineListener = false;
	private boolean withProgress;
	private OnPositionChangedListener listener;

	private Location myLocation;

	protected Context context;

	private static final String NETWORK_PROVIDER = LocationManager.NETWORK_PROVIDER;
	private static final String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
	/**
	 * requestLocationUpdates reads this as the minimum time in milliseconds (5 s); METERS_RELOAD is
	 * the minimum distance in metres.
	 */
	private static final int MILLISECONDS_RELOAD = 5 * 1000;
	private static final int METERS_RELOAD = 20;
	/**
	 * 1000 * 60 * 2 = 120000 ms, the same unit as Location.getTime() differences.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	public interface OnPositionChangedListener {
		public void onPositionChanged(Location loc);
	}

	/**
	 * Constructor that takes a context, used to access the resources and the location service.
	 * 
	 * @param ctx
	 */
	public MyLocationManager(Context ctx) {
		context = ctx;
		resources = ctx.getResources();
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Method that initialize the network and the gps listener.
	 * 
	 * @param progress
	 *            True if there is to show a progressDialog otherwise false.
	 */
	public void defineLocationListeners(boolean progress) {
		// Must be set before updates arrive, because useNewLocation reads it to decide whether to
		// dismiss the dialog.
		withProgress = progress;
		areDefineListener = true;

		// The dialog is shown before the listeners are registered, so the first fix can dismiss
		// it.
		if (progress)
			showProgressDialog();

		networkListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				useNewLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};

		gpsListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				useNewLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};

		// Both providers feed useNewLocation, so the stored fix is whichever one isBetterLocation
		// prefers.
		locationManager.requestLocationUpdates(NETWORK_PROVIDER, MILLISECONDS_RELOAD, METERS_RELOAD, networkListener);
		locationManager.requestLocationUpdates(GPS_PROVIDER, MILLISECONDS_RELOAD, METERS_RELOAD, gpsListener);
	}

	/**
	 * Show the ProgressDialog for locate the position, when the first location is received the dialog is dismissed. On press of the "Cancel" button call the <code>removeLocationListeners</code> so the position is no longer updated.
	 */
	private void showProgressDialog() {
		findMyPosProgress = new ProgressDialog(context);
		String msg = resources.getString(R.string.pd_find_curr_position);
		findMyPosProgress.setMessage(msg);
		// The dialog cannot be dismissed with back, so it closes only through Cancel or the first
		// fix.
		findMyPosProgress.setCancelable(false);
		findMyPosProgress.setIndeterminate(true);
		findMyPosProgress.setButton(resources.getString(R.string.lskCancelTitle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel unregisters both listeners, and the button closes the dialog itself.
				removeLocationListeners();
			}
		});
		findMyPosProgress.show();
	}

	/**
	 * Unregister the two listener previously defined.
	 */
	public void removeLocationListeners() {
		// Call this only after defineLocationListeners, since both listeners are null before that.
		areDefineListener = false;
		locationManager.removeUpdates(networkListener);
		locationManager.removeUpdates(gpsListener);
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix.
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean isBetter = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			isBetter = true;
		} else {

			// Check whether the new location fix is newer or older
			final long timeDelta = location.getTime() - currentBestLocation.getTime();
			// For example, a fix 150000 ms newer gives timeDelta > 120000, so it wins whatever its
			// accuracy.
			final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			final boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				isBetter = true;
				// If the new location is more than two minutes older, it must be worse
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {

				// Check whether the new location fix is more or less accurate
				final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				final boolean isLessAccurate = accuracyDelta > 0;
				final boolean isMoreAccurate = accuracyDelta < 0;
				final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				isBetter = isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
			}
		}
		return isBetter;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Dismiss the progress dialog on the first location received, and store the new location and notify the listener only if it is better than the last one and not too close to it.
	 * 
	 * @param location
	 */
	public void useNewLocation(Location location) {
		boolean isBetterLocation = isBetterLocation(location, myLocation);
		// myLocation is null only until the first fix is stored. Any first fix is accepted, so the
		// dialog is dismissed on the first callback.
		if (myLocation == null && withProgress)
			findMyPosProgress.dismiss();

		// A better fix is still dropped when Utils.getDistance to the stored fix is below 0.02.
		if (isBetterLocation && (myLocation == null || !(Utils.getDistance(location, myLocation) < 0.02))) {
			myLocation = location;

			if (listener != null)
				listener.onPositionChanged(myLocation);
		}
	}

	/**
	 * To know if there are listener defined or not.
	 * 
	 * @return True if are defined otherwise false.
	 */
	public boolean areListenersDefined() {
		return areDefineListener;
	}

	/**
	 * Getter for the position.
	 * 
	 * @return The position.
	 */
	public Location getMyLocation() {
		return myLocation;
	}

	public void setOnPositionChangedListener(OnPositionChangedListener listener) {
		this.listener = listener;
	}
}
