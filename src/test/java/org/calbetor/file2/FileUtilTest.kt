/*
 * Exercises the download plugin under Robolectric: a helper builds an activity-backed plugin, runs
 * one download and loops until its callback context records a result, while tests serve a file
 * locally to check success, a missing path and a stopped server.
 */
package org.calbetor.file2

import android.app.Activity
import android.os.Environment
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

fun download(url: String?, name: String?): PluginResult {
    val activity = Robolectric.buildActivity(Activity::class.java).get()
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    val plugin = FileUtil()
    plugin.privateInitialize("FileUtil", CordovaInterfaceImpl(activity), null, null)
    var result: PluginResult? = null
    // Arguments follow execute's order: URL at index 0, file name at index 1.
    plugin.execute("download", JSONArray(listOf(url, name)), object : CallbackContext("1", null) {
        override fun sendPluginResult(pluginResult: PluginResult) { result = pluginResult }
    })
    // No timeout: the loop runs pending UI-thread tasks until the response, handled off this
    // thread, yields a result.
    while (result == null) ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
    return result!!
}

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val result = download(System.getProperty("url"), System.getProperty("name"))
        println(PluginResult.StatusMessages[result.status] + " " + result.strMessage)
    }
}

@RunWith(RobolectricTestRunner::class)
class FileUtilTest {
    @Test
    fun downloadSavesBodyThenReportsFailure() {
        // Port 0 binds any free port, read back below to build the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.txt") {
            it.sendResponseHeaders(200, 5)
            it.responseBody.write("hello".toByteArray())
            it.close()
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/"
        val ok = download(url + "a.txt", "a.txt")
        assertEquals(PluginResult.Status.OK.ordinal, ok.status)
        // A successful result's message is the saved file path.
        assertEquals("hello", File(ok.strMessage).readText())
        // No context matches the root path, so the server answers 404.
        assertEquals(PluginResult.Status.ERROR.ordinal, download(url, "b").status)
        server.stop(0)
        // With the server stopped the connection fails.
        assertEquals(PluginResult.Status.ERROR.ordinal, download(url + "a.txt", "a.txt").status)
    }
}
