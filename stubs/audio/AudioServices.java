// Stand-in for an internal of a library the app bundles (the media player's audio services holder).
package audio;

import android.media.AudioManager;

public class AudioServices {
  public static AudioManager audioManager;
}
