/*
 * A unit of work that returns a result or fails with PaidSecurityException.
 */
package com.telmevia.orbitv.paid;

public interface PaidTask {
    Object run() throws PaidSecurityException;
}
