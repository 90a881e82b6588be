/*
 * Exercises the Settings tab through MainScreen. Trips arrive by scanning a code against the
 * BackendServer the tests run; they are stored in the database, read back through query, and then
 * ticked, paid for or planned with the trip form. openSettings waits until the cities are stored
 * and no dialog is showing before it switches tabs. load scans a code and waits for the import
 * panel. tripRow and idle are the probes most of the waits rely on. The purchase outcome in
 * IabHelper is static, so the @After hook sets it back to failing for the next test.
 */
package com.brivevo.ctplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivevo.ctplib.billing.IabHelper;
import com.brivevo.ctplib.db.DBTaskOperations;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.TabEnum;
import com.brivevo.ctplib.fragment.CreateTripFragment;
import com.brivevo.ctplib.fragment.SettingsNewFragment;
import com.brivevo.ctplib.model.Trip;
import com.brivevo.ctplib.model.TripDay;
import com.brivevo.ctplib.model.TripVisit;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.util.MapManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The Settings tab: loading a trip by its QR code, choosing it, paying for it, planning a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRun {

	@After
	public void resetStandIns() {
		// The flag is static and shared by every test in the JVM; without this reset, a test that
		// turns it on would make purchases succeed in the tests that run after it.
		IabHelper.setTestPurchaseSucceeds(false);
	}

	@Test
	public void scanLoadsTheTripAndOffersItsCityMap() throws Exception {
		MainScreen main = AppRun.start();
		SettingsScreen settings = openSettings(main);

		// An unknown code: the app shows the bad-response toast, stores no trip and leaves the
		// current city id at 0.
		scan(settings, "nope");
		AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(settings.getString(R.string.msg_incorrect_code_or_bad_server_response), ShadowToast.getTextOfLatestToast());
		assertTrue(query(settings, db -> db.getTrips(null)).isEmpty());
		assertEquals(0, Datasource.getCurrentCityId(settings));

		load(settings, "bruges-free");
		// The import panel puts the loaded trip's city on the line after the message, and each
		// city is followed by a newline.
		assertEquals(settings.getString(R.string.lskTripLoadedMessage) + "\nBruges\n", ((TextView) settings.findViewById(R.id.tv_settings_import_trips)).getText().toString());
		assertEquals(1, Datasource.getCurrentCityId(settings));
		assertEquals("bruges-free", query(settings, db -> db.getTrips(null)).get(0).getId());

		// Loading a trip for a city that has no offline map asks whether to download the map.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.lskDoLoadOfflineMapMessage), shadowOf(offer).getMessage().toString());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // Robolectric's default: no card
		// Confirming starts the download under a progress dialog; once that dialog closes, the
		// stored file is compared byte for byte with the server's copy.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		AppRun.waitUntil(() -> !progress.isShowing());
		// The map is stored under osmdroid in external storage and named after the city id.
		File map = new File(Environment.getExternalStorageDirectory(), "osmdroid/city_1.mbtiles");
		assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/backend/data/maps/city_1.mbtiles").toPath()), Files.readAllBytes(map.toPath())));
	}

	@Test
	public void aMapDownloadThatBreaksOffLeavesNoMapBehind() throws Exception {
		MainScreen main = AppRun.start();
		// the connection drops after the first 4 KB of the map of Ghent
		BackendServer.start().createContext("/maps/city_2.mbtiles", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[4096]);
			ex.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		SettingsScreen settings = openSettings(main);
		load(settings, "ghent-trip");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Accepting the map offer starts the download that the handler breaks off.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		AppRun.waitUntil(() -> !progress.isShowing());
		// When the progress dialog closes, an alert says the map could not be loaded.
		assertEquals(settings.getString(R.string.unable_to_load_the_map), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No file for city 2 is left after the broken download.
		assertFalse(MapManager.mapExists(2)); // offered again next time
	}

	@Test
	public void tickingATripOfAPaidCityShowsItOnTheTripTab() throws Exception {
		MainScreen main = AppRun.start();
		SettingsScreen settings = openSettings(main);
		load(settings, "bruges-free");
		// The server delivers the Bruges trip with its city already paid, so ticking the trip
		// chooses it without a pay dialog.
		assertTrue(query(settings, db -> db.isCityPaid(1)));

		// Ticking stores the trip id as the city id, an underscore and the trip code, and switches
		// to the Trip tab.
		tripRow(settings).performClick();
		assertEquals("1_bruges-free", Datasource.getCurrTripId(settings));
		assertEquals(TabEnum.TRIP.getIndex(), main.getTabHost().getCurrentTab());
		ListView visits = (ListView) AppRun.current(main).findViewById(R.id.lv_visit);
		// The visits load asynchronously; the Bruges trip has six.
		AppRun.waitUntil(() -> visits.getAdapter().getCount() == 6);
		assertEquals("Fine arts museum", ((TripVisit) visits.getAdapter().getItem(0)).getPlace().getName());
	}

	@Test
	public void payingForATripUnlocksItsCity() throws Exception {
		MainScreen main = AppRun.start();
		SettingsScreen settings = openSettings(main);
		load(settings, "ghent-trip");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no offline map

		tripRow(settings).performClick();
		AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
		// Ghent is not paid, so ticking its trip asks for payment instead of choosing the trip.
		assertEquals("This trip is locked. Pay 2.99 EUR to unlock it?", shadowOf(pay).getMessage().toString());
		pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The failed purchase shows a new alert; waiting until it replaces the pay dialog keeps
		// the old dialog from being read.
		AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != pay);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: Error purchasing"));
		assertFalse(query(settings, db -> db.isCityPaid(2)));
		assertEquals("", Datasource.getCurrTripId(settings));

		// From here on the purchase helper reports success.
		IabHelper.setTestPurchaseSucceeds(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		tripRow(settings).performClick(); // the row stays ticked after the pay dialog: untick, tick again
		tripRow(settings).performClick();
		AlertDialog payAgain = ShadowAlertDialog.getLatestAlertDialog();
		// This time the purchase succeeds: a toast confirms it, the city is marked paid, and the
		// trip becomes current without another tick.
		payAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitUntil(() -> settings.getString(R.string.msg_success_purchase).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(query(settings, db -> db.isCityPaid(2)));
		assertEquals("2_ghent-trip", Datasource.getCurrTripId(settings)); // paid: chosen at once
		// The server's record of the trip now says paid, so the app reported the purchase back to
		// the server.
		try (InputStream in = new URL("http://www.appserver.example/en/rest/get-trip/hash/ghent-trip").openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"paid\":true"));
		}
	}

	@Test
	public void planningATripAddsItToTheCitysTrips() throws Exception {
		MainScreen main = openCity("Bruges"); // the Guide tab loads the data of Bruges
		// Waits for the guide's download dialog to close before Settings opens.
		AppRun.waitUntil(SettingsTest::idle);
		SettingsScreen settings = openSettings(main);

		settings.findViewById(R.id.btn_settings_create_trip).performClick(); // GONE in the layout; its handler
		// The form is added as a fragment under BASIC_TAG; polling the fragment manager finds it
		// once the transaction has run.
		AppRun.waitUntil(() -> settings.getSupportFragmentManager().findFragmentByTag(CreateTripFragment.BASIC_TAG) != null);
		CreateTripFragment form = (CreateTripFragment) settings.getSupportFragmentManager().findFragmentByTag(CreateTripFragment.BASIC_TAG);
		ViewGroup weights = (ViewGroup) form.getView().findViewById(R.id.ll_create_trip_frag_seekbars);
		// The form builds one weight bar per subtype of the city, and Bruges has four.
		AppRun.waitUntil(() -> weights.getChildCount() == 4 && idle());
		View go = form.getView().findViewById(R.id.btn_create_trip_frag_go);
		go.performClick(); // all weights 0: nothing fits
		AppRun.waitUntil(() -> settings.getString(R.string.error_create_trip_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The failed attempt stores no trip.
		assertTrue(query(settings, db -> db.getTrips(null)).isEmpty());

		// Weights are set by subtype label rather than by position: Museums get 80, Parks get 0
		// and the other two get 40.
		for (int i = 0; i < 4; i++) {
			String subtype = ((TextView) weights.getChildAt(i).findViewById(R.id.tv_create_trip_frag_seekbar_item)).getText().toString();
			((SeekBar) weights.getChildAt(i).findViewById(R.id.seekbar_create_trip_frag_seekbar_item)).setProgress(subtype.equals("Museums") ? 80 : subtype.equals("Parks") ? 0 : 40);
		}
		Spinner start = (Spinner) form.getView().findViewById(R.id.sp_create_trip_frag_starting_location);
		// Finds Market square by matching the spinner's items, so the test does not depend on
		// their order.
		for (int i = 0; i < start.getCount(); i++)
			if (start.getItemAtPosition(i).equals("Market square")) start.setSelection(i);
		((Spinner) form.getView().findViewById(R.id.sp_create_trip_frag_end_hour)).setSelection(17);
		((Spinner) form.getView().findViewById(R.id.sp_create_trip_frag_days)).setSelection(0);
		((DatePicker) form.getView().findViewById(R.id.dp_create_trip_frag_arrival)).updateDate(2024, 4, 14);
		go.performClick();
		// The form fragment is removed once the trip is saved; the idle check also lets the
		// progress dialog close.
		AppRun.waitUntil(() -> !form.isAdded() && idle());
		ArrayList<Trip> stored = query(settings, db -> db.getTrips(null));
		assertEquals(1, stored.size());
		assertEquals(1, stored.get(0).getCityId());
		assertEquals(1, stored.get(0).getDayList().size());
		ViewGroup list = (ViewGroup) settings.findViewById(R.id.ll_settings_trip_container);
		// The trip list groups trips under a header with the city name and shows each trip's date
		// as day/month.
		assertEquals("Bruges", ((TextView) list.findViewById(R.id.tv_trips_list_header)).getText().toString());
		assertEquals("14/05", ((TextView) list.findViewById(R.id.et_trip_list_item)).getText().toString());
	}

	/** A city whose guide data is not downloaded has no starting places: Go says the trip could not be created. */
	@Test
	public void planningWithoutTheCitysPlacesSaysItFailed() {
		MainScreen main = AppRun.start();
		Datasource.setCurrentCityId(main, 2); // Ghent chosen, its guide never opened
		SettingsScreen settings = openSettings(main);
		settings.findViewById(R.id.btn_settings_create_trip).performClick();
		// Waits both for the form and for no dialog to be showing.
		AppRun.waitUntil(() -> settings.getSupportFragmentManager().findFragmentByTag(CreateTripFragment.BASIC_TAG) != null && idle());
		settings.getSupportFragmentManager().findFragmentByTag(CreateTripFragment.BASIC_TAG).getView().findViewById(R.id.btn_create_trip_frag_go).performClick();
		// Asserted without waiting, so the click must show the toast before it returns.
		assertEquals(settings.getString(R.string.error_create_trip_failed), ShadowToast.getTextOfLatestToast());
	}

	/** Turning the device on the trip form brings the form back alone on top; Back returns to the trips. */
	@Test
	public void tripFormComesBackAfterARotation() {
		// Sets Bruges as the current city on a full start, then builds a separate SettingsScreen
		// outside the tab host, so that recreate acts on this one activity.
		Datasource.setCurrentCityId(AppRun.start(), 1);
		ActivityController<SettingsScreen> controller = Robolectric.buildActivity(SettingsScreen.class).setup();
		AppRun.waitUntil(SettingsTest::idle);
		controller.get().findViewById(R.id.btn_settings_create_trip).performClick();
		AppRun.waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag(CreateTripFragment.BASIC_TAG) != null && idle());

		// recreate destroys and rebuilds the activity as a configuration change does, and the
		// fragment manager restores the form fragment.
		SettingsScreen turned = controller.recreate().get();
		AppRun.waitUntil(SettingsTest::idle);
		View trips = turned.getSupportFragmentManager().findFragmentByTag(SettingsNewFragment.BASIC_TAG).getView();
		// The trips fragment comes back hidden under the form.
		assertEquals(View.GONE, trips.getVisibility());
		// Back removes the form instead of finishing the activity.
		turned.onBackPressed();
		AppRun.waitUntil(SettingsTest::idle);
		assertFalse(turned.isFinishing());
		assertNull(turned.getSupportFragmentManager().findFragmentByTag(CreateTripFragment.BASIC_TAG));
		assertEquals(View.VISIBLE, turned.getSupportFragmentManager().findFragmentByTag(SettingsNewFragment.BASIC_TAG).getView().getVisibility());
	}

	/** On a later start, Settings reads the trips and the city's paid flag back from the database. */
	@Test
	public void storedTripsComeBackAfterARestart() throws Exception {
		// First run: loads the trip and leaves this MainScreen behind; the start that follows
		// reads everything from the database.
		load(openSettings(AppRun.start()), "bruges-free");

		MainScreen main = AppRun.start();
		SettingsScreen settings = openSettings(main);
		// No load on this start; the row comes from the stored trip.
		tripRow(settings).performClick();
		assertEquals("1_bruges-free", Datasource.getCurrTripId(settings));
		assertEquals(TabEnum.TRIP.getIndex(), main.getTabHost().getCurrentTab());
	}

	/** A trip's places are saved in one transaction; one that fails (a visit without its place) leaves the database writable. */
	@Test
	public void aFailedPlaceSaveLeavesTheDatabaseWritable() {
		MainScreen main = AppRun.start();
		TripDay day = new TripDay("1");
		day.setVisitList(new ArrayList<>(Arrays.asList(new TripVisit())));
		// A one-cell array, so the lambda can set it; the callback runs when the background save
		// ends.
		boolean[] ended = {false};
		DBTaskOperations.runSaveTripPOIIfNotExist(main, new ArrayList<>(Arrays.asList(day)), null, nothing -> ended[0] = true);
		AppRun.waitUntil(() -> ended[0]);

		YellowPagesPlace place = new YellowPagesPlace();
		place.setId(9999);
		place.setName("Saved after");
		// A save followed by a read on the same database, made after the failed transaction, must
		// both go through.
		assertEquals("Saved after", AppRun.query(main, db -> {
			db.savePOI(place);
			return db.getPOINameById(9999);
		}));
	}

	/** MainScreen's start with the cities stored, then the Settings tab with its trips loaded. */
	private SettingsScreen openSettings(MainScreen main) {
		// The flag is written once the city list has been stored; the idle check also waits for
		// the list's progress dialog.
		AppRun.waitUntil(() -> Datasource.getSharedPreferences(main).getBoolean("data_retreived_CitiesScreen", false) && idle());
		// tab returns the activity hosted in that tab.
		SettingsScreen settings = (SettingsScreen) tab(main, TabEnum.SETTINGS);
		AppRun.waitUntil(SettingsTest::idle);
		return settings;
	}

	/** Scans the code and waits for the "trip(s) loaded" panel. */
	private void load(SettingsScreen settings, String code) throws Exception {
		scan(settings, code);
		View panel = settings.findViewById(R.id.ll_settings_import_trips);
		AppRun.waitUntil(() -> panel.getVisibility() == View.VISIBLE);
	}

	/** The first trip row's tick box in the current city's trip list. */
	private static View tripRow(SettingsScreen settings) {
		// findViewById returns the first match, or null when the city has no trip row, in which
		// case the caller's click throws.
		return settings.findViewById(R.id.ll_settings_trip_container).findViewById(R.id.cb_trip_list_item);
	}

	/** No dialog (progress or question) is showing. */
	private static boolean idle() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// getLatestDialog is null when no dialog has been shown, which also counts as idle.
		return latest == null || !latest.isShowing();
	}
}
