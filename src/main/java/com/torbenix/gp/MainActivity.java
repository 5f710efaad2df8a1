/*
 * Shows the game page from the app's assets in a full-screen WebView and registers AppBridge and
 * NetBridge on it. The insets last handed to the content are kept in CSS pixels for the page, and
 * every page load that starts resets the network bridge, so a reloaded page gets no stale links or
 * events.
 */
package com.torbenix.gp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private WebView webView;
  private NetBridge net;
  // Written on the UI thread and read from the bridge's thread.
  private volatile String safeInsetsJson = "{\"top\":0,\"right\":0,\"bottom\":0,\"left\":0}";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    net = new NetBridge(this);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new AppBridge(this), "AppBridge");
    webView.addJavascriptInterface(net, "NetBridge");
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        net.resetAll();
      }
    });
    webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override
      public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        keepInsets(insets);
        return v.onApplyWindowInsets(insets);
      }
    });
    setContentView(webView);
    webView.loadUrl("file:///android_asset/index.html");
  }

  private void keepInsets(WindowInsets insets) {
    int left, top, right, bottom;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Insets i =
          insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      left = i.left; top = i.top; right = i.right; bottom = i.bottom;
    } else {
      left = insets.getSystemWindowInsetLeft();
      top = insets.getSystemWindowInsetTop();
      right = insets.getSystemWindowInsetRight();
      bottom = insets.getSystemWindowInsetBottom();
    }
    float density = getResources().getDisplayMetrics().density;
    JSONObject j = new JSONObject();
    try {
      j.put("top", top / density);
      j.put("right", right / density);
      j.put("bottom", bottom / density);
      j.put("left", left / density);
    } catch (JSONException ignored) {}
    safeInsetsJson = j.toString();
  }

  String getSafeInsetsJson() {
    return safeInsetsJson;
  }

  /** Runs script in the page; NetBridge calls it on the main thread. */
  void evalJs(String script) {
    webView.evaluateJavascript(script, null);
  }

  void exitApp() {
    finish();
  }

  @Override
  protected void onDestroy() {
    net.shutdown();
    super.onDestroy();
  }
}
