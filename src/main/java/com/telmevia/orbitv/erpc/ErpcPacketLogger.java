/*
 * Logs each sent or received eRPC packet with its byte count and a hex dump through
 * NativeLog.info.
 */
package com.telmevia.orbitv.erpc;

import app.channel.NativeLog;

/**
 * 记录 eRPC 收发的原始数据包，经 NativeLog 发送至 Flutter 层。
 */
public final class ErpcPacketLogger {
    private static final String TAG = "ErpcPacketLogger";

    public static void logSend(byte[] data) {
        NativeLog.info(TAG, "发送 " + data.length + " 字节: " + toHex(data));
    }

    public static void logReceive(byte[] data) {
        NativeLog.info(TAG, "接收 " + data.length + " 字节: " + toHex(data));
    }

    /**
     * Each byte becomes two upper-case hex digits and a space, with negative bytes shown unsigned:
     * {-1, 10} gives "FF 0A". trim drops the last space, an empty array gives an empty string, and
     * a null array throws before anything is logged.
     */
    private static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X ", b));
        }
        return hex.toString().trim();
    }
}
