/*
 * Checks MainActivity's gopeed, storage and webview channels by sending each call through
 * DartCalls as the Dart side would and comparing the flat answer string, such as "success 120" or
 * "error CODE message". JUnit makes a new instance for each test, so each test gets a fresh
 * activity from DartCalls.startApp, with external storage mounted and all-files access at
 * MODE_DEFAULT. The Mobile engine keeps its server in a static field that outlives the activity,
 * so stopEngine closes it after every test; otherwise the next start would fail with "already
 * started".
 */
package com.brinetix.bdmfjx

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.gopeed.mobile.Mobile
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BridgesTest {

    private val activity = DartCalls.startApp()

    /**
     * Idles the main looper for up to 10 s; null means no answer came, which is why callers put !!
     * before matching.
     */
    private fun call(channel: String, method: String, json: String? = null): String? =
        DartCalls.answer(DartCalls.send(activity, channel, method, json))

    /**
     * Puts the config in as a JSON string under "config", so {} is sent as {"config":"{}"}, the
     * form the start tests use.
     */
    private fun config(config: JSONObject) = JSONObject().put("config", config.toString()).toString()

    @After
    fun stopEngine() = Mobile.stop()

    @Test
    fun startsFromManifestWithLaunchTheme() {
        assertEquals("com.brinetix.bdmfjx", activity.packageName)
        // Reads the theme back from the manifest entry for this activity.
        assertEquals(R.style.LaunchTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
    }

    @Test
    fun gopeedStartInjectsStorageDirAndStop() {
        val injected = File(activity.filesDir, "gopeed")
        // Four inputs that are all expected to fall back to filesDir/gopeed: no storageDir, an
        // empty one, JSON null, and no arguments at all.
        for (args in listOf(config(JSONObject()), config(JSONObject().put("storageDir", "")),
            config(JSONObject().put("storageDir", JSONObject.NULL)), null)) {
            // Deleted before each round so that isDirectory proves this start made the folder.
            injected.deleteRecursively()
            // The answer carries the port the engine returned, e.g. "success 43127".
            assertTrue(call("gopeed", "start", args)!!.matches(Regex("success \\d+")))
            assertTrue(injected.isDirectory)
            // The engine must be stopped before the next round, because the stub Mobile throws
            // "already started" while its server is open.
            assertEquals("success true", call("gopeed", "stop"))
        }
        injected.deleteRecursively()
        val own = File(activity.cacheDir, "own")
        // The File is written into the JSON as its path string.
        assertTrue(call("gopeed", "start", config(JSONObject().put("storageDir", own)))!!.startsWith("success "))
        // An explicit storageDir is used as given, and the default folder is not made.
        assertTrue(own.isDirectory && !injected.exists())
        // A config string that is not JSON must come back as GOPEED_START_FAILED plus a message;
        // the engine from the start above is still running and is closed by stopEngine.
        assertTrue(call("gopeed", "start", """{"config":"not json"}""")!!.startsWith("error GOPEED_START_FAILED "))
    }

    @Test
    fun webViewMajorFromUserAgent() {
        // The major version is read as the number after Chrome/, so this agent gives 120.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/120.0.6099.43 Mobile")
        assertEquals("success 120", call("webview", "getWebViewMajor"))
        // With no Chrome/ token the result is null, which the template in DartCalls prints as
        // "success null".
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Mobile")
        assertEquals("success null", call("webview", "getWebViewMajor"))
    }

    @Test
    fun storageDirs() {
        val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals("success $publicDownloads", call("storage", "getDefaultDir"))
        val own = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertEquals("success $own", call("storage", "getFallbackDir"))
        val nested = File(activity.cacheDir, "a/b")
        // Missing parents are made too: a/b is created although a did not exist.
        assertEquals("success true", call("storage", "ensureDir", JSONObject().put("path", nested).toString()))
        assertTrue(nested.isDirectory)
        // With no path argument the answer is false, not an error.
        assertEquals("success false", call("storage", "ensureDir"))
        val plain = File(activity.cacheDir, "plain").apply { writeText("x") }
        // A path taken by a plain file can't become a folder, so the answer is false.
        assertEquals("success false", call("storage", "ensureDir", JSONObject().put("path", plain).toString()))
    }

    @Test
    fun permissionFromApi30OpensAllFilesAccess() {
        // startApp left MANAGE_EXTERNAL_STORAGE at MODE_DEFAULT, so the check is false and the
        // request answers false at once instead of waiting.
        assertEquals("success false", call("storage", "hasPermission"))
        assertEquals("success false", call("storage", "requestPermission"))
        // nextStartedActivity pops the intent the request started, addressed to this package
        // through a package: URI.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:com.brinetix.bdmfjx", intent.dataString)
    }

    @Test
    fun permissionBelowApi30AnsweredOnceByItsOwnResult() {
        val sdk = Build.VERSION.SDK_INT
        // Fakes an older SDK so the runtime permission path is taken; the finally block puts back
        // the real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            // send, not call: the answer must not be awaited yet, since it may only come after the
            // permission result.
            val answers = DartCalls.send(activity, "storage", "requestPermission")
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            assertEquals(22340, asked.requestCode)
            val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
            // A result with another request code, here 1, must be ignored, so nothing is in the
            // queue yet.
            activity.onRequestPermissionsResult(1, asked.requestedPermissions, granted)
            assertNull(answers.poll())
            // The matching request code answers with the grant result.
            activity.onRequestPermissionsResult(22340, asked.requestedPermissions, granted)
            assertEquals("success true", answers.poll())
            // A second result with the same code must not answer again, so the request is answered
            // only once.
            activity.onRequestPermissionsResult(22340, asked.requestedPermissions, granted)
            assertNull(answers.poll())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun otherMethodsNotImplemented() {
        // An unknown method on each channel must answer notImplemented.
        for (channel in listOf("gopeed", "storage", "webview")) {
            assertEquals("notImplemented", call(channel, "unknown"))
        }
    }
}
