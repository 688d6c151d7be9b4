// Stand-in for an internal of a library the app bundles (AndroidX WebKit's boundary interface); only the type is named.
package org.chromium.support_lib_boundary;

public interface FeatureFlagHolderBoundaryInterface {}
