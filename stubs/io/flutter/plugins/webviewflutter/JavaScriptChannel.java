// Stand-in for an internal of a library the app bundles (webview_flutter's JavaScript channel); messages are dropped.
package io.flutter.plugins.webviewflutter;

public class JavaScriptChannel {
  public static void postMessage(JavaScriptChannel channel, String message) {}
}
