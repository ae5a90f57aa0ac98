/*
 * Answers Dart's storage questions over one channel: which directory to download into, whether a
 * chosen directory can really be written, and whether the app holds external-storage write access,
 * asking for it when it does not. Shared state lives in this singleton. It holds the activity
 * saved by register and, below Android 11, the single channel result waiting on the permission
 * dialog. onRequestPermissionsResult completes and clears that result. register must run first, or
 * requestPermission can only reply false.
 */
package com.brinetix.bdmfjx

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * 存储目录 / 权限桥接。
 *
 *   - getDefaultDir        → 系统公共下载目录绝对路径
 *   - getFallbackDir       → 应用自有 Android/data 目录（无权限时的回落）
 *   - ensureDir            → 创建并写探测目录是否真可写
 *   - hasPermission        → 是否已具备外部存储写入能力
 *   - requestPermission    → 触发授权流程（≥30 打开“所有文件访问”系统页；<30 走运行时弹窗）
 */
object StorageBridge {

    private const val CHANNEL = "com.brinetix.bdmfjx/storage"
    private const val REQUEST_CODE = 22340

    /**
     * Holds at most one unanswered requestPermission call from the runtime-dialog path. It stays
     * null on Android 11 and later.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Set by register. While null, requestPermission replies false.
     */
    private var activity: Activity? = null

    fun register(engine: FlutterEngine, activity: Activity) {
        this.activity = activity
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getDefaultDir" -> result.success(defaultDownloadDir())
                "getFallbackDir" -> result.success(fallbackDir(activity))
                "ensureDir" -> {
                    val path = call.argument<String>("path")
                    // A missing path answers false without touching the filesystem.
                    result.success(path != null && ensureDir(path))
                }
                "hasPermission" -> result.success(hasStoragePermission(activity))
                "requestPermission" -> requestPermission(result)
                else -> result.notImplemented()
            }
        }
    }

    /** 系统公共下载目录 */
    fun defaultDownloadDir(): String {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
    }

    /** 应用自有 Android/data/<pkg>/files/Download（不可用时退回 filesDir，无需存储权限） */
    fun fallbackDir(context: Context?): String {
        // Without a context the result is the same path getDefaultDir returns.
        if (context == null) return defaultDownloadDir()
        // getExternalFilesDir gives null when shared storage is unavailable, and then internal
        // filesDir is used instead.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        return dir.absolutePath
    }

    /** 创建目录并写探测文件，返回是否真可写 */
    private fun ensureDir(path: String): Boolean = try {
        val dir = File(path)
        // exists() comes first because mkdirs() reports false for a directory that is already
        // there.
        val ok = dir.exists() || dir.mkdirs()
        if (!ok) false
        else {
            val probe = File(dir, ".tierflow_write_probe")
            // A directory that exists can still refuse writes, so only an actual write proves
            // access. Any exception, such as a permission denial, lands in the catch and yields
            // false.
            probe.writeText("ok")
            probe.delete()
            true
        }
    } catch (_: Throwable) {
        false
    }

    fun hasStoragePermission(context: Context?): Boolean {
        if (context == null) return false
        // From Android 11 (R), broad write access comes from the all-files-access grant, not from
        // the WRITE_EXTERNAL_STORAGE runtime permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestPermission(result: MethodChannel.Result) {
        val current = activity
        if (current == null) {
            result.success(false)
            return
        }
        if (hasStoragePermission(current)) {
            result.success(true)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 打开“所有文件访问”系统页，本次先回报未授权
            openAllFilesAccess(current)
            // The settings page sends nothing back to this code, so Dart learns the outcome only
            // by calling hasPermission after the user returns.
            result.success(false)
        } else {
            // A call still waiting on an earlier dialog is answered as not granted rather than lost.
            pendingResult?.success(false)
            // This result is answered later by onRequestPermissionsResult.
            pendingResult = result
            current.requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CODE,
            )
        }
    }

    /** 运行时授权回调（<30 路径） */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // Only the first entry is read, because exactly one permission is requested. An empty
        // array, which Android sends when the request is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        pendingResult?.success(granted)
        // Clearing it ensures a later callback with the same code cannot answer this Result a
        // second time.
        pendingResult = null
    }

    /** 跳“所有文件访问”系统设置页 */
    private fun openAllFilesAccess(context: Context) {
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Throwable) {
            // If the per-app settings page cannot be started, the general all-files-access list is
            // tried. If that also fails, nothing opens, and the caller still receives false.
            try {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Throwable) {
                // 忽略
            }
        }
    }
}
