/*
 * Static helpers used across the app: HTTP GET with stream-to-text and image decoding,
 * connectivity and first-launch checks, and toasts. It also covers date parsing, number and
 * distance formatting, display metrics, and bitmap conversions to and from BLOB bytes. The network
 * helpers block, and their failures come back as null or "" instead of exceptions.
 */
package com.brivevo.ctplib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.model.YellowPagesPlace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Utils {

	/**
	 * Preferences key kept in Datasource's shared preferences.
	 */
	private static final String SP_KEY_IS_FIRST_LAUNCH = "is_first_launch";

	/**
	 * Private, so the helper class is never instantiated.
	 */
	private Utils() {
	}

	/**
	 * GET of the given url. Returns the response body stream, or null when the request fails
	 * (including an error status). Must run off the UI thread.
	 */
	public static InputStream connectRestApi(String url) {
		InputStream is = null;
		try {
			// A malformed or null url throws here and ends in the catch, giving null.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			// Same timeouts as Connector: 5s to connect, 10s to read.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			is = conn.getInputStream();
		} catch (Exception e) {
			// HttpURLConnection.getInputStream throws for statuses of 400 and above, so those also
			// land here and return null.
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * The whole stream as text, exactly as sent (no line endings added), and closes it. Returns ""
	 * for a null stream or when reading fails.
	 */
	public static String convertStreamToString(InputStream is) {
		String result = "";
		if (is != null) {
			try {
				// Bytes are decoded as UTF-8 whatever charset the server declares.
				InputStreamReader reader = new InputStreamReader(is, "UTF-8");
				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[1024];
				int length;
				while ((length = reader.read(buffer)) != -1) {
					sb.append(buffer, 0, length);
				}
				result = sb.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Runs after success and failure alike, so the caller never has to close the
					// stream.
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static boolean checkInternetConnection(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when no network is active, for example in airplane mode.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * True until setIsFirstLaunch(ctx, false) is stored.
	 */
	public static boolean isFirstLaunch(Context ctx) {
		// The default true answers for a fresh install with nothing stored.
		return Datasource.getSharedPreferences(ctx).getBoolean(SP_KEY_IS_FIRST_LAUNCH, true);
	}

	public static void setIsFirstLaunch(Context ctx, boolean isFirstLaunch) {
		// commit writes synchronously, so a read right after sees the new value.
		Datasource.getSharedPreferences(ctx).edit().putBoolean(SP_KEY_IS_FIRST_LAUNCH, isFirstLaunch).commit();
	}

	public static void showNotification(Context ctx, String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLongNotification(Context ctx, String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns null when value does not match pattern.
	 */
	public static Date convertStrToDate(String value, String pattern) {
		Date date = null;
		try {
			// The pattern uses the device's default locale; an invalid pattern throws
			// IllegalArgumentException, which is not caught here.
			date = new SimpleDateFormat(pattern).parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Two digits, e.g. 3 gives "03".
	 */
	public static String convertNumToStr(int number) {
		return TypeUtil.numberWithZero(number);
	}

	/**
	 * The display density, e.g. 1.5 on hdpi: 44 dp times 1.5 gives 66 px.
	 */
	public static float getDensityMultiplyer(Context ctx) {
		return ctx.getResources().getDisplayMetrics().density;
	}

	/**
	 * Screen width in pixels.
	 */
	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Distance between the two locations in km.
	 */
	public static double getDistance(Location location1, Location location2) {
		// distanceTo gives metres, so 1500 m comes back as 1.5.
		return location1.distanceTo(location2) / 1000.0;
	}

	/**
	 * Rounds half up to the given number of decimal places.
	 */
	public static double round(double value, int places) {
		// valueOf goes through the double's shortest decimal text, so round(2.345, 2) gives 2.35.
		// The exact binary value of 2.345 lies just below it and would round down.
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Downloads and decodes an image. Returns null for a null or empty url or when the download
	 * or decoding fails.
	 */
	public static Bitmap simpleDownloadImageFromWeb(String url) {
		Bitmap bitmap = null;
		InputStream is = connectRestApi(url);
		if (is != null) {
			// decodeStream returns null when the bytes are not an image.
			bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Downloads and decodes an image for the given context. Returns null when the download or
	 * decoding fails.
	 */
	public static Bitmap downloadImageFromWeb(String url, Context ctx) {
		return simpleDownloadImageFromWeb(url);
	}

	/**
	 * The marker icon of the place's subtype, read from the icon stored in the Subtype table, or
	 * null when none is stored.
	 */
	public static Drawable getSubtypeIcon(Context ctx, YellowPagesPlace place, String packageName) {
		Drawable icon = null;
		// Opens its own connection for each call and closes it in finally, even if the query
		// throws.
		DBAdapter dbAdapter = new DBAdapter(ctx);
		dbAdapter.open();
		try {
			Bitmap bitmap = dbAdapter.getSubtypeIcon(place.getSubtypeId());
			if (bitmap != null) {
				icon = new BitmapDrawable(ctx.getResources(), bitmap);
			}
		} finally {
			dbAdapter.close();
		}
		return icon;
	}

	/**
	 * Suffix of the POI description column. The POI table has only "description" (descriptions
	 * come from the server already in the current language), so it is empty.
	 */
	public static String getLanguageSuffix() {
		return "";
	}

	public static Bitmap array2Bitmap(byte[] array) {
		// Decodes the whole array; gives null when the bytes are not an image.
		return BitmapFactory.decodeByteArray(array, 0, array.length);
	}

	/**
	 * PNG bytes of the bitmap, as stored in BLOB columns.
	 */
	public static byte[] convertBitmapToArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
