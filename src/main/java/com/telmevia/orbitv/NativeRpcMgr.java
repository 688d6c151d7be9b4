/*
 * Holds the singleton that carries eRPC bytes between the native layer and a registered sender.
 * Outbound data passes through sendDataToWatch to the BleDataSender. Inbound bytes enter a bounded
 * queue through onReceiveDataFromRemote, and readBytes drains that queue. The state starts at INIT
 * and must become CONNECTED, for example through initializeConnection, before reads return data.
 * Setting RESET_ING makes the next byte read clear the queue and go back to INIT.
 * handleErpcAskConnRequest acts only after initSppClient has run and an SppConnector is
 * registered.
 */
package com.telmevia.orbitv;

import com.telmevia.orbitv.erpc.ErpcPacketLogger;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 提供 readBytes/sendDataToWatch、收发缓冲队列及 debug/状态控制。
 */
public class NativeRpcMgr {

    private static final String TAG = "NativeRpcMgr";
    private static volatile NativeRpcMgr instance = null;
    
    // BLE数据发送回调接口
    public interface BleDataSender {
        /**
         * Returns the count sent. sendErpcData treats any positive value as success and reports
         * data.length, not this count.
         */
        int sendData(byte[] data);
    }
    
    // SPP连接触发回调接口
    public interface SppConnector {
        void connectSpp();
    }
    
    /**
     * Both callbacks are static, so the most recent registration replaces the earlier one. Each
     * stays null until registered.
     */
    private static BleDataSender bleSender = null;
    private static SppConnector sppConnector = null;
    /**
     * Set to true only by initSppClient; nothing shown sets it back to false.
     */
    private boolean sppClientInitialized = false;  // SPP 客户端初始化状态

    // 默认产品ID为0，通过setProductId设置
    // 产品ID > 3 使用V3协议，<= 3 使用V2协议
    private int productId = 0;

    public enum ERpcState {
        INIT, CONNECTED, RESET_ING
    }

    /**
     * volatile because readBytes polls it on the reading thread while other threads change it.
     */
    private volatile ERpcState eRpcState = ERpcState.INIT;

    private NativeRpc rpcChannel;

    /**
     * Holds up to 1,000,000 boxed bytes. When the queue is full, addLast throws, and
     * onReceiveDataFromRemote catches it. Bytes already queued stay, and the rest of that chunk is
     * lost.
     */
    private final BlockingDeque<Byte> byteBuffer = new LinkedBlockingDeque<>(1000_000);

    // 调试开关
    public static boolean MSG_DEBUG = false;

    /**
     * Package-private so that NativeRpc.onEvent can filter this code.
     */
    static final int ERROR_BTNET_UNALIVE = -998;
    private static final int ERROR_BTNET_ALIVE = -999;

    // 错误码定义
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_CHANNEL_ERROR = -1;
    public static final int ERROR_DATA_INVALID = -2;
    public static final int ERROR_LOGIC = -3;

    private NativeRpcMgr() {
        // 默认值0表示productId尚未设置
        this.productId = 0;
        // Keeps the NativeRpc singleton so notifyStatusLocal can call the native NotifyStatus.
        this.rpcChannel = NativeRpc.getInstance();
        AppLog.d(TAG, "NativeRpcMgr initialized (productId=" + productId + ", will be set later)");
    }

    public static NativeRpcMgr getInstance() {
        if (instance == null) {
            synchronized (NativeRpcMgr.class) {
                if (instance == null) {
                    instance = new NativeRpcMgr();
                }
            }
        }
        return instance;
    }

    // 注册BLE数据发送器
    public static void setBleSender(BleDataSender sender) {
        bleSender = sender;
        AppLog.i(TAG, "BLE sender registered");
    }
    
    // 注册SPP连接器
    public static void setSppConnector(SppConnector connector) {
        sppConnector = connector;
        AppLog.i(TAG, "SPP connector registered");
    }
    
    // 手表请求建立SPP连接时调用
    public static void handleErpcAskConnRequest() {
        // Does nothing unless initSppClient has run and a connector is registered.
        NativeRpcMgr mgr = NativeRpcMgr.getInstance();
        if (!mgr.sppClientInitialized) {
            AppLog.w(TAG, "handleErpcAskConnRequest: sppClient not initialized");
            return;
        }
        
        if (sppConnector != null) {
            AppLog.i(TAG, "handleErpcAskConnRequest: triggering SPP connection");
            sppConnector.connectSpp();
        } else {
            AppLog.w(TAG, "handleErpcAskConnRequest: sppConnector not set");
        }
    }
    
    // 标记SPP客户端已初始化
    public static void initSppClient() {
        NativeRpcMgr mgr = NativeRpcMgr.getInstance();
        mgr.sppClientInitialized = true;
        AppLog.i(TAG, "SPP client initialized");
    }
    
    // 初始化ERPC连接
    public static void initializeConnection() {
        NativeRpcMgr mgr = NativeRpcMgr.getInstance();
        mgr.setERpcState(ERpcState.CONNECTED);
        AppLog.i(TAG, "ERPC connection initialized, state=CONNECTED");
    }
    
    // 发送数据到手表设备（根据productId选择V2或V3协议）
    private int sendErpcData(byte[] data) {
        AppLog.i(TAG, "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        AppLog.i(TAG, "sendErpcData called");
        AppLog.i(TAG, "当前productId: " + productId);
        AppLog.i(TAG, "数据长度: " + (data != null ? data.length : 0));
        
        // productId 未设置时使用默认值 7（V3 协议）
        int currentProductId = productId;
        if (currentProductId == 0) {
            AppLog.w(TAG, "productId 为 0，使用默认值 7 ( V3 协议)");
            AppLog.w(TAG, "建议：发送数据前调用 setProductId()");
            currentProductId = 7;  // V3 协议
            // Writing 7 back means getProductId and getProtocolInfo report 7 from now on.
            productId = 7;
        }

        AppLog.i(TAG, "有效productId: " + currentProductId);
        
        boolean useV3 = currentProductId > 3;
        AppLog.i(TAG, "判断: productId > 3 ? " + (useV3) + " -> " + (useV3 ? "使用V3" : "使用V2"));
        AppLog.i(TAG, "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");

        if (data == null) {
            addMsg("data error");
            return ERROR_DATA_INVALID;
        }

        if (data.length == 0) {
            addMsg("data error");
            return ERROR_DATA_INVALID;
        }

        if (bleSender == null) {
            addMsg("channel not connect");
            AppLog.e(TAG, "ERROR: bleSender is null!");
            return ERROR_CHANNEL_ERROR;
        }

        // 🔥 详细日志：协议选择和发送过程
        String protocolUsed = useV3 ? "V3" : "V2";
        AppLog.i(TAG, ">>> 使用 " + protocolUsed + " 协议发送数据 (productId=" + currentProductId + ")");
        
        try {
            // 记录发送的原始数据
            ErpcPacketLogger.logSend(data);
            
            // 直接发送原始数据
            int sent = bleSender.sendData(data);
            // A partial send, such as 5 of 20 bytes, still returns 20.
            if (sent > 0) {
                AppLog.d(TAG, "sendErpcData success: " + sent + " bytes sent via " + protocolUsed);
                return data.length;
            } else {
                AppLog.w(TAG, "sendErpcData failed: bleSender returned " + sent);
                return ERROR_CHANNEL_ERROR;
            }
        } catch (Exception e) {
            AppLog.e(TAG, "sendErpcData error: " + e.getMessage());
            e.printStackTrace();
            return ERROR_CHANNEL_ERROR;
        }
    }

    public void addMsg(String msg) {
        AppLog.i(TAG, msg);
    }

    public void debugInfo(int level, String msg) {
        AppLog.d(TAG, "debugInfo:" + level + "," + msg);
        addMsg("debugInfo:" + msg);
    }

    public int getProductId() {
        AppLog.d(TAG, "getProductId: " + productId);
        return productId;
    }

    /**
     * 获取当前使用的协议版本信息（用于调试）
     */
    public String getProtocolInfo() {
        // An unset productId of 0 shows as V2 here until sendErpcData replaces it with 7.
        String protocol = (productId > 3) ? "V3" : "V2";
        String info = "productId=" + productId + ", protocol=" + protocol;
        AppLog.i(TAG, "Protocol Info: " + info);
        return info;
    }

    public int notifyStatusLocal(String statusJson) {
        addMsg("notifyStatusLocal:" + statusJson);
        if (rpcChannel != null) {
            // Calling the native method before loadLib succeeds throws UnsatisfiedLinkError.
            return rpcChannel.NotifyStatus(statusJson);
        }
        return -1;
    }

    public void onError(int level) {
        AppLog.d(TAG, "onError:" + level);
        addMsg("onError:" + level);
        // Only logs; no state changes for either network code.
        if (level == ERROR_BTNET_ALIVE) {
            AppLog.i(TAG, "Network alive");
        } else if (level == ERROR_BTNET_UNALIVE) {
            AppLog.w(TAG, "Network not alive");
        }
    }

    public void onEvent(int msgId) {
        AppLog.d(TAG, "onEvent:" + msgId);
        addMsg("onEvent:" + msgId);
        // NativeRpc.onEvent filters out ERROR_BTNET_UNALIVE, so only other callers reach the
        // not-alive branch.
        if (msgId == ERROR_BTNET_ALIVE) {
            AppLog.i(TAG, "Network event: alive");
        } else if (msgId == ERROR_BTNET_UNALIVE) {
            AppLog.w(TAG, "Network event: not alive");
        }
    }

    public void onReceiveDataFromRemote(byte[] data) {
        // Null is dropped. An empty array is still logged, and waiting threads are still notified.
        if (data == null) return;
        
        // 记录接收到的原始数据
        ErpcPacketLogger.logReceive(data);
        
        AppLog.d(TAG, "onReceiveDataFromRemote: received " + data.length + " bytes, buffer size before: " + byteBuffer.size());

        // 记录数据的前16个字节用于调试
        if (data.length > 0) {
            StringBuilder hex = new StringBuilder();
            // Shows at most the first 16 bytes, so {0x01, 0xAB} logs as "01 AB ".
            int preview = Math.min(16, data.length);
            for (int i = 0; i < preview; i++) {
                hex.append(String.format("%02X ", data[i]));
            }
            AppLog.d(TAG, "onReceiveDataFromRemote: data preview: " + hex.toString());
        }

        try {
            for (byte b : data) {
                byteBuffer.addLast(b);
            }
            AppLog.d(TAG, "onReceiveDataFromRemote: buffer size after: " + byteBuffer.size() + ", notifying waiting threads");

            // 确保阻塞等待的读取线程能够被通知
            synchronized (byteBuffer) {
                byteBuffer.notifyAll();
            }
        } catch (Exception e) {
            AppLog.e(TAG, "onReceiveDataFromRemote error: " + e.getMessage());
        }
    }

    /**
     * Returns the count copied into buffer. Returns -1 when not CONNECTED within about 100 ms (10
     * × 10 ms), on reset, or on an interrupt or error before any byte. Once connected it blocks,
     * with no timeout, until size bytes arrive or the thread is interrupted.
     */
    public int readBytes(byte[] buffer, int size) {
        // 快速检查：如果不是 CONNECTED 状态，立即返回 -1（避免长时间阻塞）
        if (eRpcState != ERpcState.CONNECTED) {
            // 给一次机会，等待 100ms 看是否变为 CONNECTED
            int waitCount = 0;
            // Waits at most 10 × 10 ms. An interrupt ends the wait early.
            while (waitCount < 10 && eRpcState != ERpcState.CONNECTED) {
                try {
                    Thread.sleep(10);
                    waitCount++;
                } catch (InterruptedException e) {
                    break;
                }
            }

            // 检查最终状态
            if (eRpcState != ERpcState.CONNECTED) {
                // Logs only about 1% of the refused calls.
                if (Math.random() < 0.01) { // 每~100次打印一次，避免日志洪水
                    AppLog.d(TAG, "readBytes: not CONNECTED state, current=" + eRpcState);
                }
                return -1;
            }
        }

        // CONNECTED 状态下，从队列中读取
        int received = 0;
        for (int i = 0; i < size; i++) {
            try {
                // takeFirst() 会阻塞直到有数据
                buffer[i] = byteBuffer.takeFirst();
                received++;

                // 立即检查是否需要重置
                if (eRpcState == ERpcState.RESET_ING) {
                    byteBuffer.clear();
                    AppLog.w(TAG, "readBytes: RESET_ING detected, clearing buffer");
                    setERpcState(ERpcState.INIT);
                    return -1;
                }
            } catch (InterruptedException e) {
                AppLog.w(TAG, "readBytes interrupted at index " + i);
                e.printStackTrace();
                try {
                    // Pauses 100 ms before returning. If this sleep is also interrupted, the call
                    // returns at once.
                    Thread.sleep(100);
                } catch (InterruptedException e2) {
                    AppLog.e(TAG, "readBytes sleep interrupted");
                    e2.printStackTrace();
                    return received > 0 ? received : -1;
                }
                // 中断标志保留，线程可以停止；已经读到了一些数据则返回其数量，否则返回 -1
                Thread.currentThread().interrupt();
                if (received > 0) {
                    return received;
                }
                return -1;
            } catch (Exception e) {
                AppLog.e(TAG, "readBytes error: " + e.getMessage());
                e.printStackTrace();
                return received > 0 ? received : -1;
            }
        }

        // Equals size when the loop finishes. A size of 0 returns 0, which rpc_read treats as no
        // data.
        return received;
    }

    public int sendDataToWatch(byte[] data) {
        return sendErpcData(data);
    }

    public void setERpcState(ERpcState state) {
        AppLog.i(TAG, "setERpcState: " + state);
        this.eRpcState = state;
    }

    public void setProductId(int pid) {
        // No range check is made. A value of 0 counts as unset and becomes 7 on the next send.
        this.productId = pid;
        addMsg("setProductId: " + pid + " -> " + (pid > 3 ? "V3" : "V2"));
    }
}
