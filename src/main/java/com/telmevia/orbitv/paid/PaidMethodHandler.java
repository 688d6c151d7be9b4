/*
 * Routes Flutter method calls by name to background tasks, and also acts as the task for "a0".
 * Each recognised name queues a new task on PaidChannelUtils' single worker thread together with
 * the caller's result. Unknown names get notImplemented at once.
 */
package com.telmevia.orbitv.paid;

import common.SecurityResult;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class PaidMethodHandler implements PaidTask, MethodChannel.MethodCallHandler {
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "b0": {
                // Names map to PaidCallTask codes: b0 to 1 (signing), b1 to 2 (byte derivation),
                // b2 to 3 (primary key) and a1 to 0 (secondary key).
                PaidChannelUtils.runAsync(result, new PaidCallTask(call, 1));
                break;
            }
            case "b1": {
                PaidChannelUtils.runAsync(result, new PaidCallTask(call, 2));
                break;
            }
            case "b2": {
                PaidChannelUtils.runAsync(result, new PaidCallTask(call, 3));
                break;
            }
            case "a1": {
                PaidChannelUtils.runAsync(result, new PaidCallTask(call, 0));
                break;
            }
            case "a0": {
                // A fresh handler serves as the task, so run below executes on the worker thread.
                PaidChannelUtils.runAsync(result, new PaidMethodHandler());
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public Object run() throws PaidSecurityException {
        // Returns the native key pair as a map, with "a" holding mixedKey and "b" holding
        // privateKey; a malformed or error reply surfaces as PaidSecurityException.
        SecurityResult kp = PaidSecurityNative.fetchKeyPair();
        HashMap<String, Object> r = new HashMap<>();
        r.put("a", kp.mixedKey);
        r.put("b", kp.privateKey);
        return r;
    }
}
