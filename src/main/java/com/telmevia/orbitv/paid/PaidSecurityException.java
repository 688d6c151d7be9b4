package com.telmevia.orbitv.paid;

/**
 * Exception carrying an error code; defaults to "CRYPTO_ERROR" when none is given.
 */
public final class PaidSecurityException extends Exception {
    /**
     * Never null or empty; the message may still be null.
     */
    public final String errorCode;

    public PaidSecurityException(String errorCode, String message) {
        super(message);
        this.errorCode = (errorCode == null || errorCode.isEmpty()) ? "CRYPTO_ERROR" : errorCode;
    }
}
