// Stand-in for an internal of a library the app bundles (AndroidX activity's host activity); the call does nothing here.
package activity;

import androidx.fragment.app.L_2;

public class HostActivity {
  public static void _access$addObserverForBackInvoker(L_2 owner, BackDispatcher dispatcher) {}
}
