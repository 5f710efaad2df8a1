/*
 * Drives each AppBridge method through the instance MainActivity registers on its WebView,
 * checking vibration clamping, exit on the UI thread, the version name fallback and insets in CSS
 * pixels. Each test gets a fresh activity from start(), which keeps it in the field so assertions
 * can reach its vibrator and finishing state.
 */
package com.torbenix.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

/** Each AppBridge call through the bridge that MainActivity registers on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {
  private MainActivity activity;

  private AppBridge start() {
    activity = Robolectric.setupActivity(MainActivity.class);
    // setContentView makes the WebView the content view's only child, so index 0 finds it.
    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return (AppBridge) shadowOf(web).getJavascriptInterface("AppBridge");
  }

  @Test
  public void isAndroid() {
    assertTrue(start().isAndroid());
  }

  @Test
  public void vibrateClampsToOneThroughThousandMs() {
    AppBridge bridge = start();
    ShadowVibrator vibrator =
        shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    bridge.vibrate(250);
    assertEquals(250, vibrator.getMilliseconds());
    // Worked case: 0 is raised to the floor of 1 ms, and 5000 is cut to 1000 ms.
    bridge.vibrate(0);
    assertEquals(1, vibrator.getMilliseconds());
    bridge.vibrate(5000);
    assertEquals(1000, vibrator.getMilliseconds());

    // Without a vibrator nothing is started, so the shadow still reports the previous 1000 ms
    // rather than 300.
    vibrator.setHasVibrator(false);
    bridge.vibrate(300);
    assertEquals(1000, vibrator.getMilliseconds());
  }

  @Test
  public void exitFinishesTheActivityOnTheUiThread() throws Exception {
    AppBridge bridge = start();
    Thread caller = new Thread(bridge::exitApp);
    caller.start();
    caller.join();
    // The call made off the main thread has only posted the finish; idling the main looper runs
    // it.
    assertFalse(activity.isFinishing());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void appVersionIsTheInstalledVersionName() throws Exception {
    setVersionName("2.5.1");
    assertEquals("2.5.1", start().getAppVersion());
    // A null version name makes getAppVersion fall back to 1.0.0; each assertion uses a freshly
    // started activity.
    setVersionName(null);
    assertEquals("1.0.0", start().getAppVersion());
  }

  private static void setVersionName(String name) throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    PackageManager pm = app.getPackageManager();
    PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);
    info.versionName = name;
    // Reinstalling the edited PackageInfo is what makes later getPackageInfo calls return the new
    // version name.
    shadowOf(pm).installPackage(info);
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void safeInsetsAreTheContentsInsetsInCssPixels() throws Exception {
    AppBridge bridge = start();
    // Before any insets arrive the bridge returns MainActivity's all-zero default.
    JSONObject before = new JSONObject(bridge.getSafeInsets());
    assertEquals(0, before.getInt("top"));
    assertEquals(0, before.getInt("left"));

    WindowInsets insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 96, 0, 48))
        .build();
    // The content view passes the insets on to the WebView, whose listener stores them; at xhdpi
    // the density is 2, so 96 px top becomes 48 and 48 px bottom becomes 24, read back with getInt
    // from the stored floats.
    activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(insets);
    JSONObject after = new JSONObject(bridge.getSafeInsets());
    assertEquals(48, after.getInt("top"));
    assertEquals(0, after.getInt("right"));
    assertEquals(24, after.getInt("bottom"));
    assertEquals(0, after.getInt("left"));
  }
}
