/*
 * Test harness for Robolectric. start and launch reset the test backend and the app's static
 * caches, build MainScreen and wait for its five tabs. The other helpers drive tabs, find shown
 * views by text, click them, lay out or draw the window, query the database and feed a scanned
 * code back to Settings. waitUntil is the one way tests wait: it turns the main looper and sleeps
 * so background threads can finish, and settle uses it after every test.
 */
package com.brivevo.ctplib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.TabEnum;
import com.brivevo.ctplib.singleton.CachedData;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * Runs the app as Android does under Robolectric: the replacement server, MainScreen's start, and
 * the main looper turned until the background work that the screens start has come back. The tests
 * extend it.
 */
public class AppRun {

	/**
	 * A fresh start: Robolectric gives each test a new app (files, preferences, database), but the
	 * app's static cache lives on in the same JVM; so does the server's state.
	 */
	public static MainScreen start() {
		// Stopping first gives the new server fresh state, even when an earlier test left one
		// running.
		BackendServer.stop();
		BackendServer.start();
		return launch();
	}

	/**
	 * MainScreen's start in a new process, against the server as it is (running or stopped): the
	 * app's static caches begin empty, as they would (the city cache, the brand resources).
	 */
	public static MainScreen launch() {
		CachedData.clearCache();
		// These static fields of ResourcesUtils outlive each test in the JVM; setting them to null
		// by reflection makes the next MainScreen load its resources again.
		for (String f : new String[] {"allResourcesDownloaded", "allImages", "allUiResources", "allTwoStatesImages", "allBGColors", "allBGGradientColors"})
			ReflectionHelpers.setStaticField(ResourcesUtils.class, f, null);
		// setup runs create, start, post-create, resume and visible, as a real launch does.
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		// Five matches the five TabEnum tabs.
		waitUntil(() -> main.getTabHost().getTabWidget().getTabCount() == 5);
		return main;
	}

	/**
	 * After each test, waits until the screens' background work has come back, i.e. their progress
	 * dialogs are gone (not those with a button, such as Near me's, which waits for a position fix
	 * or Cancel): all tests share one JVM, and work left running would end in the next test's main
	 * looper.
	 */
	@After
	public void settle() {
		// A progress dialog whose positive button is shown is waiting on the user, so only dialogs
		// without that button must be gone.
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d instanceof ProgressDialog
				&& ((ProgressDialog) d).getButton(ProgressDialog.BUTTON_POSITIVE).getVisibility() != View.VISIBLE));
	}

	/** Turns the main looper until the condition holds, for ten seconds at most. */
	public static void waitUntil(BooleanSupplier condition) {
		// Wall-clock deadline, because background threads run in real time, not on the looper's
		// clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs every task already posted to the main thread, such as AsyncTask results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				// Gives background threads real time to finish before the looper is turned again.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The screen shown in the current tab, inside its screen group when it has one. */
	public static Activity current(MainScreen main) {
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		// A tab may host an ActivityGroup, whose own current child is the screen that is actually
		// visible.
		return tab instanceof ActivityGroup ? ((ActivityGroup) tab).getLocalActivityManager().getCurrentActivity() : tab;
	}

	/** Starts the app, picks the city in the Cities tab and waits until the Guide tab shows the city's downloaded types. */
	public static MainScreen openCity(String city) {
		MainScreen main = start();
		pickCity(main, city);
		// Ready when the Guide screen is current, its type list has rows, and the preference
		// recording this city's download is stored.
		waitUntil(() -> current(main) instanceof YellowPagesTypesScreen
				&& ((LinearLayout) current(main).findViewById(R.id.ll_yp_type_list)).getChildCount() > 0
				&& Datasource.getSharedPreferences(main).getBoolean("data_retreived_YellowPagesTypesScreen_" + Datasource.getCurrentCityId(main), false));
		return main;
	}

	/** Clicks the city's row in the Cities tab, once the list shows it. */
	public static void pickCity(MainScreen main, String city) {
		// The list is filled asynchronously, so the city's text may appear only after several
		// turns of the looper.
		waitUntil(() -> text(main, city) != null);
		click(text(main, city));
	}

	/** Clicks the tab's button and turns the main looper; returns the screen the tab shows. */
	public static Activity tab(MainScreen main, TabEnum tab) {
		// getIndex must match the tab's position in the widget, as TabEnum requires.
		main.getTabHost().getTabWidget().getChildTabViewAt(tab.getIndex()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return current(main);
	}

	/** The items of a list on the current screen, below its header. */
	public static List<String> listItems(MainScreen main, int listId) {
		ListView list = current(main).findViewById(listId);
		List<String> items = new ArrayList<>();
		// Starts after the headers: with one header and an adapter count of 4, items 1 to 3 are
		// read.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		return items;
	}

	/** Lays the window out as a 480x800 screen would; returns its top view. */
	public static View layout(MainScreen main) {
		View screen = main.getWindow().getDecorView();
		// EXACTLY forces the window to this size, whatever size the views ask for.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		return screen;
	}

	/** Lays the window out and draws it as a 480x800 screen shows it. */
	public static Bitmap draw(MainScreen main) {
		View screen = layout(main);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		return picture;
	}

	/** The shown views under the view (itself included) that answer the test, in the order of the view tree. */
	public static List<View> shown(View view, Predicate<View> test) {
		List<View> found = new ArrayList<>();
		// A hidden or gone view hides its whole subtree, so the search stops there.
		if (view.getVisibility() != View.VISIBLE) return found;
		if (test.test(view)) found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(shown(((ViewGroup) view).getChildAt(i), test));
		return found;
	}

	/** The first shown view under the view (itself included) that answers the test, or null. */
	public static View find(View view, Predicate<View> test) {
		List<View> found = shown(view, test);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Lays the window out as a 480x800 screen would, then finds the shown view with this text, or null. */
	public static View text(MainScreen main, String text) {
		// contentEquals compares the shown CharSequence, so styled text also matches.
		return find(layout(main), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** The view itself or the nearest parent that answers clicks: the row or button that holds it. */
	public static View clickable(View view) {
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		return view;
	}

	/** A click on the row or button that holds the view, then the main looper turned. */
	public static void click(View view) {
		// performClick returns true only when a click listener ran, so the assert catches clicks
		// that reached nothing.
		assertTrue(clickable(view).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets a map screen's filter panel run its 800 ms slide to the end. */
	public static void waitForFilterPanelSlide() {
		// One second covers the 800 ms slide with some margin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The name on a place's page. */
	public static String placeName(Activity poi) {
		return ((TextView) poi.findViewById(R.id.tv_poi_name)).getText().toString();
	}

	/** A query on the app's database, opened and closed around it as the app does. */
	public static <T> T query(Context context, Function<DBAdapter, T> query) {
		DBAdapter db = new DBAdapter(context);
		db.open();
		try {
			return query.apply(db);
		} finally {
			// Closed in finally, so a failing query leaves no connection open for the next test.
			db.close();
		}
	}

	/** The Settings screen's scan: the scanner reads a QR picture of the code, its result is handed back to the screen. */
	public static void scan(Activity settings, String code) throws Exception {
		File picture = File.createTempFile("scan", ".png");
		// A 200x200 QR code of the code, written as a PNG to the temp file.
		MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200), "PNG", picture.toPath());
		// The scanner under test reads its picture path from this property.
		System.setProperty("ctp.scan.picture", picture.getPath());
		try {
			settings.findViewById(R.id.btn_settings_scan_trip_code).performClick();
			// The Settings button started the scanner for a result; that request's intent is
			// reused to build the scanner activity.
			Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
			CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request).create().get();
			// Android hands the result to the group, which passes it to the child that asked (ActivityGroup.
			// dispatchActivityResult); Robolectric keeps no record of the child, so it goes to the child.
			shadowOf(settings).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		} finally {
			// Cleared and deleted even on failure, so no later test reads a stale picture.
			System.clearProperty("ctp.scan.picture");
			picture.delete();
		}
	}
}
