/*
 * Streams an OkHttp response body into the file named by fileName inside destDir and reports to a
 * HttpClientManager.DownloadCallback. onFailure forwards network errors. onResponse creates the
 * directory when needed, then copies the body in 2048-byte chunks, calling onProgress after each
 * write. It then calls onSuccess with the file, or onFailure on any exception, and closes both
 * streams in finally.
 */
package app.core

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileDownloadCallback(val listener: HttpClientManager.DownloadCallback, val destDir: String?) : Callback {
    val fileName = "abc.tff"
    override fun onFailure(call: Call, e: IOException) {
        listener.onFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        var `is`: InputStream? = null
        val buf = ByteArray(2048)
        var len = 0
        var fos: FileOutputStream? = null
        try {
            // With a null destDir the method logs and returns without calling the listener.
            if(destDir ==null){
                Log.e("destFileDir null ","地址为空")
                return
            }
            val dir = File(destDir)
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val file = File(dir, fileName)
            `is` = response.body?.byteStream()
            // A non-2xx status becomes an IOException, which is caught below and passed to
            // onFailure before FileOutputStream is opened, so no file is created.
            if (!response.isSuccessful) {
                throw IOException("HTTP " + response.code)
            }
            val totalSize: Long = response.body!!.contentLength()
            fos = FileOutputStream(file)
            len = `is`!!.read(buf)
            while (len != -1) {
                fos.write(buf, 0, len)
                listener.onProgress()
                len = `is`.read(buf)
            }
            fos.flush()
            listener.onSuccess(file)
        } catch (e: Exception) {
            listener.onFailure(e)
        } finally {
            // Close errors are swallowed separately, so one failing close cannot skip the other.
            try {
                `is`?.close()
            } catch (e: IOException) {
            }
            try {
                fos?.close()
            } catch (e: IOException) {
            }
        }
    }



}
