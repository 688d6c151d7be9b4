/*
 * Loads the paid_security native library once, at class initialisation, and wraps its entry points
 * with input checks and result parsing. Every public method first calls ensureLoaded. When loading
 * failed, it throws a PaidSecurityException coded NATIVE_UNAVAILABLE, so the failure shows up on
 * first use and not as a class-init crash. String replies from the native side are read either as
 * "ERR:<code>" or as two parts split at the first newline; a malformed reply becomes CRYPTO_ERROR.
 */
package com.telmevia.orbitv.paid;

import common.SecurityResult;

/**
 * 付费安全原生库的绑定。
 */
final class PaidSecurityNative {

    public static final boolean loaded;
    public static final Throwable loadError;

    static {
        boolean ok = false;
        Throwable err = null;
        try {
            System.loadLibrary("paid_security");
            ok = true;
        } catch (Throwable t) {
            err = t;
        }
        loaded = ok;
        loadError = err;
    }

    // Throws the checked exception without declaring it at the call sites.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged. The RuntimeException return type only lets callers write "throw" for flow
        // analysis.
        throw (T) t;
    }

    public static void ensureLoaded() {
        if (!loaded) {
            // The message is the load error's simple class name, e.g. UnsatisfiedLinkError, or
            // null when no error was recorded.
            throw PaidSecurityNative.<RuntimeException>rethrowUnchecked(new PaidSecurityException("NATIVE_UNAVAILABLE",
                    loadError == null ? null : loadError.getClass().getSimpleName()));
        }
    }

    public static void setPrimaryKey(String key) {
        ensureLoaded();
        // A null or empty key is skipped silently, after the load check; the boolean from the
        // native call is discarded.
        if (key == null || key.isEmpty()) return;
        n5(key);
    }

    public static void setSecondaryKey(String key) {
        ensureLoaded();
        if (key == null || key.isEmpty()) return;
        n2(key);
    }

    // Passes the collected environment to the native check.
    public static void checkEnvironment(PaidEnvironment environment) {
        ensureLoaded();
        // The boolean result of the native check is discarded, so only exceptions reach the
        // caller, and PaidChannelUtils.initSecurity swallows PaidSecurityException.
        n1(
                environment.packageName,
                environment.dataDir,
                environment.sourceDir,
                environment.publicSourceDir,
                environment.nativeLibraryDir,
                environment.filesDir,
                environment.processName,
                environment.loaderInfo
        );
    }

    public static SignedValue computeSignedValue(String appId, String userId, String secondaryUserId,
                                                 String license, String factor, long keyId,
                                                 long timestamp, String algorithmVersion,
                                                 String profile, String rotationSource)
            throws PaidSecurityException {
        ensureLoaded();
        String raw = n3(appId, userId, secondaryUserId, license, factor, keyId,
                timestamp, algorithmVersion, profile, rotationSource);
        if (raw == null || raw.isEmpty()) throw new PaidSecurityException("CRYPTO_ERROR", null);
        // "ERR:abc" throws with code "abc"; a bare "ERR:" gives an empty code, which the exception
        // constructor turns into CRYPTO_ERROR.
        if (raw.startsWith("ERR:")) throw new PaidSecurityException(raw.substring(4), null);
        // Split signature and timestamp (single newline) defensively.
        int nl = raw.indexOf('\n');
        // Both sides of the first newline must be non-empty: "sig\n1700" splits into "sig" and
        // 1700, while "\nsig" and "sig\n" are rejected.
        if (nl <= 0 || nl >= raw.length() - 1) {
            throw new PaidSecurityException("CRYPTO_ERROR", null);
        }
        String signature = raw.substring(0, nl);
        String ts = raw.substring(nl + 1);
        long timestampMs;
        try {
            // A further newline or any non-digit text after the first newline makes parsing fail,
            // which gives CRYPTO_ERROR.
            timestampMs = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            throw new PaidSecurityException("CRYPTO_ERROR", null);
        }
        return new SignedValue(signature, timestampMs);
    }

    public static byte[] deriveBytes(long keyId, String rotationSource, int mode) throws PaidSecurityException {
        ensureLoaded();
        // The native call takes rotationSource first, unlike this method's parameter order.
        byte[] raw = n4(rotationSource, keyId, mode);
        // Only null is rejected; an empty array is returned as it is.
        if (raw == null) throw new PaidSecurityException("CRYPTO_ERROR", null);
        return raw;
    }

    public static SecurityResult fetchKeyPair() throws PaidSecurityException {
        ensureLoaded();
        String raw = n0();
        if (raw == null || raw.isEmpty()) throw new PaidSecurityException("CRYPTO_ERROR", null);
        if (raw.startsWith("ERR:")) throw new PaidSecurityException(raw.substring(4), null);
        int nl = raw.indexOf('\n');
        if (nl <= 0 || nl >= raw.length() - 1) {
            throw new PaidSecurityException("CRYPTO_ERROR", null);
        }
        // Uses the same reply format as computeSignedValue; both halves are passed, in order,
        // after a constant 1.
        return new SecurityResult(1, raw.substring(0, nl), raw.substring(nl + 1));
    }

    // --- Native entry points ---

    // Returns "<first>\n<second>" on success; "ERR:<code>" on failure.
    private static native String n0();

    private static native boolean n1(String packageName, String dataDir,
                                     String sourceDir, String publicSourceDir,
                                     String nativeLibraryDir, String filesDir,
                                     String processName, String loaderInfo);

    private static native boolean n2(String key);

    // Returns "<signature>\n<timestamp>" on success; "ERR:<code>" on failure.
    private static native String n3(String appId, String userId, String secondaryUserId,
                                    String license, String factor,
                                    long keyId, long timestamp, String algorithmVersion,
                                    String profile, String rotationSource);

    private static native byte[] n4(String rotationSource, long keyId, int mode);

    private static native boolean n5(String key);
}
