/*
 * Reports the major Chrome version of the system WebView to Dart, parsed from the default
 * user-agent string. The single method reads the user agent afresh on every call and replies null
 * when no version can be found.
 */
package com.brinetix.bdmfjx

import android.content.Context
import android.webkit.WebSettings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * WebView 版本信息桥接。
 *
 * 从系统默认 UA 中用正则提取 `Chrome/<major>.`，
 * 把 Android System WebView 的 Chrome major 版本号交给 Dart 端；取不到时返回 null。
 */
object WebViewBridge {

    private const val CHANNEL = "com.brinetix.bdmfjx/webview"

    /**
     * For a user agent containing "Chrome/120.0.6099.43", group 1 captures "120". Digits not
     * followed by a dot do not match.
     */
    private val CHROME_UA = Regex("""Chrome/(\d+)\.""")

    fun register(engine: FlutterEngine, context: Context) {
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getWebViewMajor" -> {
                    val major = readMajor(context)
                    result.success(major)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun readMajor(context: Context): Int? {
        return try {
            val ua = WebSettings.getDefaultUserAgent(context)
            // Any miss along the chain, such as no match or a number too large for Int, gives
            // null. A failure inside getDefaultUserAgent is caught below and also gives null.
            CHROME_UA.find(ua)?.groupValues?.get(1)?.toIntOrNull()
        } catch (_: Throwable) {
            null
        }
    }
}
