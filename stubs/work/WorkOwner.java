// Stand-in for an internal of a library the app bundles (a work scheduler's owner).
package work;

public interface WorkOwner {
  boolean isActive();
}
