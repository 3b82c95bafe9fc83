/*
 * Implements an OkHttp callback that copies a successful response body into the file at tempPath
 * in 2048-byte chunks, but only while external storage is mounted. After the copy, the UI thread
 * waits 500 ms and then sends an OK plugin result that carries the path. Any failure in onResponse
 * (a non-success HTTP status, unmounted storage, or an I/O error) deletes the file at tempPath and
 * reports through util.error. The finally block closes the response on every path.
 */
package org.calbetor.file2

import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.cordova.PluginResult

class DownloadCallback internal constructor(
    private val util: FileUtil,
    private val tempPath: String,
    private val url: StringBuilder
) : Callback {

    /**
     * Only the message is reported here, because onResponse never ran and so nothing was written
     * to tempPath.
     */
    override fun onFailure(call: Call, e: IOException) {
        util.error(e.message)

    }

    override fun onResponse(call: Call, response: Response) {


        try{
            // Throwing here sends a non-success status into the catch below, so any file at
            // tempPath is deleted and the error is reported.
            if (!response.isSuccessful) throw IOException("HTTP " + response.code)
            val inputStream = response.body!!.byteStream()
            /**
             * response  //这个就是代表得到了 服务器返回值
             */
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                /**
                 * 先判断是不是media已经挂载
                 */
                val fileOutputStream = FileOutputStream(File(tempPath))
                var bytesRead = 0
                val data = ByteArray(2048)

                // read returns -1 at end of stream, so a 5000-byte body gives writes of 2048, 2048
                // and 904 bytes.
                while (-1 != inputStream.read(data).also { bytesRead = it }) {
                    fileOutputStream.write(data, 0, bytesRead)
                }
                fileOutputStream.flush()
                fileOutputStream.close()
                inputStream.close()
                util.cordova.activity.runOnUiThread {
                    // The Handler is created on the UI thread, so the delayed task runs on the
                    // main looper.
                    Handler().postDelayed(
                        Runnable {
                            try {
                                val pluginResult = PluginResult(PluginResult.Status.OK, tempPath)
                                Log.e("fileDownload-test:", url.toString() + "-------" + tempPath)
                                // keepCallback keeps the Cordova callback open so that it can
                                // receive more results.
                                pluginResult.keepCallback = true
                                util.cbCtx!!.sendPluginResult(pluginResult)
                            }catch (e:Exception){
                                e.printStackTrace()
                                util.error(e.message)
                            }

                        },
                        500
                    )
                }
            } else throw IOException("Storage not mounted")
        }catch (e:Exception) {
            // Removes the partly written file so that a failed download does not leave truncated
            // data at tempPath.
            if (!TextUtils.isEmpty(tempPath)) {
                var file= File(tempPath)
                if (file.exists()){
                    file.delete()
                }

            }
            util.error(e.message)



        } finally { response.close() }


    }
}
