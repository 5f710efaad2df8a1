/*
 * Starts MainActivity under Robolectric and checks that it loads the bundled index.html, registers
 * both bridges under their script names, takes its title from the app_name string, and that the
 * page contains the window.__netEvents hook NetBridge's event scripts call.
 */
package com.torbenix.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity under Robolectric, with its page and both bridges. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void mainActivityLoadsThePageWithBothBridges() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getJavascriptInterface("AppBridge") instanceof AppBridge);
    assertTrue(shadowOf(web).getJavascriptInterface("NetBridge") instanceof NetBridge);
    // The title must match both the string resource and its literal value.
    assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    assertEquals("Game Page", activity.getTitle().toString());
    // Reads the asset as UTF-8 text to search for the event hook.
    String page = new String(activity.getAssets().open("index.html").readAllBytes(), "UTF-8");
    assertTrue(page.contains("window.__netEvents"));
  }
}
