/*
 * Gathers a snapshot of where and how the app runs and hands it on as plain strings for the native
 * check. collect reads the package name, the install and data directories and the process name. It
 * then walks the context's ClassLoader and its parents, reading private dex and native-library
 * path fields by reflection through readField, addElements and addPathEntry. Entries go into an
 * insertion-ordered set, so duplicates are dropped while first-seen order is kept, and the set is
 * joined into one newline-terminated string. The constructor turns every null into "", so no field
 * is null.
 */
package com.telmevia.orbitv.paid;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;

/**
 * Collects the local environment fingerprint that the native side evaluates.
 *
 * 收集本地环境指纹，供原生端进行评估。
 * <p>The fingerprint consists of the package name, the install paths, the process name
 * and the live ClassLoader path topology.</p>
 */
public final class PaidEnvironment {
    public final String packageName;
    public final String dataDir;
    public final String sourceDir;
    public final String publicSourceDir;
    public final String nativeLibraryDir;
    public final String filesDir;
    public final String processName;
    /**
     * One entry per line, each in the form "key=value" and each ending in a newline.
     */
    public final String loaderInfo;

    public PaidEnvironment(String packageName, String dataDir, String sourceDir, String publicSourceDir,
                           String nativeLibraryDir, String filesDir, String processName, String loaderInfo) {
        this.packageName = packageName == null ? "" : packageName;
        this.dataDir = dataDir == null ? "" : dataDir;
        this.sourceDir = sourceDir == null ? "" : sourceDir;
        this.publicSourceDir = publicSourceDir == null ? "" : publicSourceDir;
        this.nativeLibraryDir = nativeLibraryDir == null ? "" : nativeLibraryDir;
        this.filesDir = filesDir == null ? "" : filesDir;
        this.processName = processName == null ? "" : processName;
        this.loaderInfo = loaderInfo == null ? "" : loaderInfo;
    }

    // Depth cap for walking the ClassLoader chain.
    private static final int MAX_LOADER_DEPTH = 8;

    /**
     * A null ApplicationInfo or files directory yields "" for the related paths; ctx itself must
     * be non-null.
     */
    public static PaidEnvironment collect(Context ctx) {
        ApplicationInfo info = ctx.getApplicationInfo();
        File files = ctx.getFilesDir();
        String pkg = ctx.getPackageName();

        String dataDir = info == null ? "" : info.dataDir;
        String sourceDir = info == null ? "" : info.sourceDir;
        String publicSourceDir = info == null ? "" : info.publicSourceDir;
        String nativeLibraryDir = info == null ? "" : info.nativeLibraryDir;
        String filesDir = files == null ? "" : files.getAbsolutePath();
        String processName;
        // Application.getProcessName exists only from API 28. Below that, or when it yields null
        // or "", the name is read from /proc/self/cmdline instead.
        if (Build.VERSION.SDK_INT >= 28) {
            String p = Application.getProcessName();
            processName = p == null || p.isEmpty() ? processNameFromCmdline() : p;
        } else {
            processName = processNameFromCmdline();
        }

        // --- ClassLoader dimension ----------------------------------------
        ClassLoader loader = ctx.getClassLoader();
        LinkedHashSet<String> paths = new LinkedHashSet<>();
        int depth = 0;
        // depth is compared before it is incremented, so depths 0 through 7 pass and at most eight
        // loaders are visited even when more parents remain.
        while (loader != null && depth++ < MAX_LOADER_DEPTH) {
            // The loader's class name is recorded even when the loader is not a
            // BaseDexClassLoader.
            paths.add("loader=" + loader.getClass().getName());
            if (loader instanceof BaseDexClassLoader) {
                BaseDexClassLoader base = (BaseDexClassLoader) loader;
                // pathList is private and is read by reflection. When it is absent or unreadable,
                // readField returns null and only the class name is kept for this loader.
                Object pathList = readField(base, "pathList");
                if (pathList != null) {
                    // dexElements -> nativeLibraryPathElements -> nativeLibraryDirectories
                    // -> systemNativeLibraryDirectories.
                    addElements(pathList, "dexElements", paths);
                    addElements(pathList, "nativeLibraryPathElements", paths);
                    Object nativeDirectories = readField(pathList, "nativeLibraryDirectories");
                    // These two fields are accepted as any Iterable, unlike the element arrays
                    // that addElements handles.
                    if (nativeDirectories instanceof Iterable) {
                        for (Object value : (Iterable<?>) nativeDirectories) {
                            addPathEntry(value, "nativeLibraryDirectories", paths);
                        }
                    }
                    Object systemNativeDirectories = readField(pathList, "systemNativeLibraryDirectories");
                    if (systemNativeDirectories instanceof Iterable) {
                        for (Object value : (Iterable<?>) systemNativeDirectories) {
                            addPathEntry(value, "systemNativeLibraryDirectories", paths);
                        }
                    }
                }
            }
            // Each parent repeats the collection; a path shared by several loaders appears once,
            // because the set ignores duplicates.
            loader = loader.getParent();
        }
        StringBuilder loaderInfo = new StringBuilder();
        for (String entry : paths) {
            // The entries are already trimmed and non-empty, so this filter is defensive; every
            // kept entry gets a trailing newline, so a non-empty result always ends in "\n".
            if (entry == null) continue;
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) continue;
            loaderInfo.append(trimmed).append('\n');
        }
        return new PaidEnvironment(pkg, dataDir, sourceDir, publicSourceDir,
                nativeLibraryDir, filesDir, processName, loaderInfo.toString());
    }

    // Reads the process name from /proc/self/cmdline; falls back to "" on any error.
    private static String processNameFromCmdline() {
        try {
            // readLine stops at the first newline, and the NUL check below then keeps only the
            // first argument.
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
                String line = reader.readLine();
                if (line == null) return "";
                // cmdline is NUL-separated; take everything before the first NUL.
                int nul = line.indexOf('\0');
                // For example, "app:svc\0arg" gives "app:svc". Without a NUL the line is trimmed;
                // the NUL branch does not trim.
                return nul >= 0 ? line.substring(0, nul) : line.trim();
            }
        } catch (Exception e) {
            return "";
        }
    }

    // Adds the class name and path fields of each element in an array field of the path list.
    public static void addElements(Object owner, String listField, LinkedHashSet<String> out) {
        Object value = readField(owner, listField);
        // Non-array values are ignored, including the null returned for a missing field.
        if (value == null || !value.getClass().isArray()) return;
        int len = Array.getLength(value);
        for (int i = 0; i < len; i++) {
            Object element = Array.get(value, i);
            if (element == null) {
                continue;
            }
            // Each element adds its class name, plus one entry for each of path, file, zip and
            // dexFile it holds; absent fields read as null and add nothing.
            out.add("element=" + element.getClass().getName());
            addPathEntry(readField(element, "path"), "path", out);
            addPathEntry(readField(element, "file"), "file", out);
            addPathEntry(readField(element, "zip"), "zip", out);
            Object dexFile = readField(element, "dexFile");
            // A DexFile is recorded by getName; any other non-null value falls back to
            // addPathEntry's File or toString handling.
            if (dexFile instanceof DexFile) {
                addPathEntry(((DexFile) dexFile).getName(), "dexFile", out);
            } else {
                addPathEntry(dexFile, "dexFile", out);
            }
        }
    }

    /**
     * Files are recorded by absolute path and other values by toString. Null, empty or
     * whitespace-only values add nothing, so key "zip" with " /a.apk " adds "zip=/a.apk".
     */
    public static void addPathEntry(Object value, String key, LinkedHashSet<String> out) {
        if (value == null) {
            return;
        }
        String s = value instanceof File ? ((File) value).getAbsolutePath() : value.toString();
        if (s == null || s.trim().isEmpty()) return;
        // Canonical fingerprint entry: "<key>=<trimmed value>".
        out.add(key + "=" + s.trim());
    }

    /**
     * Looks for a declared field on the target's class, then on each superclass, so inherited
     * private fields are found and the first match wins. Any failure, such as a missing field or
     * denied access, moves the search to the superclass. The result is null when no class works,
     * and also when the field holds null. target must be non-null.
     */
    public static Object readField(Object target, String name) {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (Exception ignored) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }
}
