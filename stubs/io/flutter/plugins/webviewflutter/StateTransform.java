// Stand-in for an internal of a library the app bundles (webview_flutter's state transform).
package io.flutter.plugins.webviewflutter;

public interface StateTransform {
  Object apply(Object previous);
}
