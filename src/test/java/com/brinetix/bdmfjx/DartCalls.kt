/*
 * Drives MainActivity's channels from outside Flutter: startApp builds the activity, send turns a
 * JSON object into the argument Map of a MethodCall and pushes it through the engine's
 * BinaryMessenger, and answer idles the main looper until the reply lands in a queue. BridgesTest
 * uses the same three helpers; run() replays a file of calls and prints each answer as one line.
 */
package com.brinetix.bdmfjx

import android.app.AppOpsManager
import android.os.Looper
import android.os.Process
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWebSettings

/**
 * The start: Android (here Robolectric) creates MainActivity, and the Dart side's calls, one a
 * line of -Dcalls=FILE as `<channel> <method> [<JSON object of arguments>]`, go through its
 * engine. Run by `mvn -q test -Dtest=DartCalls -Dcalls=FILE [-Dua=USER_AGENT]`.
 */
@RunWith(RobolectricTestRunner::class)
class DartCalls {

    @Test
    fun run() {
        // Must be set before startApp so that getWebViewMajor reads the given agent.
        System.getProperty("ua")?.let { ShadowWebSettings.setDefaultUserAgent(it) }
        val activity = startApp()
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            // Splits into at most three fields so the JSON keeps its spaces; the appended "" lets
            // a two-word line such as "storage getDefaultDir" destructure, with args "" turned
            // into null below.
            val (channel, method, args) = (line.trim().split(Regex("\\s+"), 3) + "").take(3)
            val answers = send(activity, channel, method, args.ifEmpty { null })
            println("$channel $method -> ${answer(answers)}")
            // Popping the started intent keeps it from being printed again for the next line.
            shadowOf(activity).nextStartedActivity?.let { println("  started ${it.action} ${it.data}") }
        }
    }

    companion object {
        /**
         * Creates MainActivity on a device with external storage mounted and all-files access not
         * yet granted, as after a fresh install.
         */
        fun startApp(): MainActivity {
            ShadowEnvironment.addExternalDir("sdcard")
            // setup() runs onCreate, which calls configureFlutterEngine, so the channels are
            // registered before any send.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(),
                activity.packageName,
                AppOpsManager.MODE_DEFAULT,
            )
            return activity
        }

        /** Sends one call as the Dart side would; its answer, when it comes, lands in the queue. */
        fun send(activity: MainActivity, channel: String, method: String, json: String? = null): LinkedBlockingQueue<String> {
            // Each key maps to opt's value with JSON null turned into Kotlin null, so
            // {"storageDir":null} arrives as a present key holding null; a null json sends no
            // arguments at all.
            val args = json?.let { JSONObject(it) }?.let { o ->
                o.keys().asSequence().associateWith { o.opt(it).takeUnless { v -> v == JSONObject.NULL } }
            }
            val answers = LinkedBlockingQueue<String>()
            // Channel names get the package prefix, so "storage" goes to
            // com.brinetix.bdmfjx/storage; a name with no handler is answered notImplemented.
            activity.flutterEngine.dartExecutor.binaryMessenger.send(
                "com.brinetix.bdmfjx/$channel",
                MethodCall(method, args),
                object : MethodChannel.Result {
                    // Results are flattened by string template, so success(null) reads "success
                    // null" and errorDetails is dropped.
                    override fun success(result: Any?) = answers.put("success $result")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        answers.put("error $errorCode $errorMessage")
                    override fun notImplemented() = answers.put("notImplemented")
                },
            )
            return answers
        }

        /** Waits up to 10 s for an answer while the main thread runs what is posted to it. */
        fun answer(answers: LinkedBlockingQueue<String>): String? {
            // Polling in 10 ms slices lets work posted to the main looper, such as a reply sent
            // from another thread, run between checks.
            val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                answers.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
            }
            return null
        }
    }
}
