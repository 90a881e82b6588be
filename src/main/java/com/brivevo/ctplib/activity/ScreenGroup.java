/*
 * Hosts several child screens inside one activity group and shows one child's window at a time,
 * tracking navigation itself. addScreen maps an ActionScreen to a screen class, starts that screen
 * through the LocalActivityManager under the action's id, and records it. onBackPressed and the
 * two destroyActivity methods unwind that record. Ordinary screens go on a screen stack. The two
 * POI detail screens stay off that stack and instead save the intent of the opposite detail
 * screen, so back can switch between the list and map detail views. Subclasses choose the first
 * screen through getAction.
 */
package com.brivevo.ctplib.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.brivevo.ctplib.NearMeMapScreen;
import com.brivevo.ctplib.NearMeScreen;
import com.brivevo.ctplib.POIMapScreen;
import com.brivevo.ctplib.POIScreen;
import com.brivevo.ctplib.SettingsScreen;
import com.brivevo.ctplib.TripMapScreen;
import com.brivevo.ctplib.TripScreen;
import com.brivevo.ctplib.YellowPagesMapScreen;
import com.brivevo.ctplib.YellowPagesPOISScreen;
import com.brivevo.ctplib.YellowPagesSubtypesScreen;
import com.brivevo.ctplib.YellowPagesTypesScreen;
import com.brivevo.ctplib.enums.ActionScreen;
import com.brivevo.ctplib.util.LogUtil;
import com.brivevo.ctplib.util.PathUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

public abstract class ScreenGroup extends ActivityGroup {
	
	/**
	 * Prefix combined with a method name to build log tags.
	 */
	private static final String BASIC_TAG = "ScreenGroup";
	
	/** The current {@link LocalActivityManager}. */
	private LocalActivityManager activityManager;
	
	/** Stack with screen IDs. */
	private Stack<ActionScreen> screenStack;
	
	/** Stack with POI. */
	private Stack<Intent> poisStack;
	
	/** Stack with POI for map. */
	private Stack<Intent> mapPoisStack;
	
	/**
	 * Variables must be set up before addScreen, which pushes onto the stacks; the first screen
	 * comes from the subclass and starts with no extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initVariables();
		initListeners();
		ActionScreen action = getAction();
		addScreen(action, null);
	}
	
	private void initVariables() {
		activityManager = getLocalActivityManager();
		screenStack = new Stack<ActionScreen>();
		poisStack = new Stack<Intent>();
		mapPoisStack = new Stack<Intent>();
	}
	
	private void initListeners() {
	}
	
	/**
	 * POI_SCREEN and MAP_POI_SCREEN are not pushed, so getScreenStackSize and plain back handling
	 * ignore them; an action without a case below keeps the empty Intent created here.
	 */
	public void addScreen(ActionScreen action, Bundle extras) {
		String id = action.getId();
		Intent intent = new Intent();
		if (!action.equals(ActionScreen.POI_SCREEN) && !action.equals(ActionScreen.MAP_POI_SCREEN)) {
			screenStack.push(action);
		}
		switch (action) {
		case TYPES_SCREEN:
			intent = new Intent(this, YellowPagesTypesScreen.class);
			break;
		case SUBTYPES_SCREEN:
			intent = new Intent(this, YellowPagesSubtypesScreen.class);
			break;
		case POIS_SCREEN:
			intent = new Intent(this, YellowPagesPOISScreen.class);
			break;
		case POI_SCREEN:
			intent = new Intent(this, POIScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		case MAP_SCREEN:
			intent = new Intent(this, YellowPagesMapScreen.class);
			break;
		case MAP_POI_SCREEN:
			intent = new Intent(this, POIMapScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		case NEAR_ME:
			intent = new Intent(this, NearMeScreen.class);
			break;
		case NEAR_ME_MAP:
			intent = new Intent(this, NearMeMapScreen.class);
			break;
		case SETTINGS:
			intent = new Intent(this, SettingsScreen.class);
			break;
		case TRIP:
			intent = new Intent(this, TripScreen.class);
			break;
		case TRIP_MAP:
			intent = new Intent(this, TripMapScreen.class);
			break;
		default:
			break;
		}
		if (extras != null) {
			intent.putExtras(extras);
			// A POI detail opened with a saved intent under the "intent" key stores it on
			// mapPoisStack, and a map detail stores it on poisStack, so each detail screen can
			// later return to the other.
			if (action.equals(ActionScreen.POI_SCREEN) && (extras.getParcelable("intent") != null)) {
				mapPoisStack.push((Intent) extras.getParcelable("intent"));
			}
			if (action.equals(ActionScreen.MAP_POI_SCREEN) && (extras.getParcelable("intent") != null)) {
				poisStack.push((Intent) extras.getParcelable("intent"));
			}
		}
		// The action's id is the key that destroyActivity later uses to find and remove this
		// child.
		startActivity(id, intent);
	}
	
	/**
	 * Start activity with {@link Intent} using specified id.
	 * @param id the specified id.
	 * @param intent the specified {@link Intent}.
	 */
	private void startActivity(String id, Intent intent) {
		// The returned window's decor view replaces the group's content, so only the most recently
		// started child is visible.
		Window window = activityManager.startActivity(id, intent);
		setContentView(window.getDecorView());
	}
	
	@Override
	public void onBackPressed() {
		// Classes are compared by simple name; an open filter panel on the yellow pages map is
		// closed first and consumes the back press.
		if(getCurrentActivity().getClass().getSimpleName().equals(YellowPagesMapScreen.class.getSimpleName()) && ((YellowPagesMapScreen)getCurrentActivity()).filterPanel.isVisible()) {
			((YellowPagesMapScreen)getCurrentActivity()).filterPanel.hide();
			return;
		} else if (getCurrentActivity().getClass().getSimpleName().equals(POIScreen.class.getSimpleName()) || getCurrentActivity().getClass().getSimpleName().equals(POIMapScreen.class.getSimpleName())){
			if (getCurrentActivity().getClass().getSimpleName().equals(POIScreen.class.getSimpleName())) {
				destroyActivity(ActionScreen.POI_SCREEN);
			} else if(!((POIMapScreen)getCurrentActivity()).isFilerPanelVisible()){
				destroyActivity(ActionScreen.MAP_POI_SCREEN);
			} else {
				((POIMapScreen)getCurrentActivity()).filterPanel.hide();
			}
			return;
		} else {
			// With only the root screen left, back falls through to the group's default behaviour.
			if(screenStack.size() == 1) {
				super.onBackPressed();
			} else {
				destroyActivity();
			}
		}
	}
	
	/**
	 * Counts only the screens pushed by addScreen, which excludes the two POI detail screens.
	 */
	protected int getScreenStackSize() {
		return screenStack.size();
	}
	
	/**
	 * Destroy current {@link Activity} using specified {@link ActionScreen}.
	 * @param screen the specified {@link ActionScreen}
	 */
	public void destroyActivity(ActionScreen screen) {
		// When neither intent stack holds anything, the detail screen is destroyed and the top of
		// screenStack is shown again with its stored intent; for example, a POI opened with saved
		// intent X leaves mapPoisStack = [X], so back skips this block and then pops X below,
		// showing it as MAP_POI_SCREEN.
		if ((poisStack.size() + mapPoisStack.size()) == 0) {
			hintDestroyActivity(screen.getId());
			String lastId = screenStack.peek().getId();
			Intent lastIntent = activityManager.getActivity(lastId).getIntent();
			startActivity(lastId, lastIntent);
		}
		if (screen.equals(ActionScreen.MAP_POI_SCREEN)) {
		  if (poisStack.size() > 0) {
			Intent poiIntent = poisStack.pop();
			// CLEAR_TOP is added to the restored intent before it is restarted under the other
			// detail screen's id.
			poiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(ActionScreen.POI_SCREEN.getId(), poiIntent);
			}
		} else {
			if (mapPoisStack.size() > 0) {
			   Intent poiIntent = mapPoisStack.pop();
			   poiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   startActivity(ActionScreen.MAP_POI_SCREEN.getId(), poiIntent);
		    }
		}
	}
	
	/**
	 * Destroy current {@link Activity}.
	 */
	public void destroyActivity() {
		// The root screen is never popped here; the current top is removed and destroyed, and the
		// new top is restarted from the intent its activity was created with, with any exception
		// printed rather than thrown.
		if (screenStack.size() > 1) {
			ActionScreen currScreen = screenStack.pop();
			hintDestroyActivity(currScreen.getId());
			String lastId = screenStack.peek().getId();
			try {
			Intent lastIntent = activityManager.getActivity(lastId).getIntent();
			startActivity(lastId, lastIntent);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Destroys the activity with specified id and uses reflection to remove it from the
	 * internal records of the {@link LocalActivityManager}.
	 * @param id the specified id.
	 */
	@SuppressWarnings("unchecked")
	private void hintDestroyActivity(String id) {
		// Passing false destroys the child without finishing it; the reflective part then deletes
		// its entry from the private mActivities map and mActivityArray list, matching list
		// records by their id field.
		activityManager.destroyActivity(id, false);
		try {
			Field mActivitiesField = LocalActivityManager.class.getDeclaredField("mActivities");
			if (mActivitiesField != null) {
				mActivitiesField.setAccessible(true);
				Map<String, Object> mActivities = (Map<String, Object>) mActivitiesField
						.get(activityManager);
				if (mActivities != null) {
					mActivities.remove(id);
				}
				Field mActivityArrayField = LocalActivityManager.class
						.getDeclaredField("mActivityArray");
				if (mActivityArrayField != null) {
					mActivityArrayField.setAccessible(true);
					ArrayList<Object> mActivityArray = (ArrayList<Object>) mActivityArrayField
							.get(activityManager);
					if (mActivityArray != null) {
						// The loop returns right after removing, because continuing a for-each
						// over a list modified during iteration would throw
						// ConcurrentModificationException.
						for (Object record : mActivityArray) {
							Field idField = record.getClass().getDeclaredField("id");
							if (idField != null) {
								idField.setAccessible(true);
								String _id = (String) idField.get(record);
								if (id.equals(_id)) {
									mActivityArray.remove(record);
									return;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A missing field or a failed reflective access is caught and printed, so this method
			// does not throw.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The tag joins BASIC_TAG with the method name.
		String TAG = PathUtil.buildPath(BASIC_TAG, "onActivityResult");
		LogUtil.log(Log.INFO, TAG, "is called, requestCode : " + requestCode + ", resultCode : " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Results arrive at the group and are forwarded only when the current child is a
		// POIScreen.
		Activity currActivity = activityManager.getCurrentActivity();
		if (currActivity instanceof POIScreen) {
			((POIScreen)currActivity).externalOnActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Return {@link ActionScreen} for specified {@link ScreenGroup}.
	 * @return the {@link ActionScreen} for specified {@link ScreenGroup}.
	 */
	public abstract ActionScreen getAction();
}
