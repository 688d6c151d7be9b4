/*
 * Handles a debug broadcast that names an RPK file, turns it into an absolute path and checks that
 * the file exists. It then opens MainActivity with a VIEW intent on that file so the app can
 * install it. Every failure is logged through NativeLog and returns without starting anything.
 */
package com.telmevia.orbitv;

import app.channel.NativeLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 接收调试用的 RPK 安装广播,并启动 MainActivity 进行安装
 *
 * 参数:
 *   rpk_full_path: RPK 文件完整路径
 *   rpk_file_path: RPK 文件名,会自动补全为 /storage/emulated/0/Download/ 路径
 */
public class RpkInstallReceiver extends BroadcastReceiver {
    private static final String TAG = "RpkInstallReceiver";
    private static final String ACTION_INSTALL_RPK = "com.telmevia.orbitv.debug.install.rpk";
    private static final String DEFAULT_DOWNLOAD_DIR = "/storage/emulated/0/Download/";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored, so only the install action gets through.
        if (intent == null || !ACTION_INSTALL_RPK.equals(intent.getAction())) {
            return;
        }

        NativeLog.info(TAG, "收到 RPK 安装广播");

        // 获取 RPK 文件路径
        String rpkPath = intent.getStringExtra("rpk_full_path");
        if (rpkPath == null || rpkPath.isEmpty()) {
            // 回退到 rpk_file_path 参数,补全为 Download 目录路径
            String filePath = intent.getStringExtra("rpk_file_path");
            if (filePath == null || filePath.isEmpty()) {
                NativeLog.error(TAG, "广播缺少 rpk_file_path 参数");
                return;
            }

            // rpk_full_path wins when both extras are present. Here only a bare name is expected:
            // "demo.rpk" becomes /storage/emulated/0/Download/demo.rpk.
            rpkPath = DEFAULT_DOWNLOAD_DIR + filePath;
        }

        NativeLog.info(TAG, "RPK 文件路径: " + rpkPath);

        // 验证文件存在
        File rpkFile = new File(rpkPath);
        if (!rpkFile.exists()) {
            NativeLog.error(TAG, "RPK 文件不存在: " + rpkPath);
            return;
        }

        NativeLog.info(TAG, "RPK 文件大小: " + rpkFile.length() + " 字节");

        // 启动 OrbitV 并触发安装
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.fromFile(rpkFile));
        // NEW_TASK is required to start an activity from a receiver's context. SINGLE_TOP lets an
        // instance already on top take the intent instead of a new copy being created.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra("from_debug_install", true);
        launchIntent.putExtra("auto_install", true);

        context.startActivity(launchIntent);
        NativeLog.info(TAG, "已启动 OrbitV 进行 RPK 安装");
    }
}
