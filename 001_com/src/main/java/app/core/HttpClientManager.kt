/*
 * Holds one OkHttpClient and starts asynchronous file downloads, which report through
 * DownloadCallback by way of FileDownloadCallback.
 */
package app.core

import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpClientManager {

    private val client = OkHttpClient()

    companion object {

        var instance: HttpClientManager? = null

        // Creates the shared instance on the first call and returns that same object afterwards.
        fun getOrCreate(): HttpClientManager {
            if (instance == null) {
                instance = HttpClientManager()
            }
            return instance!!
        }
    }

    fun downloadFile(url: String, fileName: String?, listener: DownloadCallback) {
        val request = Request.Builder().url(url).build()
        // enqueue returns at once; FileDownloadCallback runs later on an OkHttp worker thread.
        client.newCall(request).enqueue(
            FileDownloadCallback(
                listener,
                fileName
            )
        )
    }

    interface DownloadCallback {
        fun onFailure(e: Exception)

        fun onSuccess(file: File)

        fun onStart()

        fun onProgress()
    }

}
