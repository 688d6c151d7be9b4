// Stand-in for an internal of a library the app bundles (AndroidX activity's host activity); the call does nothing here.
package activity;

import androidx.fragment.app.FragmentActivity;

public class HostActivity {
  public static void addObserverForBackInvoker(FragmentActivity owner, BackDispatcher dispatcher) {}
}
