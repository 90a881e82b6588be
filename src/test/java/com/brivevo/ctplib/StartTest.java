/*
 * Checks the app's start against the test backend. The first start downloads the brand resources
 * and every tab opens its screen. A changed image that fails to download is fetched again on the
 * next check. Without a network, or with the server down, the bundled resources are used. The city
 * list picks a city, whose guide data is stored and later refreshed, and a later offline start
 * runs from the database. The package-visible static helpers at the end pick Bruges, check the
 * logo, and lay out the current tab to read the labels of its list rows.
 */
package com.brivevo.ctplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivevo.ctplib.db.DBAdapter;
import com.brivevo.ctplib.db.Datasource;
import com.brivevo.ctplib.enums.TabEnum;
import com.brivevo.ctplib.util.ResourcesUtils;
import com.brivevo.ctplib.util.Utils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * The start (brand resources, five tabs), the city list and picking a city, a city's guide data, and
 * the later start offline that runs on what the first one stored.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

	/**
	 * City names in the order the list shows them.
	 */
	static final List<String> CITIES = List.of("Bruges", "Ghent");
	static final List<String> BRUGES_TYPES = List.of("Food & drink", "Hotels", "Sightseeing");

	@Test
	public void firstStartDownloadsBrandResourcesAndEveryTabOpens() {
		MainScreen main = AppRun.start();
		// After a connected first start every resource is stored and the first-launch flag is
		// cleared.
		assertTrue(ResourcesUtils.allResourcesDownloaded(main));
		assertFalse(Utils.isFirstLaunch(main));
		Activity cities = AppRun.current(main);
		assertServerLogo(cities);
		// UI setting tableHeaderTextColor "0E2F55FF" (RRGGBBAA)
		assertEquals(0xFF0E2F55, ((TextView) cities.findViewById(R.id.tvCitiesChoose)).getCurrentTextColor());
		// background gradient bg_header, background colour scroll_track (the list's scroller)
		assertArrayEquals(new int[] {0xFF1A4F8B, 0xFF0E2F55}, ((GradientDrawable) cities.findViewById(R.id.llHeader).getBackground()).getColors());
		// The scroll_track colour comes as a two-stop gradient with the same colour at both ends.
		assertArrayEquals(new int[] {0xFFC8D2DC, 0xFFC8D2DC}, ((GradientDrawable) ((ProgressBar) cities.findViewById(R.id.seekBar)).getProgressDrawable()).getColors());
		// two-state image bg_tgl_filter (the map filter's toggles): each state shows the server's picture
		Drawable toggle = ResourcesUtils.getCheckedUncheckedDrawable(main, "bg_tgl_filter");
		// The checked state selects the on picture and an empty state set selects the off picture;
		// pixel (5,5) of each is compared with the server's file.
		toggle.setState(new int[] {android.R.attr.state_checked});
		assertEquals(serverPixel("tgl_filter_on.png"), ((BitmapDrawable) toggle.getCurrent()).getBitmap().getPixel(5, 5));
		toggle.setState(new int[0]);
		assertEquals(serverPixel("tgl_filter_off.png"), ((BitmapDrawable) toggle.getCurrent()).getBitmap().getPixel(5, 5));

		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		Class<?>[] screens = {CitiesScreen.class, YellowPagesTypesScreen.class, NearMeScreen.class, TripScreen.class, SettingsScreen.class};
		// Walks from the last tab back to the first, so each screen opens by switching away from
		// another tab, and the walk ends on Cities.
		for (int i = screens.length - 1; i >= 0; i--)
			assertEquals(screens[i], tab(main, TabEnum.values()[i]).getClass());
	}

	@Test
	public void anUpdatedImageThatFailsToDownloadIsFetchedOnTheNextCheck() throws Exception {
		MainScreen main = AppRun.start();
		// the server's header logo changes to a picture it can't serve yet
		JsonObject logo = ((JsonObject) ReflectionHelpers.getStaticField(BackendServer.class, "resources")).getAsJsonArray("IMAGES").get(0).getAsJsonObject();
		logo.addProperty("url", "header_logo_2.png");
		logo.addProperty("last_updated", logo.get("last_updated").getAsLong() + 1);
		File picture = new File(main.getDir("images", Context.MODE_PRIVATE), "header_logo_2.png");
		// The server has no route for the new file yet, so the download fails and nothing is
		// written.
		ResourcesUtils.checkResForUpdatesAndDownloadUpdated(main);
		assertFalse(picture.exists());
		byte[] png = Files.readAllBytes(new File("stubs/backend/data/img/header_logo.png").toPath());
		// Adds a route that serves the original logo's bytes under the new name; the second check
		// downloads it, so the earlier failure did not mark the image as up to date.
		BackendServer.start().createContext("/img/header_logo_2.png", ex -> {
			ex.sendResponseHeaders(200, png.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(png);
			}
		});
		ResourcesUtils.checkResForUpdatesAndDownloadUpdated(main);
		assertTrue(picture.exists());
	}

	@Test
	public void firstStartOfflineOrWithTheServerDownRunsOnBundledDefaults() {
		// Connectivity is read from the application's service, whose active network the shadow
		// lets the test replace.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// null means no active network; the second pass puts the original network back while the
		// server stays stopped.
		for (NetworkInfo state : Arrays.asList(null, network)) {
			// first without a connection, then connected while the server is down
			shadowOf(connectivity).setActiveNetworkInfo(state);
			BackendServer.stop();
			// Reset so the toast check sees only the toast from this launch.
			ShadowToast.reset();
			MainScreen main = AppRun.launch();
			settle();
			assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
			assertFalse(ResourcesUtils.allResourcesDownloaded(main));
			assertTrue(Utils.isFirstLaunch(main));
			Activity cities = AppRun.current(main);
			// With nothing downloaded, the logo is the bundled drawable, compared by intrinsic
			// width.
			assertEquals(main.getResources().getDrawable(R.drawable.header_logo).getIntrinsicWidth(),
					((ImageView) cities.findViewById(R.id.ivHeaderLogo)).getDrawable().getIntrinsicWidth());
			assertEquals(main.getResources().getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
			// No city rows: nothing was stored and nothing could be fetched.
			assertEquals(List.of(), rows(main));
		}
	}

	@Test
	public void citiesFromTheServerAndPickingOneOpensItsGuide() {
		MainScreen main = AppRun.start();
		// The cities arrive from the server asynchronously.
		AppRun.waitUntil(() -> rows(main).equals(CITIES));
		pickCity(main, "Bruges");
		// Picking Bruges stores 1 as the current city id and switches to the city's guide.
		assertEquals(1, Datasource.getCurrentCityId(main));
		assertEquals(TabEnum.YELLOW_PAGES.getIndex(), main.getTabHost().getCurrentTab());
		Activity guide = AppRun.current(main);
		assertEquals(YellowPagesTypesScreen.class, guide.getClass());
		assertEquals("Bruges", ((TextView) guide.findViewById(R.id.tv_yp_type_city)).getText().toString());
	}

	@Test
	public void theGuideDownloadsTheCityDataAndRefreshDownloadsItAgain() {
		MainScreen main = pickBruges();
		// Opens the database directly to check what the guide download stored; it is closed at the
		// end of the test.
		DBAdapter db = new DBAdapter(main);
		db.open();
		assertEquals(BRUGES_TYPES, names(db.getTypeList(1)));
		assertEquals(List.of("Churches", "Monuments", "Museums", "Parks"), names(db.getSubtypeList(2, 1)));
		// All three type ids and all seven subtype ids of Bruges as filters return its 11 places.
		assertEquals(11, db.getPOIListByFilters(1, new ArrayList<>(List.of(1L, 2L, 3L)),
				new ArrayList<>(List.of(11L, 12L, 21L, 22L, 23L, 24L, 31L)), 0, null).size());
		// Refresh stays hidden while the stored data is current.
		assertEquals(View.GONE, AppRun.current(main).findViewById(R.id.btn_refresh).getVisibility());

		// the next start's city list announces the server's version of Bruges (3); back on the guide,
		// the refresh button shows
		MainScreen next = AppRun.start();
		// The second start's city list records the server's version as the available update date,
		// which the refresh button then compares with the stored one.
		AppRun.waitUntil(() -> db.getCityById(1).getAvailableUpdateDate() == 3);
		tab(next, TabEnum.CITIES);
		View refresh = tab(next, TabEnum.YELLOW_PAGES).findViewById(R.id.btn_refresh);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		refresh.performClick();
		// Refresh downloads the data again and hides itself once the stored version is the
		// server's 3.
		AppRun.waitUntil(() -> refresh.getVisibility() == View.GONE);
		assertEquals(3, db.getCityById(1).getLastUpdateDate());
		assertEquals(BRUGES_TYPES, rows(next));
		// Image URLs are compared by their last path segment, so the host part does not matter.
		assertEquals(List.of("p1003a.png", "p1003b.png"), db.getPOIImageURLList(1003).stream().map(u -> u.substring(u.lastIndexOf('/') + 1)).toList());
		db.close();
	}

	@Test
	public void aLaterStartOfflineRunsOnWhatTheFirstStored() {
		pickBruges();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline from here on: no active network and no server.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		BackendServer.stop();
		MainScreen main = AppRun.launch();
		// opens on the stored city's guide, from the database, with the stored brand resources
		assertEquals(BRUGES_TYPES, rows(main));
		assertServerLogo(AppRun.current(main));
		tab(main, TabEnum.CITIES);
		assertEquals(CITIES, rows(main));
	}

	/** A first start, Bruges picked from the list, its guide downloaded. */
	static MainScreen pickBruges() {
		MainScreen main = openCity("Bruges");
		AppRun.waitUntil(() -> rows(main).equals(BRUGES_TYPES));
		return main;
	}

	/** The header logo is the server's 120 px picture, drawn for 240 dpi. */
	static void assertServerLogo(Activity screen) {
		// The expected width is 120 scaled by the screen density over 240; at a density of 480,
		// for example, it is 240.
		assertEquals(120 * MainScreen.screenDensity / 240, ((ImageView) screen.findViewById(R.id.ivHeaderLogo)).getDrawable().getIntrinsicWidth());
	}

	static int serverPixel(String picture) {
		// Reads the same picture from the server's files, so the expected pixel is never written
		// into the test.
		return BitmapFactory.decodeFile("stubs/backend/data/img/" + picture).getPixel(5, 5);
	}

	static List<String> names(List<?> items) {
		// Compared with List.of values by equals, so only the order and the text of the items
		// matter.
		return items.stream().map(Object::toString).toList();
	}

	/** The rows (cities, types) the current tab shows, laid out on a 480x800 screen. */
	static List<String> rows(MainScreen main) {
		// layout and shown come from AppRun; the filter keeps the name views of the list rows, and
		// their texts become the strings.
		return names(shown(layout(main), v -> v.getId() == R.id.tv_choose_item_name).stream().map(v -> ((TextView) v).getText()).toList());
	}
}
