/*
 * Runs the app's start as one JUnit test. It launches MainScreen through AppRun and prints each
 * tab title, then waits until the city list has rows and prints each city name. Finally it renders
 * the screen to a bitmap and writes it as a PNG under target. Nothing is asserted.
 */
package com.brivevo.ctplib;

import android.graphics.Bitmap;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README: mvn -B test -Dtest=StartApp): MainScreen launched as Android launches it,
 * against the replacement server; prints the tabs and the cities, saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainScreen main = AppRun.start();
		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			System.out.println("tab " + i + ": " + ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tv_tab_title)).getText());
		AppRun.waitUntil(() -> !AppRun.listItems(main, R.id.lv_cities).isEmpty());
		for (String city : AppRun.listItems(main, R.id.lv_cities))
			System.out.println("city: " + city);

		Bitmap picture = AppRun.draw(main);
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
