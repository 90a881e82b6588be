package com.brivevo.ctplib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;

import com.brivevo.ctplib.singleton.CachedData;
import com.brivevo.ctplib.util.ResourcesUtils;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * Runs the app as Android does under Robolectric: the replacement server, MainScreen's start, and
 * the main looper turned until the background work that the screens start has come back. The tests
 * extend it.
 */
public class AppRun {

	/**
	 * A fresh start: Robolectric gives each test a new app (files, preferences, database), but the
	 * app's static cache lives on in the same JVM; so does the server's state.
	 */
	public static MainScreen start() {
		BackendServer.stop();
		BackendServer.start();
		return launch();
	}

	/**
	 * MainScreen's start in a new process, against the server as it is (running or stopped): the
	 * app's static caches begin empty, as they would (the city cache, the brand resources).
	 */
	public static MainScreen launch() {
		CachedData.clearCache();
		for (String f : new String[] {"allResourcesDownloaded", "allImages", "allUiResources", "allTwoStatesImages", "allBGColors", "allBGGradientColors"})
			ReflectionHelpers.setStaticField(ResourcesUtils.class, f, null);
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		waitUntil(() -> main.getTabHost().getTabWidget().getTabCount() == 5);
		return main;
	}

	/**
	 * After each test, waits until the screens' background work has come back, i.e. their progress
	 * dialogs are gone (not those with a button, such as Near me's, which waits for a position fix
	 * or Cancel): all tests share one JVM, and work left running would end in the next test's main
	 * looper.
	 */
	@After
	public void settle() {
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d instanceof ProgressDialog
				&& ((ProgressDialog) d).getButton(ProgressDialog.BUTTON_POSITIVE).getVisibility() != View.VISIBLE));
	}

	/** Turns the main looper until the condition holds, for ten seconds at most. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The screen shown in the current tab, inside its screen group when it has one. */
	public static Activity current(MainScreen main) {
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		return tab instanceof ActivityGroup ? ((ActivityGroup) tab).getLocalActivityManager().getCurrentActivity() : tab;
	}
}
