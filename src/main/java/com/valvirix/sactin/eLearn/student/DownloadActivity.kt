/*
 * onCreate starts a GET, and the body is streamed to the file on OkHttp's thread while progress is
 * posted to the UI. Either way, finishDownload shows the result on the UI thread and then closes
 * the activity. A non-2xx status and a broken stream both count as failure, and a failure while
 * streaming deletes the partial file.
 */
package com.valvirix.sactin.eLearn.student

import android.os.Bundle
import android.os.Environment
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valvirix.sactin.R
import es.dmoral.toasty.Toasty
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/** Saves the extra "url" as "filename" in the app's downloads folder, then closes. */
class DownloadActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the request starts, so the callbacks always find it.
     */
    lateinit var file: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        // An app-specific folder, so no storage permission is needed to write there.
        file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), intent.getStringExtra("filename")!!)
        findViewById<TextView>(R.id.textViewFileName).text = file.name
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        val request = Request.Builder().url(intent.getStringExtra("url")!!).build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // A non-2xx status is thrown as an IOException, so it goes through the
                        // same catch as a broken stream.
                        if (!it.isSuccessful) throw IOException("HTTP " + it.code)
                        // contentLength is -1 when the server does not send one, and the bar is
                        // then left alone.
                        val total = it.body!!.contentLength()
                        var done = 0L
                        // Creates the downloads folder in case it does not exist yet.
                        file.parentFile?.mkdirs()
                        file.outputStream().use { out ->
                            val input = it.body!!.byteStream()
                            val buffer = ByteArray(8192)
                            var count = input.read(buffer)
                            // read returns -1 at the end of the body. Each chunk moves the bar, so
                            // after 8192 of 20000 bytes it shows 40.
                            while (count >= 0) {
                                out.write(buffer, 0, count)
                                done += count
                                if (total > 0) runOnUiThread { progressBar.progress = (done * 100 / total).toInt() }
                                count = input.read(buffer)
                            }
                        }
                    }
                    // Reached only after both streams have been closed.
                    finishDownload(true)
                } catch (e: IOException) {
                    // Removes any partial file so a failed download leaves nothing behind.
                    file.delete()
                    finishDownload(false)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // No response means no file was opened, so there is nothing to delete.
                finishDownload(false)
            }
        })
    }

    private fun finishDownload(saved: Boolean) {
        // The callbacks run on OkHttp's thread, so the toast and finish are moved to the UI
        // thread.
        runOnUiThread {
            if (saved) {
                Toasty.success(this, "Downloaded to " + file.path, Toast.LENGTH_LONG, true).show()
            } else {
                Toasty.error(this, "Download failed", Toast.LENGTH_SHORT, true).show()
            }
            finish()
        }
    }
}
