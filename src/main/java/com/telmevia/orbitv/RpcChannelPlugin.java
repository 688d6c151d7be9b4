/*
 * Bridges a Flutter method channel to Android Bluetooth and device-information queries.
 * onMethodCall picks a handler by method name, and each call gets one reply: a direct result, a
 * result from a worker thread, or one posted later to the main looper. Classic SPP state is shared
 * through the SppManager singleton, whose connected, busy, closed, address, output and writeQueue
 * fields are read and written here. Pairing registers a bond-state receiver and also polls every
 * 300 ms for up to 30 s. Forced GATT disconnects open a fresh LE connection and schedule a close
 * after 5 s. onAttachedToEngine must run first because it sets the context and channel that the
 * handlers use.
 */
package com.telmevia.orbitv;

import compat.CompatReceiverHelper;

import app.worker.GattCloseTask;

import replies.BoolReplyTask;

import app.channel.BondStateReceiver;
import app.channel.ErrorReplyTask;
import app.channel.GattDisconnectCallback;
import app.channel.NativeLog;
import app.channel.ResultReplyTask;
import app.channel.SppManager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * RpcChannelPlugin - 纯 Dart eRPC 模式
 */
public class RpcChannelPlugin implements
        FlutterPlugin,
        MethodChannel.MethodCallHandler {

    private static final String TAG = "RpcChannelPlugin";
    private static final String CHANNEL_NAME = "orbit_v/rpc_channel";
    /**
     * Package whose manifest meta-data is read by getVivoNotesInfo.
     */
    private static final String VIVO_NOTES_PACKAGE = "com.android.notes";
    /**
     * Meta-data key holding the notes protocol version as an int.
     */
    private static final String VIVO_NOTES_PROTOCOL_VERSION = "health.device.manager.version";

    /**
     * This reference is also handed to the SppManager singleton, so that object can call back into
     * Dart over the same channel.
     */
    private MethodChannel channel;
    private Context applicationContext;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Every handler that needs system services, settings or preferences uses this context, so
        // calls that arrive before attachment would fail.
        applicationContext = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);

        // 将 channel 引用传递给 SppManager
        SppManager.getInstance().channel = channel;

        NativeLog.info(TAG, "RpcChannelPlugin 已初始化 (纯 Dart eRPC 模式)");
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is cleared; SppManager keeps the channel reference it was given at
        // attach time.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each case replies exactly once, either inline or through a deferred task. Any name not
        // listed gets notImplemented.
        switch (call.method) {
            // 原生 SPP
            case "nativeSppConnect":
                handleNativeSppConnect(call, result);
                break;
            case "nativeSppDisconnect":
                handleNativeSppDisconnect(call, result);
                break;
            case "nativeSppSend":
                handleNativeSppSend(call, result);
                break;
            case "nativeSppIsConnected":
                // Reads the connected flag directly, without taking the manager's monitor.
                result.success(SppManager.getInstance().connected);
                break;
            case "createBond":
                handleCreateBond(call, result);
                break;
            case "getAndroidIdOrOtherId":
                result.success(getAndroidIdOrOtherId());
                break;
            case "getPhoneProductName":
                handleGetPhoneProductName(call, result);
                break;
            case "getAndroidSdkInt":
                result.success(Build.VERSION.SDK_INT);
                break;
            case "getVivoNotesInfo":
                result.success(getVivoNotesInfo());
                break;
            case "getVivoRomVersion":
                result.success(getVivoRomVersion());
                break;
            case "isVivoPhone":
                result.success(isVivoPhone());
                break;
            case "getBondState":
                handleGetBondState(call, result);
                break;
            case "isGattConnected":
                handleIsGattConnected(call, result);
                break;
            case "forceDisconnectGatt":
                handleForceDisconnectGatt(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    /** 生成并持久化设备唯一 ID */
    private String getAndroidIdOrOtherId() {
        try {
            // 优先尝试读取系统 android_id
            String id = Settings.System.getString(applicationContext.getContentResolver(), Settings.System.ANDROID_ID);
            if (!TextUtils.isEmpty(id))
                return id;

            // 降级：从 SharedPreferences 读取或生成
            SharedPreferences sp = applicationContext.getSharedPreferences("orbit_v_device_id", Context.MODE_PRIVATE);
            // The generated UUID is stored under this key, so later calls return the same value
            // for as long as the app's data is kept.
            String cachedId = sp.getString("vvid", "");
            if (TextUtils.isEmpty(cachedId)) {
                cachedId = UUID.randomUUID().toString();
                // apply() writes the value asynchronously, and the in-memory value is returned at
                // once.
                sp.edit().putString("vvid", cachedId).apply();
            }
            return cachedId;
        } catch (Exception e) {
            NativeLog.warn(TAG, "getAndroidIdOrOtherId 异常: " + e.getMessage());
            // A fixed fallback id is returned whenever any step above throws.
            return "111111111111111";
        }
    }

    private void handleGetPhoneProductName(MethodCall call, MethodChannel.Result result) {
        Integer maxBytesArg = call.argument("maxBytes");
        // A missing maxBytes argument defaults to 32 bytes.
        int maxBytes = maxBytesArg == null ? 32 : maxBytesArg;
        result.success(getPhoneProductName(maxBytes));
    }

    /** 获取手机产品名称 */
    @SuppressLint("MissingPermission")
    private String getPhoneProductName(int maxBytes) {
        // Sources are tried in order until one is non-empty: the Bluetooth adapter name, vendor
        // marketing properties, then brand plus model, and finally "unknown".
        String productName = "";
        try {
            // 优先使用蓝牙名称
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                productName = adapter.getName();
            }
        } catch (Exception e) {
            NativeLog.warn(TAG, "读取蓝牙名称失败: " + e.getMessage());
        }

        if (TextUtils.isEmpty(productName)) {
            productName = getMarketingName();
        }

        if (TextUtils.isEmpty(productName)) {
            // For example, brand "vivo" with model "X1" gives "vivo X1". trim drops the separating
            // space when either part is empty.
            productName = ((Build.BRAND == null ? "" : Build.BRAND) + " " + (Build.MODEL == null ? "" : Build.MODEL))
                    .trim();
        }

        if (TextUtils.isEmpty(productName)) {
            productName = "unknown";
        }
        // The final name is cut to whole UTF-8 characters that fit in maxBytes.
        return limitUtf8Bytes(productName, maxBytes);
    }

    private String getMarketingName() {
        // Keys are tried in order, and a value equal to "unknown" in any case is skipped. The last
        // property is returned as-is, even when it is empty.
        String[] keys = { "ro.vivo.product.model", "ro.vivo.product.name", "ro.config.marketing_name" };
        for (String key : keys) {
            String value = getSystemProperty(key, "");
            if (!TextUtils.isEmpty(value) && !"unknown".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return getSystemProperty("ro.oppo.market.name", "");
    }

    private String limitUtf8Bytes(String value, int maxBytes) {
        // A zero or negative limit turns truncation off.
        if (maxBytes <= 0)
            return value;
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes)
            return value;

        StringBuilder result = new StringBuilder();
        int byteCount = 0;
        // Walks whole code points, so surrogate pairs are never split. For "ab中文" with maxBytes 5,
        // the bytes are a=1, b=1, 中=3, giving 5 in total. 文 would push the total to 8, so the
        // result is "ab中".
        for (int i = 0; i < value.length();) {
            int codePoint = value.codePointAt(i);
            String chars = new String(Character.toChars(codePoint));
            byte[] charBytes = chars.getBytes(StandardCharsets.UTF_8);
            if (byteCount + charBytes.length > maxBytes)
                break;
            result.append(chars);
            byteCount += charBytes.length;
            i += Character.charCount(codePoint);
        }
        // When even the first character is longer than maxBytes, nothing is appended and "unknown"
        // is returned instead of an empty string.
        return result.length() == 0 ? "unknown" : result.toString();
    }

    private String getSystemProperty(String key, String defaultValue) {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection. Any
            // lookup or invoke failure yields the default value.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            Object value = method.invoke(null, key, defaultValue);
            return (String) value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** 获取 vivo 便签协议版本 */
    private Map<String, Object> getVivoNotesInfo() {
        // The reply map always has two keys, installed and protocolVersion.
        Map<String, Object> result = new HashMap<>();
        try {
            PackageManager packageManager = applicationContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    VIVO_NOTES_PACKAGE,
                    PackageManager.GET_META_DATA);
            // -1 means the package is installed but has no meta-data or lacks the key. 0 is used
            // when the package is absent or the query fails.
            int protocolVersion = -1;
            if (applicationInfo.metaData != null) {
                protocolVersion = applicationInfo.metaData.getInt(VIVO_NOTES_PROTOCOL_VERSION, -1);
            }
            result.put("installed", true);
            result.put("protocolVersion", protocolVersion);
        } catch (PackageManager.NameNotFoundException e) {
            result.put("installed", false);
            result.put("protocolVersion", 0);
        } catch (Exception e) {
            NativeLog.warn(TAG, "查询 vivo 便签失败: " + e.getMessage());
            result.put("installed", false);
            result.put("protocolVersion", 0);
        }
        return result;
    }

    private double getVivoRomVersion() {
        // The rom property is tried first, and the os property is used only when the first is
        // empty.
        String versionText = getSystemProperty("ro.vivo.rom.version");
        if (TextUtils.isEmpty(versionText)) {
            versionText = getSystemProperty("ro.vivo.os.version");
        }
        // Strips the first four characters when the text is longer than four. For example,
        // "abcd3.5" becomes "3.5", which parses to 3.5.
        if (!TextUtils.isEmpty(versionText) && versionText.length() > 4) {
            versionText = versionText.substring(4);
        }

        try {
            // An empty or non-numeric string throws, and the method then returns -1.
            return Double.parseDouble(versionText);
        } catch (Exception e) {
            NativeLog.warn(TAG, "读取 vivo ROM 版本失败: " + versionText);
            return -1;
        }
    }

    /**
     * Single-argument variant: a null value or any reflection failure becomes an empty string.
     */
    private String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, key, "");
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /** 是否 vivo 或 iQOO 商标设备 */
    private boolean isVivoPhone() {
        // Lowercasing with Locale.ROOT keeps the comparisons independent of the device locale.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim().toLowerCase(Locale.ROOT);
        String brand = Build.BRAND == null ? "" : Build.BRAND.trim().toLowerCase(Locale.ROOT);
        // The device matches if either the manufacturer or the brand equals one of these names.
        return manufacturer.equals("bbk") ||
                manufacturer.equals("vivo") ||
                manufacturer.equals("jovi") ||
                brand.equals("jovi") ||
                brand.equals("bbk") ||
                brand.equals("vivo") ||
                brand.equals("vivo_tier1") ||
                brand.equals("iqoo");
    }

    /** 获取设备蓝牙配对状态 */
    @SuppressLint("MissingPermission")
    private void handleGetBondState(MethodCall call, MethodChannel.Result result) {
        // A missing address is the only case reported as a channel error. Other failures, such as
        // a null adapter or an exception, are reported as success(-1).
        String address = call.argument("address");
        if (address == null || address.isEmpty()) {
            result.error("INVALID_ARGUMENT", "address 不能为空", null);
            return;
        }

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                NativeLog.warn(TAG, "getBondState: BluetoothAdapter 为空");
                result.success(-1);
                return;
            }

            // getRemoteDevice throws on a malformed address; the catch below turns that into -1.
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // Dart receives the raw BluetoothDevice BOND_NONE, BOND_BONDING or BOND_BONDED value.
            int bondState = device.getBondState();
            NativeLog.info(TAG, "getBondState: " + address + " -> " + bondState);
            result.success(bondState);
        } catch (Exception e) {
            NativeLog.error(TAG, "getBondState 异常: " + e.getMessage());
            result.success(-1);
        }
    }

    /** 检查 GATT 是否已连接 */
    @SuppressLint("MissingPermission")
    private void handleIsGattConnected(MethodCall call, MethodChannel.Result result) {
        String address = call.argument("address");
        if (address == null || address.isEmpty()) {
            result.error("INVALID_ARGUMENT", "address 不能为空", null);
            return;
        }

        try {
            BluetoothManager btManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) {
                NativeLog.warn(TAG, "isGattConnected: BluetoothManager 不可用");
                result.success(false);
                return;
            }

            // The list is the system-wide set of GATT-connected devices, and addresses are
            // compared without regard to case.
            List<BluetoothDevice> connectedDevices = btManager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device : connectedDevices) {
                if (address.equalsIgnoreCase(device.getAddress())) {
                    NativeLog.info(TAG, "isGattConnected: " + address + " -> true");
                    result.success(true);
                    return;
                }
            }

            NativeLog.info(TAG, "isGattConnected: " + address + " -> false");
            result.success(false);
        } catch (Exception e) {
            NativeLog.error(TAG, "isGattConnected 异常: " + e.getMessage());
            result.success(false);
        }
    }

    /** 强制断开 GATT 物理连接 */
    @SuppressLint("MissingPermission")
    private void handleForceDisconnectGatt(MethodCall call, MethodChannel.Result result) {
        String address = call.argument("address");
        if (address == null || address.isEmpty()) {
            result.error("INVALID_ARGUMENT", "address 不能为空", null);
            return;
        }

        NativeLog.info(TAG, "forceDisconnectGatt: " + address);

        try {
            BluetoothManager btManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) {
                NativeLog.warn(TAG, "forceDisconnectGatt: BluetoothManager 不可用");
                result.success(false);
                return;
            }

            // A forced disconnect is only attempted when the system reports an active GATT link to
            // this address; otherwise the reply is false and nothing is opened.
            List<BluetoothDevice> connectedDevices = btManager.getConnectedDevices(BluetoothProfile.GATT);
            boolean isActive = false;
            for (BluetoothDevice device : connectedDevices) {
                if (address.equalsIgnoreCase(device.getAddress())) {
                    isActive = true;
                    break;
                }
            }

            if (!isActive) {
                NativeLog.info(TAG, "forceDisconnectGatt: 系统无活跃 GATT 连接，无需处理");
                result.success(false);
                return;
            }

            NativeLog.info(TAG, "forceDisconnectGatt: 发现活跃 GATT 连接，执行强制断开...");
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(address);

            // This flag is shared by the GATT callback and the delayed close task.
            // closeGattOnTimeout replies only while it is false and sets it first, so that path
            // cannot reply twice.
            final boolean[] resultReplied = { false };

            // Opens a direct, non-autoConnect LE connection to the device, through which the
            // callback object can act on and observe the link.
            BluetoothGatt gatt = device.connectGatt(applicationContext, false,
                    new GattDisconnectCallback(resultReplied, result), BluetoothDevice.TRANSPORT_LE);

            Handler handler = new Handler(Looper.getMainLooper());
            // After 5000 ms on the main looper, GattCloseTask runs with the same flag, gatt and
            // result.
            handler.postDelayed(new GattCloseTask(resultReplied, gatt, result, 4), 5000);
        } catch (Exception e) {
            NativeLog.error(TAG, "forceDisconnectGatt 异常: " + e.getMessage());
            result.success(false);
        }
    }

    // ==================== 系统配对 ====================

    /** 发起系统蓝牙配对请求 */
    @SuppressLint("MissingPermission")
    private void handleCreateBond(MethodCall call, MethodChannel.Result result) {
        String address = call.argument("address");
        if (address == null || address.isEmpty()) {
            result.error("INVALID_ARGUMENT", "address 不能为空", null);
            return;
        }

        NativeLog.info(TAG, "createBond: " + address);

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                result.success(false);
                return;
            }

            BluetoothDevice device = adapter.getRemoteDevice(address);
            int bondState = device.getBondState();
            NativeLog.info(TAG, "createBond current bondState: " + bondState);
            // A device that is already bonded is answered true at once, without registering a
            // receiver.
            if (bondState == BluetoothDevice.BOND_BONDED) {
                NativeLog.info(TAG, "createBond: 设备已配对");
                result.success(true);
                return;
            }

            try {
                // Discovery is cancelled before bonding; a failure here is only logged and does
                // not stop the pairing attempt.
                adapter.cancelDiscovery();
            } catch (Exception e) {
                NativeLog.warn(TAG, "cancelDiscovery 异常: " + e.getMessage());
            }

            // done is shared by BondStateReceiver and the poll below so that one path can mark the
            // request finished. sawBonding records that a BONDING state was observed.
            final boolean[] done = { false };
            final boolean[] sawBonding = { false };
            final BroadcastReceiver bondReceiver = new BondStateReceiver(address, sawBonding, done, result);

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // From Android 13 (TIRAMISU) the receiver is registered through CompatReceiverHelper;
            // older releases use the plain registerReceiver call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                CompatReceiverHelper.registerReceiver(applicationContext, bondReceiver, filter);
            } else {
                applicationContext.registerReceiver(bondReceiver, filter);
            }

            // If the system refuses to start bonding, the receiver is removed and false is
            // returned without polling.
            final boolean started = device.createBond();
            NativeLog.info(TAG, "createBond started: " + started);
            if (!started) {
                try {
                    applicationContext.unregisterReceiver(bondReceiver);
                } catch (Exception e) {
                }
                result.success(false);
                return;
            }

            final Handler handler = new Handler(Looper.getMainLooper());
            // Polls run every 300 ms until this deadline, which allows about 100 checks in 30 s.
            final long deadline = System.currentTimeMillis() + 30_000L;
            final Runnable[] poll = new Runnable[1];
            // The one-slot array lets the lambda refer to itself when it reposts.
            poll[0] = () -> {
                // Stops quietly once the receiver or an earlier poll has finished the request.
                if (done[0])
                    return;

                int state = device.getBondState();

                if (state == BluetoothDevice.BOND_BONDING) {
                    sawBonding[0] = true;
                }

                if (state == BluetoothDevice.BOND_BONDED) {
                    done[0] = true;
                    NativeLog.info(TAG, "createBond: 轮询确认配对成功");
                    try {
                        applicationContext.unregisterReceiver(bondReceiver);
                    } catch (Exception e) {
                    }
                    result.success(true);
                    return;
                }

                // BOND_NONE counts as failure only after BONDING has been seen, because the state
                // is NONE before pairing begins.
                if (sawBonding[0] && state == BluetoothDevice.BOND_NONE) {
                    done[0] = true;
                    NativeLog.warn(TAG, "createBond: 轮询确认配对失败/取消");
                    try {
                        applicationContext.unregisterReceiver(bondReceiver);
                    } catch (Exception e) {
                    }
                    result.success(false);
                    return;
                }

                if (System.currentTimeMillis() < deadline) {
                    handler.postDelayed(poll[0], 300);
                    return;
                }

                done[0] = true;
                NativeLog.warn(TAG, "createBond: 超时，最终 bondState=" + state);
                try {
                    applicationContext.unregisterReceiver(bondReceiver);
                } catch (Exception e) {
                }
                // A BONDED state already returned earlier in this pass, so this reply is false.
                result.success(state == BluetoothDevice.BOND_BONDED);
            };

            // The first check runs 300 ms after createBond returns true.
            handler.postDelayed(poll[0], 300);
        } catch (Exception e) {
            NativeLog.error(TAG, "createBond 异常: " + e.getMessage());
            result.success(false);
        }
    }

    // ==================== 原生 SPP ====================

    /** 连接 SPP 设备 */
    private void handleNativeSppConnect(MethodCall call, MethodChannel.Result result) {
        String address = call.argument("address");
        if (address == null || address.isEmpty()) {
            result.error("INVALID_ARGUMENT", "address 不能为空", null);
            return;
        }

        // The connect work is handed to ErrorReplyTask on a new thread named SPP-Connect, keeping
        // it off the platform thread.
        new Thread(new ErrorReplyTask(result, address), "SPP-Connect").start();
    }

    /** 断开 SPP 连接 */
    private void handleNativeSppDisconnect(MethodCall call, MethodChannel.Result result) {
        // The disconnect work runs on its own thread through ResultReplyTask.
        new Thread(new ResultReplyTask(1, result), "SPP-Disconnect").start();
    }

    /** 发送原始数据到 SPP */
    private void handleNativeSppSend(MethodCall call, MethodChannel.Result result) {
        // Dart sends the payload as a byte array; a null value is rejected as an error.
        byte[] data = call.argument("data");
        if (data == null) {
            result.error("INVALID_ARGUMENT", "data 不能为空", null);
            return;
        }

        SppManager manager = SppManager.getInstance();
        // When there is no live connection or no output stream, the reply is false rather than an
        // error.
        if (!manager.connected || manager.output == null) {
            result.success(false);
            return;
        }

        // The reply only says whether the bytes entered the write queue; offerLast returns false
        // when the deque has no room.
        boolean offered = manager.writeQueue.offerLast(data);
        result.success(offered);
    }

    public static void replyBoolean(MethodChannel.Result result, boolean b) {
        result.success(b);
    }

    public static void replyTrue(MethodChannel.Result result) {
        result.success(true);
    }

    /**
     * Only a call made while the flag is false replies. It disconnects and closes the GATT handle,
     * ignores exceptions from either step, and reports false.
     */
    public static void closeGattOnTimeout(boolean[] resultReplied, BluetoothGatt gatt, MethodChannel.Result result) {
        if (!resultReplied[0]) {
            resultReplied[0] = true;
            NativeLog.warn(TAG, "forceDisconnectGatt: 超时，强制 close");
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception ignored) {
            }
            result.success(false);
        }
    }

    public static void disconnectSppAndReply(MethodChannel.Result result) {
        // Disconnects on the calling thread. The reply is then posted to the main looper, because
        // Flutter results must be delivered on the platform thread.
        SppManager.getInstance().disconnect();
        new Handler(Looper.getMainLooper()).post(new ResultReplyTask(0, result));
    }

    /**
     * The whole attempt holds the manager's monitor, including blocking socket connects and the
     * one-second pauses. The reply is posted to the main looper afterwards.
     */
    public static void connectSppAndReply(MethodChannel.Result result, String address) {
        SppManager manager = SppManager.getInstance();
        boolean success;

        synchronized (manager) {
            // Clearing closed lets this attempt run; the strategy loop stops early if closed
            // becomes true.
            manager.closed = false;
            // A repeat request for the address that is already connected succeeds without
            // reconnecting.
            if (manager.connected && address.equals(manager.address)) {
                NativeLog.info("NativeSppManager", "SPP 已连接到 " + address);
                success = true;
            } else if (manager.busy) {
                // 已在连接中,忽略重复请求
                NativeLog.warn("NativeSppManager", "SPP 正在连接中，忽略重复请求");
                success = false;
            } else {
                // Connecting to a different address first tears down the existing link.
                if (manager.connected) {
                    NativeLog.info("NativeSppManager", "SPP 切换设备，断开旧连接");
                    manager.disconnect();
                }
                // closed is cleared again after the possible disconnect, before busy is set.
                manager.closed = false;
                // 设置忙碌标志,防止并发连接
                manager.busy = true;

                NativeLog.info("NativeSppManager", "SPP 开始连接: " + address);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    NativeLog.error("NativeSppManager", "蓝牙适配器不可用");
                    manager.busy = false;
                    success = false;
                } else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                    // getRemoteDevice would throw here and leave busy set.
                    NativeLog.error("NativeSppManager", "蓝牙地址无效: " + address);
                    manager.busy = false;
                    success = false;
                } else {
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    // 取消设备发现并停止 BLE 扫描
                    try {
                        // Discovery and BLE scanning are stopped before the connect attempts.
                        // Failures in either step are logged or ignored and do not abort the
                        // connect.
                        adapter.cancelDiscovery();
                    } catch (SecurityException e) {
                        NativeLog.warn("NativeSppManager", "cancelDiscovery 权限异常: " + e.getMessage());
                    }
                    try {
                        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                        if (scanner != null) {
                            scanner.stopScan((ScanCallback) null);
                            NativeLog.info("NativeSppManager", "已停止 BLE 扫描");
                        }
                    } catch (Exception ignored) {
                    }

                    // Default order of socket strategies passed to SppManager.createSocket.
                    String[] strategies = new String[]{"standard", "reflection", "insecure"};

                    int i;
                    String strategy;
                    BluetoothSocket socket;
                    // The last strategy that worked moves to the front and the others keep their
                    // order, e.g.
                    // "reflection" gives reflection, standard, insecure. It must be one of the
                    // three names, or ordered has no room for the rest.
                    if (manager.lastSuccessfulStrategy != null) {
                        NativeLog.info("NativeSppManager", "优先使用上次成功策略: " + manager.lastSuccessfulStrategy);
                        String[] ordered = new String[3];
                        ordered[0] = manager.lastSuccessfulStrategy;
                        int index = 1;

                        for (i = 0; i < strategies.length; ++i) {
                            strategy = strategies[i];
                            if (!strategy.equals(manager.lastSuccessfulStrategy)) {
                                ordered[index++] = strategy;
                            }
                        }

                        strategies = ordered;
                    }
                    success = false;
                    i = 0;

                    // Each strategy is tried in turn. A null socket is skipped without delay. A
                    // failed connect closes its socket. The loop ends on success, on cancellation,
                    // or when all strategies are used up.
                    while (true) {
                        if (i >= strategies.length) {
                            break;
                        }
                        strategy = strategies[i];
                        if (manager.closed) {
                            NativeLog.info("NativeSppManager", "SPP 连接已取消");
                            break;
                        }
                        NativeLog.info("NativeSppManager", "SPP 策略 " + (i + 1) + "/" + strategies.length + ": " + strategy);
                        socket = SppManager.createSocket(device, strategy);
                        if (socket == null) {
                            NativeLog.warn("NativeSppManager", "策略 " + strategy + " 创建 Socket 失败，跳过");
                        } else {
                            // On success the socket and streams are stored, the flags are set, and
                            // the strategy is remembered for the next call. The reader and writer
                            // threads are then started.
                            if (manager.connectWithTimeout(socket)) {
                                try {
                                    manager.socket = socket;
                                    manager.input = socket.getInputStream();
                                    manager.output = socket.getOutputStream();
                                    manager.connected = true;
                                    manager.address = address;
                                    manager.busy = false;
                                    manager.lastSuccessfulStrategy = strategy;

                                    NativeLog.info("NativeSppManager", "SPP 连接成功! (策略: " + strategy + ")");
                                    manager.startReadThread();
                                    manager.startWriteThread();
                                    success = true;
                                    break;
                                } catch (IOException e) {
                                    NativeLog.error("NativeSppManager", "获取 Stream 失败: " + e.getMessage());
                                    try {
                                        socket.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            } else {
                                try {
                                    socket.close();
                                } catch (IOException ignored) {
                                }
                            }

                            // The one-second pause only follows a created socket, and it is
                            // skipped after the last strategy or once the attempt is cancelled. An
                            // interrupt ends the loop.
                            if (i < strategies.length - 1 && !manager.closed) {
                                NativeLog.info("NativeSppManager", "1000ms 后尝试下一策略...");

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                        }
                        ++i;
                    }

                    // busy is cleared here only on failure; the success path cleared it when the
                    // fields were set.
                    if (!success) {
                        NativeLog.warn("NativeSppManager", "所有 SPP 连接策略均失败");
                        // 清除忙碌标志
                        manager.busy = false;
                    }
                }
            }
        }

        // The outcome is posted to the main looper through BoolReplyTask so that the reply is
        // delivered on the platform thread.
        new Handler(Looper.getMainLooper()).post(new BoolReplyTask(result, success, 1));
    }
}
