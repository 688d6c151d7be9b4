/*
 * A launcher shortcut trampoline that sends the widget's explicit find-watch broadcast to
 * WidgetFindWatchReceiver. It then closes at once with no transition animation.
 */
package com.telmevia.orbitv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShortcutFindWatchActivity extends Activity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent =
        new Intent(this, WidgetFindWatchReceiver.class)
            .setAction("com.telmevia.orbitv.action.FIND_WATCH_FROM_WIDGET");
    sendBroadcast(intent);
    finish();
    overridePendingTransition(0, 0);
  }
}
