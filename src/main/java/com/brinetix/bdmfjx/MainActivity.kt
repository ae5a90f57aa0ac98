/*
 * Connects three method-channel bridges to the Flutter engine once the activity configures it, and
 * passes runtime permission results on to the storage bridge so a Dart call waiting on the
 * permission dialog gets its answer.
 */
package com.brinetix.bdmfjx

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // 注册 Gopeed（gopeed-core）MethodChannel
        GopeedBridge.register(flutterEngine, applicationContext)
        // 注册 WebView 版本信息 MethodChannel
        WebViewBridge.register(flutterEngine, this)
        // 注册存储权限 MethodChannel（下载位置 / 确保目录 / 授权）
        StorageBridge.register(flutterEngine, this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every result is forwarded; StorageBridge drops any whose request code is not its own.
        StorageBridge.onRequestPermissionsResult(requestCode, grantResults)
    }
}
