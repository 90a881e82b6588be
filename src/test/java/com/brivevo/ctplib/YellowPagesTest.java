/*
 * Tests for the Guide tab. Each test opens a city, goes from types to subtypes to places, and
 * checks the place page behind the city's lock dialog, buying the city with the store's test
 * purchase flag, and the three map screens with their filter panels. The static helpers openPlace,
 * lockDialog, photos, pins, tapPin and tap are shared by the tests and work on whatever screen is
 * current, so callers first wait for the screen they expect. The purchase flag is static, which is
 * why every test ends by setting it back to unpaid. pins sorts the names it returns, so the tests
 * can compare against fixed alphabetical lists.
 */
package com.brivevo.ctplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivevo.ctplib.billing.IabHelper;
import com.brivevo.ctplib.model.YellowPagesSubtype;
import com.brivevo.ctplib.model.YellowPagesType;
import com.brivevo.ctplib.overlay.MyItemizedOverlay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Guide tab: from a city picked in the Cities tab through its types, subtypes and
 * places, a place's page behind the city's lock, buying the city's information, and the maps.
 */
@RunWith(RobolectricTestRunner.class)
public class YellowPagesTest extends AppRun {

	/**
	 * The flag set by payForCityInformation and placeOnMap would otherwise carry a successful
	 * purchase into the tests that run after them.
	 */
	@After
	public void unpaidStore() {
		IabHelper.setTestPurchaseSucceeds(false);
	}

	/** Types and subtypes are equal by id, also as hash keys, and never equal to null or to another kind. */
	@Test
	public void typesAndSubtypesAreEqualByIdAlsoAsHashKeys() {
		// Finding a new object with the same id in a HashSet shows that hashCode agrees with
		// equals, not just equals alone.
		assertTrue(new HashSet<>(Arrays.asList(new YellowPagesType(3))).contains(new YellowPagesType(3)));
		assertTrue(new HashSet<>(Arrays.asList(new YellowPagesSubtype(3))).contains(new YellowPagesSubtype(3)));
		assertFalse(new YellowPagesType(3).equals(null));
		// A subtype and a type with the same id 3 are still unequal.
		assertFalse(new YellowPagesSubtype(3).equals(new YellowPagesType(3)));
	}

	/** A type with several subtypes lists them (with their icons); one with a single subtype goes straight to its places. */
	@Test
	public void typesSubtypesPlaces() {
		MainScreen main = openCity("Bruges");
		tap(text(main, "Sightseeing"));
		// The subtype list fills in after the screen opens, so the wait needs both the screen and
		// all four rows.
		AppRun.waitUntil(() -> AppRun.current(main) instanceof YellowPagesSubtypesScreen && listItems(main, R.id.lv_subtypes).size() == 4);
		assertEquals(List.of("Churches", "Monuments", "Museums", "Parks"), listItems(main, R.id.lv_subtypes));
		// The subtype screen keeps the type's name on show as its heading.
		assertNotNull(text(main, "Sightseeing"));
		ImageView icon = (ImageView) ((View) text(main, "Parks").getParent()).findViewById(R.id.iv_choose_item_image);
		// A width of 32 shows the Parks row carries a loaded bitmap icon.
		assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		click(text(main, "Museums"));
		AppRun.waitUntil(() -> AppRun.current(main) instanceof YellowPagesPOISScreen && listItems(main, R.id.lv_pois).size() == 2);
		assertEquals(List.of("Fine arts museum", "Old hospital museum"), listItems(main, R.id.lv_pois));
		// Each back image steps back one screen: places to subtypes, then subtypes to types.
		click(AppRun.current(main).findViewById(R.id.iv_yp_pois_back));
		assertTrue(AppRun.current(main) instanceof YellowPagesSubtypesScreen);
		click(AppRun.current(main).findViewById(R.id.iv_yp_subtypes_back));
		assertTrue(AppRun.current(main) instanceof YellowPagesTypesScreen);

		tap(text(main, "Hotels"));
		AppRun.waitUntil(() -> AppRun.current(main) instanceof YellowPagesPOISScreen && listItems(main, R.id.lv_pois).size() == 1);
		assertEquals(List.of("Central hotel"), listItems(main, R.id.lv_pois));
		// Because the subtype list was skipped, the places screen shows the type name as its
		// heading.
		assertNotNull(text(main, "Hotels"));
	}

	/** The place's name, description and photos sit behind the lock dialog, which Back leaves open and Cancel answers by going back. */
	@Test
	public void placePageLockedWhileUnpaid() {
		MainScreen main = openCity("Bruges");
		POIScreen poi = openPlace(main, "Sightseeing", "Museums", "Fine arts museum");
		AlertDialog lock = lockDialog();
		assertNotNull(lock);
		// The description is already filled in behind the open lock dialog, and it is trimmed
		// before the compare.
		assertEquals("Paintings from the late Middle Ages to today.", ((TextView) poi.findViewById(R.id.tv_poi_descr)).getText().toString().trim());
		Gallery small = poi.findViewById(R.id.gallery_poi_small_images);
		AppRun.waitUntil(() -> photos(main, small) == 2);

		// A full Back press, down then up, is sent to the dialog. The dialog stays open, so Back
		// does not dismiss it.
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(lock.isShowing());
		lock.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancel's effect is posted to the main looper, so the looper is run before the dialog and
		// the screen are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(lock.isShowing());
		assertTrue(AppRun.current(main) instanceof YellowPagesPOISScreen);
	}

	/** Buy fails in an unpaid store and the city stays locked; a purchase that goes through unlocks it for every place. */
	@Test
	public void payForCityInformation() {
		MainScreen main = openCity("Bruges");
		// Hotels has a single subtype, so null skips the subtype step.
		openPlace(main, "Hotels", null, "Central hotel");
		lockDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With the purchase failing, the app leaves the place and reports an error whose message
		// starts with "Error".
		AppRun.waitUntil(() -> AppRun.current(main) instanceof YellowPagesPOISScreen);
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Error"));
		// A failed purchase must leave city 1 unpaid in the database.
		assertFalse(query(main, db -> db.isCityPaid(1)));

		IabHelper.setTestPurchaseSucceeds(true);
		click(text(main, "Central hotel"));
		// The city is still unpaid, so opening the place shows the lock again.
		AppRun.waitUntil(() -> lockDialog() != null);
		AlertDialog lock = lockDialog();
		lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitUntil(() -> query(main, db -> db.isCityPaid(1)));
		settle(); // the purchase is consumed behind a progress dialog
		// Once paid, the same dialog has closed and the place screen stays open.
		assertFalse(lock.isShowing());
		assertTrue(AppRun.current(main) instanceof POIScreen);

		click(AppRun.current(main).findViewById(R.id.iv_poi_back));
		// The Hotels place list was reached without a subtype screen, so its back image leads
		// straight to the types, where openPlace starts.
		click(AppRun.current(main).findViewById(R.id.iv_yp_pois_back));
		POIScreen next = openPlace(main, "Sightseeing", "Parks", "Lake park");
		// The payment covers every place of the city, so a different place opens with no lock.
		assertNull(lockDialog());
		Gallery small = next.findViewById(R.id.gallery_poi_small_images);
		AppRun.waitUntil(() -> photos(main, small) == 1);
		// Clicking a small photo flips the screen to page 1, where the big gallery loads the same
		// photo.
		small.performItemClick(small.getChildAt(0), 0, 0);
		ViewFlipper pages = next.findViewById(R.id.vf_poi);
		assertEquals(1, pages.getDisplayedChild());
		AppRun.waitUntil(() -> photos(main, next.findViewById(R.id.gallery_poi_big_images)) == 1);
		// On page 1, back flips to page 0 instead of leaving, and the Activity stays the same.
		click(next.findViewById(R.id.iv_poi_back));
		assertEquals(0, pages.getDisplayedChild());
		assertTrue(AppRun.current(main) == next);
	}

	/** The map of all the city's places; unticking a type in the filter takes its pins away; a pin's balloon opens the place. */
	@Test
	public void mapWithFilterAndBalloon() {
		MainScreen main = openCity("Bruges");
		click(AppRun.current(main).findViewById(R.id.btn_yp_types_map));
		// The map fills in after it opens. 11 is every place of the city.
		AppRun.waitUntil(() -> AppRun.current(main) instanceof YellowPagesMapScreen && pins(main).size() == 11);

		click(AppRun.current(main).findViewById(R.id.iv_yp_map_filter));
		((View) text(main, "SIGHTSEEING").getParent()).findViewById(R.id.tgl_filter_group).performClick();
		click(text(main, "Save"));
		waitForFilterPanelSlide();
		// Unticking the SIGHTSEEING group leaves the three places outside it, listed in sorted
		// order.
		AppRun.waitUntil(() -> pins(main).size() == 3);
		assertEquals(List.of("Canal café", "Central hotel", "Square restaurant"), pins(main));

		// The tap opens the balloon of the pin at these coordinates, and clicking its name text
		// opens the place.
		tapPin(main, 51.207, 3.2215);
		click(text(main, "Central hotel"));
		AppRun.waitUntil(() -> AppRun.current(main) instanceof POIScreen && placeName(AppRun.current(main)).equals("Central hotel"));
	}

	/** A place's "on map" pins it with its neighbours; Back returns to the place. */
	@Test
	public void placeOnMap() {
		// The flag is set before the lock appears, so Buy succeeds at once.
		IabHelper.setTestPurchaseSucceeds(true);
		MainScreen main = openCity("Bruges");
		openPlace(main, "Sightseeing", "Museums", "Old hospital museum");
		lockDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitUntil(() -> query(main, db -> db.isCityPaid(1)));

		click(AppRun.current(main).findViewById(R.id.iv_poi_on_map));
		// The wait is for at least 11 entries because the names can repeat. The distinct count
		// below is exactly 11, and shown keeps the raw count for the final check.
		AppRun.waitUntil(() -> AppRun.current(main) instanceof POIMapScreen && pins(main).size() >= 11);
		assertEquals("Old hospital museum", ((TextView) AppRun.current(main).findViewById(R.id.tv_poi_map_name)).getText().toString());
		assertEquals(11, new TreeSet<>(pins(main)).size());
		assertTrue(pins(main).contains("Old hospital museum"));
		int shown = pins(main).size();
		click(AppRun.current(main).findViewById(R.id.iv_poi_map_filter));
		click(text(main, "Save")); // the filter starts on the place's type and subtype
		waitForFilterPanelSlide();
		// Saving the filter as it opens keeps only the Museums subtype of the place, so two
		// museums are left.
		AppRun.waitUntil(() -> pins(main).equals(List.of("Fine arts museum", "Old hospital museum")));
		click(AppRun.current(main).findViewById(R.id.iv_poi_map_filter));
		((View) text(main, "SIGHTSEEING").getParent()).findViewById(R.id.tgl_filter_group).performClick();
		click(text(main, "Save")); // nothing ticked: the place and its neighbours again
		waitForFilterPanelSlide();
		// The pin count after unticking has no new value to wait for, so the test lets pending
		// work finish before comparing it with shown.
		settle();
		assertEquals(shown, pins(main).size());

		click(AppRun.current(main).findViewById(R.id.iv_poi_map_back));
		AppRun.waitUntil(() -> AppRun.current(main) instanceof POIScreen && placeName(AppRun.current(main)).equals("Old hospital museum"));
	}

	/** The map buttons of the subtype list and of the place list pin only that type's or subtype's places. */
	@Test
	public void mapOfOneTypeOrSubtype() {
		MainScreen main = openCity("Bruges");
		tap(text(main, "Food & drink"));
		AppRun.waitUntil(() -> text(main, "Cafés") != null);
		// The map button on the subtype screen pins the whole type's places, here the two in Food
		// & drink.
		click(AppRun.current(main).findViewById(R.id.iv_yp_subtypes_map));
		AppRun.waitUntil(() -> AppRun.current(main) instanceof YellowPagesMapScreen && pins(main).size() == 2);
		assertEquals(List.of("Canal café", "Square restaurant"), pins(main));

		// The list image leaves the map for the subtype list, where Cafés is picked next.
		click(AppRun.current(main).findViewById(R.id.iv_yp_map_list));
		click(text(main, "Cafés"));
		AppRun.waitUntil(() -> text(main, "Canal café") != null);
		// The map button on the places screen narrows the pins to the one subtype.
		click(AppRun.current(main).findViewById(R.id.iv_yp_pois_map));
		AppRun.waitUntil(() -> AppRun.current(main) instanceof YellowPagesMapScreen && pins(main).size() == 1);
		assertEquals(List.of("Canal café"), pins(main));
	}

	/** From the types screen through the type (and subtype, if it has several) to the place's page. */
	static POIScreen openPlace(MainScreen main, String type, String subtype, String place) {
		// A null subtype is for types with one subtype, whose rows lead straight to the places.
		tap(text(main, type));
		if (subtype != null) {
			AppRun.waitUntil(() -> text(main, subtype) != null);
			click(text(main, subtype));
		}
		AppRun.waitUntil(() -> text(main, place) != null);
		click(text(main, place));
		// The place screen shows its name after it opens, so the wait checks the name as well as
		// the screen.
		AppRun.waitUntil(() -> AppRun.current(main) instanceof POIScreen && placeName(AppRun.current(main)).equals(place));
		return (POIScreen) AppRun.current(main);
	}

	/** The lock-or-pay dialog on show, or null. */
	static AlertDialog lockDialog() {
		// Every shown dialog is searched, not just the latest, because a progress or error dialog
		// may have been shown after the lock. The dialog is matched by its message text.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && "The information for this city is locked. Buy it?".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	/** How many of the gallery's images show a server photo (160x120) rather than the loading image. */
	static int photos(MainScreen main, Gallery gallery) {
		// The screen is laid out first, so the gallery has child views to count.
		layout(main);
		int n = 0;
		for (int i = 0; i < gallery.getChildCount(); i++)
			if (((BitmapDrawable) ((ImageView) gallery.getChildAt(i)).getDrawable()).getBitmap().getWidth() == 160) n++;
		return n;
	}

	/** The names of the places pinned on the current map screen. */
	static List<String> pins(MainScreen main) {
		List<String> names = new ArrayList<>();
		// Takes the first MapView in the current window, which works for all three map screens.
		MapView map = (MapView) find(AppRun.current(main).getWindow().getDecorView(), v -> v instanceof MapView);
		// Unlike the count in TripTest, this counts each item of each MyItemizedOverlay, and
		// records the name of its place.
		for (Overlay o : map.getOverlays())
			if (o instanceof MyItemizedOverlay)
				for (int i = 0; i < ((MyItemizedOverlay) o).size(); i++)
					names.add(((MyItemizedOverlay) o).getItem(i).getPlace().getName());
		// Sorting by natural order lets tests compare with fixed alphabetical lists, whatever
		// order the overlays hold.
		names.sort(null);
		return names;
	}

	/** Draws the map as the screen shows it, then taps just above the point (pins stand on theirs). */
	static void tapPin(MainScreen main, double lat, double lon) {
		// The map is drawn first so its projection matches the screen size before the point is
		// converted to pixels.
		draw(main);
		MapView map = (MapView) find(main.getWindow().getDecorView(), v -> v instanceof MapView);
		Point pin = map.getProjection().toPixels(new GeoPoint(lat, lon), null);
		long t = SystemClock.uptimeMillis();
		// The tap goes 5 pixels above the point, and down and up are 50 ms apart.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
		// Running the main looper 400 ms ahead lets the delayed work started by the tap take place
		// before the caller looks for the balloon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A finger put down on the row that holds the view, and lifted. */
	static void tap(View v) {
		// The touch goes to the row, not the text view, at (5, 5) in the row's own coordinates.
		// The main looper is then run so the posted click reaches the app.
		View row = clickable(v);
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
