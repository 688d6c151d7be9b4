package com.telmevia.orbitv.paid;

/**
 * Signature material passed back to the Flutter layer.
 * 传给 Flutter 层的签名材料。
 */
public final class SignedValue {
    public final String signature;
    /**
     * Parsed from the native reply, not the timestamp that was requested.
     */
    public final long timestamp;

    public SignedValue(String signature, long timestamp) {
        this.signature = signature;
        this.timestamp = timestamp;
    }
}
