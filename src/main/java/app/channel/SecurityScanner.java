/*
 * Provides static scans, shared by subclasses, that look for signs of instrumentation in the
 * running process. Each scan lowercases a piece of text (a /proc/self/maps line, a stack frame's
 * class name, or a live thread's name), checks it against a caller-supplied keyword list, and
 * records only the first keyword that matches for each item. Findings are gathered in a
 * LinkedHashSet, so repeated entries collapse while first-seen order is kept, and are then copied
 * into an ArrayList for the caller. addProperty writes key=value entries into a caller-owned set
 * in the same deduplicating way. The public constant lists are meant to be passed in as keywords;
 * the scans themselves read no shared state.
 */
package app.channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * 安全检测扫描器（基类）
 *
 * <p>提供 Java 层公共扫描能力：</p>
 * <ul>
 *   <li>/proc/self/maps 文件扫描</li>
 *   <li>栈跟踪类名扫描</li>
 *   <li>线程名称扫描</li>
 *   <li>通用属性记录</li>
 * </ul>
 */
public abstract class SecurityScanner {

    // ==================== 常量定义 ====================

    /** 可疑端口列表 */
    public static final int[] suspiciousPorts = {0x5d8a, 0x69a2, 0x69a3}; // 23946, 27042, 27043

    /** 代理/抓包工具名称 */
    public static final List<String> proxyToolNames = Arrays.asList(
            "charles", "charles proxy", "fiddler", "do_not_trust",
            "burp", "burp suite", "portswigger",
            "mitmproxy", "httpcanary", "reqable", "proxyman", "anyproxy",
            "packet capture", "packetcapture", "whistle");

    /** Frida 线程名称 */
    public static final List<String> fridaThreadNames = Arrays.asList(
            "frida", "gum-js-loop", "gmain", "gdbus", "pool-frida");

    /** Frida /proc/self/maps 匹配 */
    public static final List<String> fridaMapNames = Arrays.asList(
            "frida", "gum-js-loop", "linjector", "frida-agent");

    /** Xposed 核心标识 */
    public static final List<String> xposedNames = Arrays.asList(
            "xposed", "lsposed", "edxp");

    /** Xposed 核心类名 */
    public static final List<String> xposedClassNames = Arrays.asList(
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XC_MethodHook",
            "org.lsposed.lspd.impl.LSPosedContext",
            "com.elderdrivers.riru.edxp.config.EdXpConfigGlobal");

    /** Xposed 包名 */
    public static final List<String> xposedPackages = Arrays.asList(
            "de.robv.android.xposed",
            "org.lsposed",
            "me.weishu.exposed",
            "edxp");

    /** Xposed 文件路径 */
    public static final List<String> xposedFilePaths = Arrays.asList(
            "/system/framework/XposedBridge.jar",
            "/system/lib/libxposed_art.so",
            "/system/lib64/libxposed_art.so",
            "/system/framework/edxp.jar",
            "/system/system_ext/framework/edxp.jar",
            "/system_ext/framework/edxp.jar");

    // ==================== 公共接口 ====================

    /**
     * 添加属性（key=value 或 key=value:extra）
     */
    public static void addProperty(LinkedHashSet results, String key,
            String value, String extra) {
        // Null, blank or literal "null" values (in any case) add nothing. For example, value " x "
        // with a null extra gives "key=x", and with extra " y " gives "key=x:y".
        if (value == null) {
            return;
        }
        String v = value.trim();
        if (v.isEmpty() || "null".equalsIgnoreCase(v)) {
            return;
        }
        String e = extra == null ? "" : extra.trim();
        // extra is appended after a colon only when it is also non-blank and not "null". Because
        // results is a set, adding the same string twice leaves one entry.
        if (!e.isEmpty() && !"null".equalsIgnoreCase(e)) {
            results.add(key + "=" + v + ":" + e);
        } else {
            results.add(key + "=" + v);
        }
    }

    /**
     * 扫描 /proc/self/maps 文件
     *
     * @param keywords 需要匹配的关键词列表
     * @return 匹配结果列表
     */
    public static ArrayList scanProcMaps(List keywords) {
        // Identical entries, such as two mapping lines with the same text, are stored once, and
        // file order is kept.
        LinkedHashSet matches = new LinkedHashSet();
        File mapsFile = new File("/proc/self/maps");
        // When the file does not exist, an empty list is returned rather than an error.
        if (!mapsFile.exists()) {
            return new ArrayList(matches);
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(mapsFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the line is lowercased, so a keyword containing uppercase letters can never
                // match.
                String lower = line.toLowerCase(Locale.ROOT);
                for (Iterator it = keywords.iterator(); it.hasNext();) {
                    String keyword = (String) it.next();
                    if (lower.contains(keyword)) {
                        String trimmed = line.trim();
                        // Long lines are cut to 160 characters plus "...", so a 200-character line
                        // is stored as 163 characters.
                        if (trimmed.length() > 160) {
                            trimmed = trimmed.substring(0, 160) + "...";
                        }
                        matches.add("maps" + "[" + keyword + "]=" + trimmed);
                        // The break makes each line report only its first matching keyword, in
                        // list order.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Read errors are logged, and whatever was collected before the failure is still
            // returned.
            NativeLog.warn("SecurityCheck", "扫描 /proc/self/maps 失败: " + ex.getMessage());
        }

        return new ArrayList(matches);
    }

    /**
     * 扫描栈跟踪
     *
     * @param keywords 需要匹配的关键词列表
     * @param prefix   前缀标识
     * @return 匹配结果列表
     */
    public static ArrayList scanStackTrace(StackTraceElement[] stackTrace, List keywords, String prefix) {
        LinkedHashSet matches = new LinkedHashSet();
        // stackTrace must be non-null, because the enhanced for loop dereferences it; frames with
        // a null class name are skipped.
        for (StackTraceElement element : stackTrace) {
            String className = element.getClassName();
            if (className == null) {
                continue;
            }
            String lower = className.toLowerCase(Locale.ROOT);
            for (Iterator it = keywords.iterator(); it.hasNext();) {
                String keyword = (String) it.next();
                if (lower.contains(keyword)) {
                    // The caller's prefix labels the source, giving entries such as
                    // prefix[keyword]=Full.ClassName, with the class name's original case kept.
                    matches.add(prefix + "[" + keyword + "]=" + className);
                    break;
                }
            }
        }
        return new ArrayList(matches);
    }

    /**
     * 扫描线程名称
     *
     * @param keywords 需要匹配的关键词列表
     * @return 匹配结果列表
     */
    public static ArrayList scanThreadNames(List keywords) {
        LinkedHashSet matches = new LinkedHashSet();
        try {
            // getAllStackTraces gives a snapshot of the threads alive at call time, so threads
            // started afterwards are not seen.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                String threadName = thread.getName();
                if (threadName == null) {
                    continue;
                }
                String lower = threadName.toLowerCase(Locale.ROOT);
                for (Iterator it = keywords.iterator(); it.hasNext();) {
                    String keyword = (String) it.next();
                    if (lower.contains(keyword)) {
                        matches.add("thread[" + keyword + "]=" + threadName);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while enumerating threads is logged, and the matches found so far are
            // returned.
            NativeLog.warn("SecurityCheck", "扫描线程名称失败: " + ex.getMessage());
        }
        return new ArrayList(matches);
    }
}
