/*
 * Base for child screens, returning their hosting parent activity cast to YellowPagesGroup.
 */
package com.brivevo.ctplib.activity;

import android.app.Activity;

import com.brivevo.ctplib.YellowPagesGroup;

public class YellowPagesActivity extends Activity {
	
	public YellowPagesGroup getParentActivity() {
		return (YellowPagesGroup) getParent();
	}
	
}
