/*
 * Base for child screens, returning their hosting parent activity cast to ScreenGroup.
 */
package com.brivevo.ctplib.activity;

import android.app.Activity;

public class ScreenPagesActivity extends Activity {

	public ScreenGroup getParentActivity() {
		return (ScreenGroup) getParent();
	}
	
}
