/*
 * Runs one of four native security operations chosen by an integer code, reading its inputs from a
 * Flutter method call by single-letter argument keys. Code 0 sets the secondary key and code 3,
 * like any other unlisted code, sets the primary key; both return true. Code 1 returns a signed
 * value as a map, and code 2 returns derived bytes. Missing arguments arrive as "" or 0 through
 * PaidChannelUtils, so any checking of them is left to the native calls.
 */
package com.telmevia.orbitv.paid;

import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;

public final class PaidCallTask implements PaidTask {
    public final int taskType;
    public final MethodCall call;

    public PaidCallTask(MethodCall call, int taskType) {
        this.taskType = taskType;
        this.call = call;
    }

    @Override
    public final Object run() throws PaidSecurityException {
        switch (this.taskType) {
            case 0:
                // An empty key is skipped inside setSecondaryKey, yet true is still returned.
                PaidSecurityNative.setSecondaryKey(PaidChannelUtils.getStringArgument(this.call, "a"));
                return Boolean.TRUE;
            case 1:
                MethodCall param = this.call;
                SignedValue r = PaidSecurityNative.computeSignedValue(
                        PaidChannelUtils.getStringArgument(param, "a"),
                        PaidChannelUtils.getStringArgument(param, "c"),
                        PaidChannelUtils.getStringArgument(param, "d"),
                        PaidChannelUtils.getStringArgument(param, "e"),
                        PaidChannelUtils.getStringArgument(param, "f"),
                        PaidChannelUtils.getLongArgument(param, "g"),
                        PaidChannelUtils.getLongArgument(param, "h"),
                        PaidChannelUtils.getStringArgument(param, "i"),
                        PaidChannelUtils.getStringArgument(param, "j"),
                        PaidChannelUtils.getStringArgument(param, "k")
                );
                HashMap<String, Object> result = new HashMap<>();
                result.put("l", r.signature);
                result.put("m", r.timestamp);
                return result;
            case 2:
                MethodCall param1 = this.call;
                String sensitiveData = PaidChannelUtils.getStringArgument(param1, "l");
                long n = PaidChannelUtils.getLongArgument(param1, "n");
                // The long is narrowed to int, so a value past Integer.MAX_VALUE wraps, e.g.
                // 2147483648 becomes -2147483648.
                int o = (int) PaidChannelUtils.getLongArgument(param1, "o");
                // Keys map to parameters out of order: "n" becomes keyId, "l" becomes
                // rotationSource and "o" becomes mode.
                return PaidSecurityNative.deriveBytes(n, sensitiveData, o);
            // Reached for task type 3 and for any other unlisted value.
            default:
                PaidSecurityNative.setPrimaryKey(PaidChannelUtils.getStringArgument(this.call, "l"));
                return Boolean.TRUE;
        }
    }
}
