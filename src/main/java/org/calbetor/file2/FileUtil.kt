/*
 * Cordova plugin serving only the download action: it keeps the callback context, resolves the
 * given name under the external cache directory and enqueues an asynchronous OkHttp request,
 * returning before it completes.
 */
package org.calbetor.file2

import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray

class FileUtil : CordovaPlugin() {

    var cbCtx: CallbackContext? = null

    /**
     * Valid only after execute has stored cbCtx.
     */
    fun error(message: String?) {
        cbCtx!!.error(message)
    }

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        if (action != "download") return false
        cbCtx = callbackContext
        val url = StringBuilder(args.getString(0))
        val tempPath = File(cordova.activity.externalCacheDir, args.getString(1)).path
        OkHttpClient().newCall(Request.Builder().url(url.toString()).build())
            .enqueue(DownloadCallback(this, tempPath, url))
        return true
    }
}
