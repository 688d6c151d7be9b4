// Stand-in for an internal of a library the app bundles (a plugin's list reply holder).
package results;

import io.flutter.plugin.common.MethodChannel;

public class ListReply {
  public MethodChannel.Result result;
}
