/*
 * Robolectric shadow classes for the host views and activities. A shadow with no @Implementation
 * methods lets every real framework method run, so the tab host, its tab specs, the view animator
 * and the zoom controller behave as on a device. ActivityShadow is the base class of the tab and
 * group shadows, so those hosts resolve their parent in the same way as any other activity. The
 * sandbox shadow answers one static check and leaves everything else alone.
 */
package com.brivevo.ctplib;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.ViewAnimator;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Call-through shadows: Robolectric's own shadows fake the tab and activity-group hosts, these let the
 * framework's real code run them (registered in robolectric.properties).
 */
public class HostShadows {
	@Implements(TabHost.class) public static class TabHostShadow extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class) public static class TabSpecShadow {}
	/**
	 * Extends ActivityShadow rather than ShadowActivity, so tab hosts inherit the getParent
	 * override.
	 */
	@Implements(TabActivity.class) public static class TabActivityShadow extends ActivityShadow {}
	@Implements(ActivityGroup.class) public static class ActivityGroupShadow extends ActivityShadow {}
	/** A child of an ActivityGroup answers getParent() with the group that the framework attached it to. */
	@Implements(Activity.class) public static class ActivityShadow extends ShadowActivity {
		/**
		 * Robolectric injects the shadowed activity here, and getParent reads its field through
		 * it.
		 */
		@RealObject Activity real;
		/**
		 * Reads the real mParent field by reflection instead of a parent recorded by Robolectric,
		 * so the answer is whatever the framework stored when it attached the activity.
		 */
		@Implementation protected Activity getParent() { return ReflectionHelpers.getField(real, "mParent"); }
	}
	/** Robolectric's own keeps a shown-child index of its own, so TextSwitcher.setText always wrote into the same (hidden) child. */
	@Implements(ViewAnimator.class) public static class ViewAnimatorShadow extends ShadowViewGroup {}
	/**
	 * Empty, so the zoom controller's real code runs.
	 */
	@Implements(ZoomButtonsController.class) public static class ZoomShadow {}
	/**
	 * Bound by class name because the class is not in the public SDK, as isInAndroidSdk false
	 * declares.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxShadow {
		/**
		 * Always false, so every intent passed to this check is treated as an ordinary activity
		 * intent.
		 */
		@Implementation protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) { return false; }
	}
}
