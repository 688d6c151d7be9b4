// Stand-in for an internal of a library the app bundles (webview_flutter's WebViewClient proxy); the callbacks do nothing here.
package io.flutter.plugins.webviewflutter;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

public class WebViewClientProxyApi {
  public static class WebViewClientImpl {
    public static void receivedLoginRequest(WebViewClientImpl client, WebView view, String host, String realm, String account) {}

    public static void receivedHttpAuthRequest(WebViewClientImpl client, WebView view, HttpAuthHandler handler, String host, String realm) {}
  }
}
