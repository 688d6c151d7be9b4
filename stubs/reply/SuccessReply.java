// Stand-in for an internal of a library the app bundles (a plugin's success reply holder).
package reply;

import io.flutter.plugin.common.MethodChannel;

public class SuccessReply {
  public MethodChannel.Result result;
}
