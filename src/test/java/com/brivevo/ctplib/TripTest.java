/*
 * Robolectric tests that drive the main screen's tabs and check the Trip tab and its map against
 * the trip the app stored. chooseFreeTrip picks a trip on the Settings tab by scanning a code, and
 * the other tests need it first, since it is what puts the trip in the database that storedDays,
 * poi and place read back. The assertions compare each screen with those stored days, so most
 * expectations follow the data, apart from the two dates and the page indexes. The Trip screen
 * Activity is found once and kept across tab switches, and openMap must give the map a location
 * fix before the map screen is used.
 */
package com.brivevo.ctplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.TabEnum;
import com.brivevo.ctplib.model.TripDay;
import com.brivevo.ctplib.model.TripVisit;
import com.brivevo.ctplib.model.YellowPagesPlace;
import com.brivevo.ctplib.overlay.NumberItemizedOverlay;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The chosen trip day by day on the Trip tab and on its map; the "no trip" page and the map's filter. */
@RunWith(RobolectricTestRunner.class)
public class TripTest extends AppRun {

	/**
	 * The "no trip" page: with no trip chosen, when the stored trip is not in the database, and when
	 * the chosen trip is of another city than the current.
	 */
	@Test
	public void noTripPage() throws Exception {
		MainScreen main = AppRun.start();
		Activity trip = tab(main, TabEnum.TRIP);
		ViewFlipper pages = (ViewFlipper) trip.findViewById(R.id.vflip_trip);
		assertEquals(0, pages.getDisplayedChild());
		// Points the current trip at an id the database does not hold. Leaving for Cities and
		// coming back makes the Trip tab load the trip again, and it finds nothing.
		Datasource.setCurrTripId(main, "gone", 1);
		tab(main, TabEnum.CITIES);
		tab(main, TabEnum.TRIP);
		// Loading the missing trip shows a dialog, so the page is checked only once that dialog
		// has closed.
		AppRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, pages.getDisplayedChild());
		// On the empty page the header buttons are GONE, so they take no space, not just
		// INVISIBLE.
		assertEquals(View.GONE, trip.findViewById(R.id.ll_trip_header_buttons).getVisibility());
		trip.findViewById(R.id.btn_trip_choose_trip).performClick();
		assertEquals(TabEnum.SETTINGS.getIndex(), main.getTabHost().getCurrentTab());

		// The Settings tab is already showing because of the click above, and chooseFreeTrip
		// starts there anyway.
		chooseFreeTrip(main);
		assertEquals(1, pages.getDisplayedChild());
		tab(main, TabEnum.CITIES);
		// Ghent is city 2 while the trip stays chosen, so the Trip tab below drops back to page 0
		// even though a trip id is still stored.
		pickCity(main, "Ghent");
		assertEquals(2, Datasource.getCurrentCityId(main));
		tab(main, TabEnum.TRIP);
		assertEquals(0, pages.getDisplayedChild());
	}

	/**
	 * Moves through the two stored days with the arrow images, and checks that the arrow which
	 * would leave the trip is hidden at each end. It also checks that the chosen day survives a
	 * tab switch and that a visit row opens its place.
	 */
	@Test
	public void tripDayByDay() throws Exception {
		MainScreen main = AppRun.start();
		Activity trip = chooseFreeTrip(main);
		ArrayList<TripDay> days = storedDays(main);
		ListView visits = (ListView) trip.findViewById(R.id.lv_visit);
		assertEquals(1, ((ViewFlipper) trip.findViewById(R.id.vflip_trip)).getDisplayedChild());
		assertEquals("14/05", date(trip, R.id.tswitch_trip_date));
		assertRows(main, visits, days.get(0));
		// The left arrow is INVISIBLE rather than GONE, so the date keeps its position.
		assertEquals(View.INVISIBLE, trip.findViewById(R.id.iv_trip_date_left).getVisibility());

		trip.findViewById(R.id.iv_trip_date_right).performClick();
		assertEquals("15/05", date(trip, R.id.tswitch_trip_date));
		assertRows(main, visits, days.get(1));
		// storedDays asserts exactly two days, so the second day is the last one and its right
		// arrow must be hidden.
		assertEquals(View.INVISIBLE, trip.findViewById(R.id.iv_trip_date_right).getVisibility());

		// back on the Trip tab the day is kept
		tab(main, TabEnum.CITIES);
		tab(main, TabEnum.TRIP);
		// The check uses the same Activity reference taken before the switch, so it only passes if
		// the tab shows that instance again and not a new one.
		assertEquals("15/05", date(trip, R.id.tswitch_trip_date));
		assertRows(main, visits, days.get(1));

		trip.findViewById(R.id.iv_trip_date_left).performClick();
		assertEquals("14/05", date(trip, R.id.tswitch_trip_date));
		assertRows(main, visits, days.get(0));

		// A row built straight from the adapter at position 1 is clicked. That is the second visit
		// of day 0, the same visit read at the place lookup below.
		visits.getAdapter().getView(1, null, visits).performClick();
		Activity poi = AppRun.current(main);
		assertTrue(poi instanceof POIScreen);
		String name = place(main, days.get(0).getVisitList().get(1));
		// The place screen fills in its name after it opens, so the test waits for it instead of
		// asserting at once.
		AppRun.waitUntil(() -> name.equals(placeName(poi)));
	}

	/** A small screen has room for two of the day's visits. */
	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void tripDayOnASmallScreen() throws Exception {
		Activity trip = chooseFreeTrip(AppRun.start());
		// getChildCount counts only the rows the ListView has laid out, unlike the adapter count,
		// so it shows how many visits fit on the screen.
		assertEquals(2, ((ListView) trip.findViewById(R.id.lv_visit)).getChildCount());
	}

	/**
	 * Checks that the map pins every visit of both days. The place switcher numbers visits across
	 * the whole trip, so if day one had 4 visits, day two would start at "5.". Changing the day
	 * always resets to that day's first visit.
	 */
	@Test
	public void tripMap() throws Exception {
		MainScreen main = AppRun.start();
		Activity trip = chooseFreeTrip(main);
		ArrayList<TripDay> days = storedDays(main);
		ArrayList<TripVisit> first = days.get(0).getVisitList();

		Activity map = openMap(main, trip);
		// pins counts one NumberItemizedOverlay per visit, so the total is the sum of the two
		// days' visit lists.
		assertEquals(first.size() + days.get(1).getVisitList().size(), pins(map));
		assertEquals("14/05", date(map, R.id.tswitch_trip_map_date));
		// date() reads whatever TextSwitcher it is given, here the place switcher with its
		// "N.name" label.
		assertEquals("1." + place(main, first.get(0)), date(map, R.id.tswitch_trip_map_poi));
		map.findViewById(R.id.iv_trip_map_poi_right).performClick();
		assertEquals("2." + place(main, first.get(1)), date(map, R.id.tswitch_trip_map_poi));
		map.findViewById(R.id.iv_trip_map_date_right).performClick();
		assertEquals("15/05", date(map, R.id.tswitch_trip_map_date));
		// The number continues from day one, first.size() + 1, rather than starting again at 1.
		assertEquals((first.size() + 1) + "." + place(main, days.get(1).getVisitList().get(0)), date(map, R.id.tswitch_trip_map_poi));
		map.findViewById(R.id.iv_trip_map_date_left).performClick();
		assertEquals("14/05", date(map, R.id.tswitch_trip_map_date));
		// Going back a day shows visit 1 again, not the second visit that was on show before the
		// day changed.
		assertEquals("1." + place(main, first.get(0)), date(map, R.id.tswitch_trip_map_poi));
	}

	@Test
	public void tripMapFilterKeepsTheTickedSubtypes() throws Exception {
		MainScreen main = AppRun.start();
		Activity trip = chooseFreeTrip(main);
		// the Guide tab fetches the city's types and subtypes, which the filter offers
		tab(main, TabEnum.YELLOW_PAGES);
		// Waits until the Guide tab has stored city 1's types, because the filter panel offers
		// only what the database holds.
		AppRun.waitUntil(() -> query(main, db -> db.getTypeList(1).size()) > 0);
		tab(main, TabEnum.TRIP);
		Activity map = openMap(main, trip);

		map.findViewById(R.id.iv_trip_map_filter).performClick();
		ExpandableListView groups = (ExpandableListView) map.findViewById(R.id.elv_filter_panel);
		ExpandableListAdapter filter = groups.getExpandableListAdapter();
		// Child views are built straight from the adapter, so every child is reached even in a
		// collapsed group. The toggle is clicked on each row named Museums.
		for (int g = 0; g < filter.getGroupCount(); g++)
			for (int c = 0; c < filter.getChildrenCount(g); c++) {
				View row = filter.getChildView(g, c, false, null, groups);
				if (((TextView) row.findViewById(R.id.tv_filter_child_name)).getText().toString().equals("Museums"))
					row.findViewById(R.id.tgl_filter_child).performClick();
			}
		map.findViewById(R.id.btn_filter_panel_save).performClick();
		waitForFilterPanelSlide(); // the panel reports the ticks when its closing animation ends

		// kept holds the visits outside subtype 21. The assertions below require these to be
		// exactly the pins left after the filter is saved.
		ArrayList<String> kept = new ArrayList<String>();
		for (TripDay day : storedDays(main))
			for (TripVisit visit : day.getVisitList())
				if (poi(main, visit).getSubtypeId() != 21) kept.add(poi(main, visit).getName());
		assertTrue(kept.size() < 7);
		assertEquals(kept.size(), pins(map));
		assertEquals("14/05", date(map, R.id.tswitch_trip_map_date));
		// Numbering starts again over the filtered visits, so the first label is "1." with the
		// first kept name.
		assertEquals("1." + kept.get(0), date(map, R.id.tswitch_trip_map_poi));
	}

	/** Opens the Trip screen's map and gives it its first location fix. */
	private static Activity openMap(MainScreen main, Activity trip) {
		trip.findViewById(R.id.iv_trip_map).performClick();
		Activity map = AppRun.current(main);
		assertTrue(map instanceof TripMapScreen);
		// The newest dialog at this point must be the one shown while the map waits for a
		// position.
		Dialog finding = ShadowDialog.getLatestDialog();
		assertTrue(finding.isShowing());
		// A GPS fix at 51.2089, 3.2243, stamped with the current time. The shadow LocationManager
		// hands it to the app's location listeners.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.2089);
		here.setLongitude(3.2243);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// The waiting dialog closes once the fix has been received.
		AppRun.waitUntil(() -> !finding.isShowing());
		return map;
	}

	/**
	 * Counts overlays, not items: each NumberItemizedOverlay counts as one pin however many items
	 * it holds, and other overlays are skipped.
	 */
	private static int pins(Activity map) {
		int pins = 0;
		for (Object o : ((MapView) map.findViewById(R.id.map_view_trip_map)).getOverlays())
			if (o instanceof NumberItemizedOverlay) pins++;
		return pins;
	}

	/** Settings tab: scans the "bruges-free" QR code, declines the offline map, ticks the trip; returns the Trip screen. */
	private static Activity chooseFreeTrip(MainScreen main) throws Exception {
		Activity settings = tab(main, TabEnum.SETTINGS);
		// The Settings tab builds its views after it opens, so the scan button may not exist yet.
		AppRun.waitUntil(() -> settings.findViewById(R.id.btn_settings_scan_trip_code) != null);
		scan(settings, "bruges-free");
		// Scanning asks about the offline map in an alert, and its negative button declines it.
		AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		LinearLayout trips = (LinearLayout) settings.findViewById(R.id.ll_settings_trip_container);
		// The trip list is filled in after the scan, and its first row is the scanned trip.
		AppRun.waitUntil(() -> trips.getChildCount() > 0);
		trips.getChildAt(0).findViewById(R.id.cb_trip_list_item).performClick();
		// The stored id puts a 1_ prefix in front of the scanned code.
		assertEquals("1_bruges-free", Datasource.getCurrTripId(main));
		// Ticking the trip switches to the Trip screen. The wait also requires visit rows, so
		// callers can read the list at once.
		AppRun.waitUntil(() -> AppRun.current(main) instanceof TripScreen
				&& ((ListView) AppRun.current(main).findViewById(R.id.lv_visit)).getAdapter().getCount() > 0);
		return AppRun.current(main);
	}

	private static ArrayList<TripDay> storedDays(Context context) {
		// Reads the first trip with code "bruges-free" from the database. The tests depend on
		// there being exactly two days.
		ArrayList<TripDay> days = query(context, db -> db.getTrips("bruges-free").get(0).getDayList());
		assertEquals(2, days.size());
		return days;
	}

	private static YellowPagesPlace poi(Context context, TripVisit visit) {
		return query(context, db -> db.getPOIById(visit.getPoiId()));
	}

	private static String place(Context context, TripVisit visit) {
		return poi(context, visit).getName();
	}

	private static String date(Activity screen, int switcher) {
		// Reads the child the switcher is showing now, so it works for the date switchers and the
		// place switchers alike.
		return ((TextView) ((TextSwitcher) screen.findViewById(switcher)).getCurrentView()).getText().toString();
	}

	/** The rows show the day's visits: place and arrival time "HH:MMh". */
	private static void assertRows(Context context, ListView list, TripDay day) {
		ArrayList<TripVisit> visits = day.getVisitList();
		assertEquals(visits.size(), list.getAdapter().getCount());
		for (int i = 0; i < visits.size(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			int arrival = visits.get(i).getArrivalTime();
			assertEquals(place(context, visits.get(i)), ((TextView) row.findViewById(R.id.tv_tvi_place)).getText().toString());
			// Arrival is in minutes after midnight, so 570 must read "09:30h": 570 / 60 = 9 and
			// 570 % 60 = 30, each padded to two digits.
			assertEquals(String.format("%02d:%02dh", arrival / 60, arrival % 60), ((TextView) row.findViewById(R.id.tv_tvi_hours)).getText().toString());
		}
	}
}
