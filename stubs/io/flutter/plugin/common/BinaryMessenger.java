// Stand-in for Flutter's engine: it keeps each channel's handler, and send() hands it a call as
// the Dart side would. As in Flutter, a reply off the main thread throws.
package io.flutter.plugin.common;

import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Unlike Flutter, which throws when one call is answered twice, this stub passes on
            // every reply.
            handler.onMethodCall(call, new MethodChannel.Result() {
                @Override
                public void success(Object value) {
                    onMainThread();
                    result.success(value);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    onMainThread();
                    result.error(errorCode, errorMessage, errorDetails);
                }

                @Override
                public void notImplemented() {
                    onMainThread();
                    result.notImplemented();
                }
            });
        }
    }

    private static void onMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("reply off the main thread, on " + Thread.currentThread().getName());
        }
    }
}
