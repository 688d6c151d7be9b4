/*
 * A Runnable that fails a Flutter method result with the fixed code PAID_SECURITY_FAILED, a
 * Chinese user-facing message and no details.
 */
package com.telmevia.orbitv.paid;

import io.flutter.plugin.common.MethodChannel;

public final class PaidErrorReporter implements Runnable {
    public final MethodChannel.Result result;

    public PaidErrorReporter(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void run() {
        this.result.error("PAID_SECURITY_FAILED", "付费安装失败，请重新尝试", null);
    }
}
