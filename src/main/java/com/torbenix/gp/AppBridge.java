/*
 * Gives page script a few native calls: a platform check, a clamped vibration, app exit, the
 * installed version name and the safe-area insets from MainActivity. The version is read once at
 * construction and cached, so later calls never query the package manager.
 */
package com.torbenix.gp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

final class AppBridge {
  private final MainActivity activity;
  private final Vibrator vibrator;
  private final String version;

  AppBridge(MainActivity activity) {
    this.activity = activity;
    this.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    // Fallback kept when the package lookup throws or versionName is null.
    String v = "1.0.0";
    try {
      PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      if (info.versionName != null) v = info.versionName;
    } catch (Exception ignored) {}
    this.version = v;
  }

  @JavascriptInterface
  public boolean isAndroid() {
    return true;
  }

  @JavascriptInterface
  public void vibrate(int durationMs) {
    if (vibrator == null) return;

    // Clamps to 1..1000 ms, e.g. 0 becomes 1 and 5000 becomes 1000, so zero, negative or huge
    // values from script still give a short buzz.
    long ms = Math.max(1, Math.min(1000, durationMs));
    try {
      if (!vibrator.hasVibrator()) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        vibrator.vibrate(ms);
      }
    } catch (Exception ignored) {}
  }

  @JavascriptInterface
  public void exitApp() {
    // Bridge methods run on a background thread, so the exit is posted to the UI thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.exitApp();
      }
    });
  }

  @JavascriptInterface
  public String getAppVersion() {
    return version;
  }

  @JavascriptInterface
  public String getSafeInsets() {
    return activity.getSafeInsetsJson();
  }
}
