// Stand-in for an internal of a library the app bundles (a value callback).
package util;

public interface ValueConsumer {
  void accept(Object value);
}
