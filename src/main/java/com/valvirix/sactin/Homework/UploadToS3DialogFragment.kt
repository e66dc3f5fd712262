/*
 * Each dialog runs one upload. onCreateDialog reads the whole file into memory, starts the PUT at
 * once, and shows a horizontal bar that follows the bytes written. OkHttp delivers the result on
 * its own thread; finishUpload posts it to the main thread and reports it only if the call was not
 * cancelled. Because Cancel reports right away, the listener is not told twice.
 */
package com.valvirix.sactin.Homework

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valvirix.sactin.BuildConfig
import com.valvirix.sactin.Common.SMSUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import java.io.IOException

/**
 * Sends the file at argument "file_uri" to argument "upload_path" of the file storage
 * (BuildConfig.S3_BASE_URL, or the system property "sactin.storage_url") with an HTTP PUT, and
 * hands the stored file's URL to the listener.
 */
class UploadToS3DialogFragment(private val listener: OnDialogClickListener) : DialogFragment() {

    interface OnDialogClickListener {
        fun onUploadComplete(uploaded_path: String)
        fun onUploadError()
        fun onUploadCancelled()
    }

    private var call: Call? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back and outside taps do not close the dialog, so only Cancel or a result ends it.
        isCancelable = false
        val progressBar = ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal)
        progressBar.max = 100
        val uploadPath = requireArguments().getString("upload_path")!!
        // The trim leaves exactly one slash between the storage base and the path, for example
        // base + "/" + "school/notices/x.pdf".
        val url = System.getProperty("sactin.storage_url", BuildConfig.S3_BASE_URL).trimEnd('/') + "/" + uploadPath
        // Reading the file completely before the request is built makes contentLength exact.
        val bytes = requireContext().contentResolver.openInputStream(Uri.parse(requireArguments().getString("file_uri")))!!.use { it.readBytes() }
        val body = object : RequestBody() {
            override fun contentType() = SMSUtils.getMimeType(uploadPath).toMediaType()
            override fun contentLength() = bytes.size.toLong()
            override fun writeTo(sink: BufferedSink) {
                // Written in 8192-byte chunks with progress after each. A 20000-byte file reaches
                // 8192, 16384 and 20000 bytes, which shows as 40, 81 and 100 percent.
                for (start in bytes.indices step 8192) {
                    val end = minOf(start + 8192, bytes.size)
                    sink.write(bytes, start, end - start)
                    // writeTo runs on OkHttp's thread, so the bar is updated through post.
                    progressBar.post { progressBar.progress = end * 100 / bytes.size }
                }
            }
        }
        // Kept in a field so that Cancel can stop the request.
        call = OkHttpClient().newCall(Request.Builder().url(url).put(body).build())
        call!!.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body is never read, so the response is closed straight away.
                response.close()
                // Any 2xx counts as success, and the stored file's URL is the same URL that was
                // PUT to.
                finishUpload(call, if (response.isSuccessful) url else null)
            }

            // Both network errors and cancellation arrive here; finishUpload drops the cancelled
            // case.
            override fun onFailure(call: Call, e: IOException) {
                finishUpload(call, null)
            }
        })
        return AlertDialog.Builder(requireContext())
            .setTitle("Uploading")
            .setView(progressBar)
            .setNegativeButton("Cancel") { _, _ ->
                call?.cancel()
                // Reported now, before the cancelled call's callback arrives.
                listener.onUploadCancelled()
            }
            .create()
    }

    private fun finishUpload(call: Call, url: String?) {
        Handler(Looper.getMainLooper()).post {
            // A cancelled upload was reported when Cancel was tapped.
            if (!call.isCanceled()) {
                // Allowing state loss lets the dismiss go through even if the result arrives after
                // the host saved its state.
                dismissAllowingStateLoss()
                if (url != null) listener.onUploadComplete(url) else listener.onUploadError()
            }
        }
    }
}
