package com.brinetix.bdmfjx

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gopeed.mobile.Mobile
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Kotlin 端的 Gopeed 桥接。
 *
 * 通过 MethodChannel 向 Dart 端提供 start / stop，
 * 调用 com.gopeed.mobile.Mobile 的静态入口，在后台线程执行。
 */
object GopeedBridge {

    private const val CHANNEL = "com.brinetix.bdmfjx/gopeed"

    /** Flutter takes replies on the main thread only, so the background threads post them here. */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 在 Flutter 引擎上注册 Gopeed MethodChannel。
     * @param context 应用 Context（用于注入默认存储目录）
     */
    fun register(engine: FlutterEngine, context: Context) {
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // A missing config becomes "{}", so a bare call still gets the default
                    // storageDir injected.
                    val config = injectStorageDir(call.argument<String>("config") ?: "{}", context)
                    // Mobile.start runs off the channel's calling thread, so a slow start does not
                    // block it.
                    Thread {
                        try {
                            // 启动 gopeed-core，返回值原样回传给 Dart 端
                            val status = Mobile.start(config)
                            mainHandler.post { result.success(status) }
                        } catch (e: Throwable) {
                            // Every failure is reported to Dart as an error; the message falls
                            // back to toString when it is null.
                            mainHandler.post { result.error("GOPEED_START_FAILED", e.message ?: e.toString(), null) }
                        }
                    }.start()
                }
                "stop" -> Thread {
                    try {
                        Mobile.stop()
                        mainHandler.post { result.success(true) }
                    } catch (e: Throwable) {
                        mainHandler.post { result.error("GOPEED_STOP_FAILED", e.message ?: e.toString(), null) }
                    }
                }.start()
                else -> result.notImplemented()
            }
        }
    }

    /**
     * 配置中未给出（或为空）storageDir 时，注入 filesDir 下的 gopeed 子目录。
     * 配置无法解析为 JSON 时原样返回。
     */
    private fun injectStorageDir(configJson: String, context: Context): String {
        return try {
            val obj = JSONObject(configJson)
            // Absent, JSON null and "" all count as unset, e.g. {"storageDir":""} becomes
            // {"storageDir":"<filesDir>/gopeed"}.
            if (!obj.has("storageDir") || obj.isNull("storageDir") ||
                obj.getString("storageDir").isEmpty()
            ) {
                obj.put("storageDir", context.filesDir.absolutePath + "/gopeed")
            }
            obj.toString()
        } catch (e: Exception) {
            // Unparseable JSON is passed on unchanged, with no storageDir added.
            configJson
        }
    }
}
