/*
 * Hosts the yellow-pages screens inside one activity group, keeping a stack of ActionScreen values
 * that follows the embedded activities. addScreen pushes an action, starts its activity through
 * the LocalActivityManager under the action's id, and puts that window in as the content view.
 * destroyActivity pops the top screen, destroys it and shows the one below again. onCreate starts
 * with the types screen, which stays at the bottom of the stack.
 */
package com.brivevo.ctplib;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.brivevo.ctplib.enums.ActionScreen;

import java.util.Stack;

public class YellowPagesGroup extends ActivityGroup {
	
	private LocalActivityManager activityManager;
	/**
	 * Each entry's id is the key of its activity in activityManager; the top entry is the screen
	 * on display.
	 */
	private Stack<ActionScreen> screenStack;
	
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
	}
	
	private void initListeners() {
		
	}

	private ActionScreen getAction() {
		return ActionScreen.TYPES_SCREEN;
	}
	
	public void addScreen(ActionScreen action, Bundle extras) { 
		String id = action.getId();
		Intent intent = new Intent();
		
		// The action is pushed before the switch, so an action with no case still goes on the
		// stack and starts an empty Intent.
		screenStack.push(action);
		
		switch (action) {
		case TYPES_SCREEN:
			intent = new Intent(this, YellowPagesTypesScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case SUBTYPES_SCREEN:
			intent = new Intent(this, YellowPagesSubtypesScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case POIS_SCREEN:
			intent = new Intent(this, YellowPagesPOISScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case POI_SCREEN:
			intent = new Intent(this, YellowPagesPOIScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MAP_SCREEN:
			intent = new Intent(this, YellowPagesMapScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		default:
			break;
		}
		
		if (extras != null) {
			intent.putExtras(extras);
		}
	
		// Starting under the action's id makes the new window the whole content of this group.
		startActivity(id, intent);
	}
	
	private void startActivity(String id, Intent intent) {
		Window window = activityManager.startActivity(id, intent);
		setContentView(window.getDecorView());
	}
	
	public void destroyActivity() {
		// The bottom screen is never popped, so back navigation stops at the first screen.
		if (screenStack.size() > 1) {
			ActionScreen currScreen = screenStack.pop();
			
			activityManager.destroyActivity(currScreen.getId(), true);
			
			String lastId = screenStack.peek().getId();
			// The screen below is started again under its own id with the intent it was first
			// given, and its window is set back as the content view.
			Intent lastIntent = activityManager.getActivity(lastId).getIntent();
			
			startActivity(lastId, lastIntent);
		}
	}
}
