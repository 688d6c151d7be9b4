// Stand-in for an internal of a library the app bundles (a font request callback).
package font;

import android.graphics.Typeface;

public interface TypefaceCallback {
  void onTypeface(Typeface typeface);
}
