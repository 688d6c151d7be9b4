/*
 * Connects the native rpc_channel library to NativeRpcMgr. loadLib loads the library, and the
 * static methods hand debug text, errors, events, reads and writes to the NativeRpcMgr singleton.
 * rpc_read and rpc_write go through the manager's receive queue and send path, and both ignore
 * their fd argument. The two native methods belong to the shared instance and need the library
 * loaded first.
 */
package com.telmevia.orbitv;

public class NativeRpc {

    private static final String TAG = "NativeRpc";
    public static volatile NativeRpc instance;

    /**
     * Double-checked locking; the volatile field lets other threads see the finished object.
     */
    public static NativeRpc getInstance() {
        if (instance == null) {
            synchronized (NativeRpc.class) {
                if (instance == null) {
                    instance = new NativeRpc();
                }
            }
        }
        return instance;
    }

    // Native methods
    public native int NotifyStatus(String status);
    public native int getNativeStatus(String status);

    // JNI回调方法
    public static int create_channel(int channelId) {
        return 0;
    }

    public static int debug_info(int level, String msg) {
        NativeRpcMgr.getInstance().debugInfo(level, msg);
        return 0;
    }

    public static int destory_channel(int channelId) {
        return 0;
    }

    /**
     * Catching Throwable turns UnsatisfiedLinkError and SecurityException into a false result. A
     * null or empty path falls back to System.loadLibrary, which maps the name to the platform's
     * file name.
     */
    public static boolean loadLib(String libPath) {
        try {
            if (libPath != null && !libPath.isEmpty()) {
                AppLog.i(TAG, "Attempting to load library from path: " + libPath);
                System.load(libPath);
            } else {
                AppLog.i(TAG, "Attempting to load library from default path");
                System.loadLibrary("rpc_channel");
            }
            AppLog.i(TAG, "firmware loaded successfully");
            return true;
        } catch (Throwable e) {
            AppLog.e(TAG, "Failed to load firmware: " + e.getMessage());
            return false;
        }
    }

    public static void onError(int errorCode) {
        AppLog.e(TAG, "onError: " + errorCode);
        NativeRpcMgr.getInstance().onError(errorCode);
    }

    public static void onEvent(int eventCode) {
        AppLog.i(TAG, "onEvent: " + eventCode);
        // 忽略SocketClose产生的误报
        if (eventCode == NativeRpcMgr.ERROR_BTNET_UNALIVE) {
            AppLog.w(TAG, "Ignoring spurious BTNET_UNALIVE event (socket close)");
            return;
        }
        NativeRpcMgr.getInstance().onEvent(eventCode);
    }

    /**
     * A negative len throws NegativeArraySizeException, since the array is allocated before the
     * try. If 3 of 8 requested bytes arrive, a 3-byte copy is returned. A result of -1 or 0 gives
     * an empty array after a short pause. Null is returned only when readBytes throws.
     */
    public static byte[] rpc_read(int fd, int len) {
        byte[] buf = new byte[len];
        try {
            int ret = NativeRpcMgr.getInstance().readBytes(buf, len);
            if (ret > 0) {
                // 如果读到的数据少于预期长度，返回实际读到的数据
                if (ret < len) {
                    byte[] result = new byte[ret];
                    System.arraycopy(buf, 0, result, 0, ret);
                    return result;
                }
                return buf;
            } else {
                try {
                    // The 5 ms pause spaces out repeated polls while there is no data or no
                    // connection.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // ignore
                }
                // 返回空字节数组而不是null
                return new byte[0];
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static int rpc_write(int fd, byte[] data, int len) {
        // The whole array is sent and len is ignored. Returns data.length on success or a negative
        // NativeRpcMgr error code.
        return NativeRpcMgr.getInstance().sendDataToWatch(data);
    }
}
