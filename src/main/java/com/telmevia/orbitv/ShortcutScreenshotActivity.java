/*
 * A launcher shortcut trampoline that opens MainActivity with the OPEN_SCREENSHOTS action and
 * closes itself without animation.
 */
package com.telmevia.orbitv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShortcutScreenshotActivity extends Activity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent =
        new Intent(this, MainActivity.class)
            .setAction("com.telmevia.orbitv.action.OPEN_SCREENSHOTS")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
    overridePendingTransition(0, 0);
  }
}
