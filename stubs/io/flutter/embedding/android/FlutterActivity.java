// Stand-in for the Flutter engine's FlutterActivity: a plain Activity that, as the real host does,
// creates an engine for itself in onCreate and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  /**
   * This always returns "/"; Flutter's reads the intent's route extra or the manifest metadata.
   */
  public String getInitialRoute() {
    return "/";
  }

  public boolean popSystemNavigator() {
    return false;
  }
}
