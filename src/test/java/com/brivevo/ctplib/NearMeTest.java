/*
 * Drives the Near me tab end to end. Each test opens Bruges through the shared AppRun helpers,
 * feeds positions into the LocationManager of the activity that listens, and polls with waitUntil
 * until the list or the map reflects them. The position helper keeps one running timestamp, so
 * every reading is newer than the last. group returns the tab's hosted activity, which is where
 * NearMeScreen registers its listener, while the map screen receives its own readings. rows,
 * places and pins turn the views back into strings and counts for the assertions.
 */
package com.brivevo.ctplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevo.ctplib.enums.TabEnum;
import com.brivevo.ctplib.overlay.MyItemizedOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Near me: places around the user's position in the chosen city, as a list and on
 * the map with its distance filter. The fixes are simulated through Robolectric's location service.
 */
@RunWith(RobolectricTestRunner.class)
public class NearMeTest extends AppRun {

	/**
	 * Shared by every position sent in one test; each reading adds 5000 ms, so the first is five
	 * seconds after the test object was built and later ones keep increasing.
	 */
	private long fixTime = System.currentTimeMillis();

	@Test
	public void listsPlacesNearestFirstAndOpensOne() {
		MainScreen main = openNearMeInBruges();
		ListView list = (ListView) AppRun.current(main).findViewById(R.id.lv_near);

		fix(group(main), 51.2085, 3.2247); // at the belfry
		// Waits on the count only; the first three visible rows are then checked in the order the
		// screen shows them.
		AppRun.waitUntil(() -> places(list) == 11);
		assertEquals(Arrays.asList("City belfry|0.0 km", "Market square|0.05 km", "Square restaurant|0.13 km"), rows(list).subList(0, 3));

		fix(group(main), 51.2030, 3.2240); // the user walks south to the canal: the list is replaced, not added to
		// The wait ends when the count changes, which the next assertion then rejects, or when the
		// canal café heads the list.
		AppRun.waitUntil(() -> places(list) != 11 || rows(list).get(0).startsWith("Canal café"));
		assertEquals(11, places(list));
		assertEquals("Canal café|0.05 km", rows(list).get(0));

		// Header rows come first among the list's children, so the index getHeaderViewsCount
		// points at the first place row, the canal café.
		list.getChildAt(list.getHeaderViewsCount()).performClick();
		AppRun.waitUntil(() -> AppRun.current(main) instanceof POIScreen
				&& "Canal café".equals(placeName(AppRun.current(main))));
	}

	@Test
	public void positionWithNoPlacesAroundShowsTheWarning() {
		MainScreen main = openNearMeInBruges();
		Activity near = AppRun.current(main);

		// No Bruges place lies in range of this position, so the screen swaps the list for the
		// no-places panel and disables the map button.
		fix(group(main), 51.0543, 3.7174); // in Ghent, far from every place of Bruges
		AppRun.waitUntil(() -> near.findViewById(R.id.ll_near_me_no_places).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, near.findViewById(R.id.lv_near).getVisibility());
		assertFalse(near.findViewById(R.id.iv_near_me_map).isEnabled());
	}

	@Test
	public void mapPinsPlacesAndTheDistanceFilterDropsTheFarOnes() {
		MainScreen main = openNearMeInBruges();
		ListView list = (ListView) AppRun.current(main).findViewById(R.id.lv_near);
		fix(group(main), 51.2085, 3.2247);
		AppRun.waitUntil(() -> places(list) == 11);

		AppRun.current(main).findViewById(R.id.iv_near_me_map).performClick();
		AppRun.waitUntil(() -> AppRun.current(main) instanceof NearMeMapScreen);
		Activity map = AppRun.current(main);
		MapView mapView = (MapView) map.findViewById(R.id.map_view_near_me_map);

		// Under this host the map activity has its own LocationManager, so the position goes to it
		// and not to the group.
		fix(map, 51.2085, 3.2247); // the map waits for its own first fix
		AppRun.waitUntil(() -> pins(mapView).size() == 11);
		assertEquals(51.2085, mapView.getMapCenter().getLatitude(), 0.001); // the map shows the user's surroundings
		assertEquals(3.2247, mapView.getMapCenter().getLongitude(), 0.001);

		// Filter: the distance bar's first step is 0.5, a radius of 0.005 degrees around the belfry.
		map.findViewById(R.id.iv_near_me_map_filter).performClick();
		waitForFilterPanelSlide();
		((SeekBar) map.findViewById(R.id.sbar_filter_panel_dist)).setProgress(0);
		map.findViewById(R.id.btn_filter_panel_save).performClick();
		waitForFilterPanelSlide();
		// Waits for any drop below 11; the eight remaining titles are then compared as a sorted
		// set, so the order of the overlays does not matter.
		AppRun.waitUntil(() -> pins(mapView).size() < 11);
		assertEquals("[Central hotel, Chapel of the relic, Church with the brick tower, City belfry, Fine arts museum, "
				+ "Market square, Old hospital museum, Square restaurant]", pins(mapView).toString());
	}

	/** From the start: Bruges picked in the Cities tab, its guide data downloaded, then the Near me tab. */
	private MainScreen openNearMeInBruges() {
		MainScreen main = openCity("Bruges");
		tab(main, TabEnum.NEAR_ME);
		// The caller reads AppRun.current(main) straight after this returns, so the Near me screen
		// must already be the current one.
		AppRun.waitUntil(() -> AppRun.current(main) instanceof NearMeScreen);
		return main;
	}

	/**
	 * A GPS fix, five seconds later than the last one (the app asks for one every 5 s at most), from
	 * the location service of the screen that listens (the host gives each activity its own
	 * LocationManager, where Android has one service).
	 */
	private void fix(Activity listener, double lat, double lon) {
		// Each call enables location and both providers again, so a reading also reaches a
		// listener whose service no earlier call has touched.
		ShadowLocationManager service = shadowOf((LocationManager) listener.getSystemService(Context.LOCATION_SERVICE));
		service.setLocationEnabled(true);
		service.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(10);
		// Adds before use: with fixTime starting at the current time, the first reading carries
		// that time plus 5000 ms and the second that time plus 10000 ms.
		loc.setTime(fixTime += 5000);
		// Elapsed-realtime nanoseconds come from the same milliseconds times 1,000,000, so both
		// clocks advance by 5 s per reading.
		loc.setElapsedRealtimeNanos(fixTime * 1000000);
		service.simulateLocation(loc);
	}

	/** The Near me tab's screen group: NearMeScreen asks for positions with it as context. */
	private static Activity group(MainScreen main) {
		// The LocalActivityManager holds the activity of the selected tab, so this returns the
		// Near me group only while that tab is selected.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** How many places the list holds. */
	private static int places(ListView list) {
		// The adapter count includes header views; with 12 entries and one header, for example,
		// this returns 11.
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	/** The rows the list shows on screen, as "name|distance". */
	private static ArrayList<String> rows(ListView list) {
		ArrayList<String> rows = new ArrayList<String>();
		// Only rows laid out on screen are children, so rows can return fewer entries than places
		// counts.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_near_place_item_name);
			// Header children have no name view and are skipped.
			if (name != null)
				rows.add(name.getText() + "|" + ((TextView) list.getChildAt(i).findViewById(R.id.tv_near_place_item_dist)).getText());
		}
		return rows;
	}

	/** The names of the places pinned on the map, sorted. */
	private static TreeSet<String> pins(MapView mapView) {
		TreeSet<String> names = new TreeSet<String>();
		// Only MyItemizedOverlay items are counted, and the TreeSet keeps one entry for two pins
		// with the same title.
		for (Overlay overlay : mapView.getOverlays())
			if (overlay instanceof MyItemizedOverlay)
				for (int i = 0; i < ((MyItemizedOverlay) overlay).size(); i++)
					names.add(((MyItemizedOverlay) overlay).getItem(i).getTitle());
		return names;
	}
}
