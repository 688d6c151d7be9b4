/*
 * Routes incoming Flutter method calls to one of MainActivity's static dispatch methods, chosen by
 * the kind fixed at construction, and passes the bound activity along.
 */
package app.channel;

import com.telmevia.orbitv.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {
  public final int kind;
  public final MainActivity activity;
  public MethodCallDispatcher(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public void onMethodCall(MethodCall m, MethodChannel.Result r) {
    switch (kind) {
    case 0 -> MainActivity.dispatchLogcatCall(activity, m, r);
    case 1 -> MainActivity.dispatchEnvironmentScan(activity, m, r);
    case 2 -> MainActivity.dispatchInitialFile(activity, m, r);
    case 3 -> MainActivity.dispatchLaunchCall(activity, m, r);
    // Any kind other than 0 to 3 falls to the widget handler.
    default -> MainActivity.dispatchWidgetCall(activity, m, r);
    }
  }
}
