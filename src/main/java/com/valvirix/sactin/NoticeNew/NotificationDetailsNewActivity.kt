/*
 * Shows one notice's details: a title, a reformatted date, a rich-text description rendered in a
 * WebView and a horizontal list of attachments. onCreate reads the notice id from the intent,
 * configures the WebView, loads a local HTML page and then requests the notice details. On
 * success, setValues fills the views and hands the description to the page's JavaScript setData
 * function. Tapping an attachment opens it in an external app through a chooser. Links clicked
 * inside the WebView are opened externally, except for asset pages.
 */
package com.valvirix.sactin.NoticeNew

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.dmoral.toasty.Toasty
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class NotificationDetailsNewActivity : AppCompatActivity() {

    /**
     * Stays 0 when the intent carries no "NoticeNewId" extra, and is sent to the server as is.
     */
    var notification_id : Int = 0
    var mAdapter: NoticeNewAttachmentViewAdapter? = null
    private var mValues: List<NewNoticeModel> = ArrayList()
    private var listener: OnListClickListener? = null
    lateinit var noticeData : NewNoticeModel
    lateinit var message: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_notice_details)
        notification_id = intent.getIntExtra("NoticeNewId",0)
        // Enable Javascript
        findViewById<WebView>(R.id.webViewNotification).settings.javaScriptEnabled = true
        // Content is cached in the app's cache directory. LOAD_DEFAULT uses a cached copy while it
        // is valid and fetches from the network otherwise.
        findViewById<WebView>(R.id.webViewNotification).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webViewNotification).settings.setAppCachePath(getCacheDir().getPath())
        findViewById<WebView>(R.id.webViewNotification).settings.builtInZoomControls = true
        findViewById<WebView>(R.id.webViewNotification).settings.cacheMode = WebSettings.LOAD_DEFAULT

        // Lets the page load file: and content: URLs.
        findViewById<WebView>(R.id.webViewNotification).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webViewNotification).settings.allowContentAccess = true
        // The custom client decides which URLs stay inside the WebView.
        findViewById<WebView>(R.id.webViewNotification).webViewClient = MyWebViewClient()
        // Loaded before the request starts, so the page that defines the setData function used by
        // setValues is already loading.
        findViewById<WebView>(R.id.webViewNotification).loadUrl("file:///android_asset/quill_view.html")
        findViewById<ImageView>(R.id.imageViewBack).setOnClickListener {
            this.finish()
        }

        // Started after the views are set up, so setValues finds the WebView and the lists
        // configured.
        getNotificationDetails()

    }

    /**
     * Only a 2xx response updates the screen. Any other status leaves it unfilled with no message,
     * while a network failure shows a toast.
     */
    fun getNotificationDetails() {
        val apiClient: Retrofit = APIClient.getInstance()!!.getClient(this)!!
        val apiInterface = apiClient.create(APIInterface::class.java)
        val call = apiInterface.getNewNoticeDetails(notification_id)
        call.enqueue(object : Callback<APIInterface.Model.GetNewNoticeDetails> {
            override fun onResponse(call: Call<APIInterface.Model.GetNewNoticeDetails>, response: Response<APIInterface.Model.GetNewNoticeDetails>) {
                if (response.isSuccessful) {
                    // Must be assigned before setValues runs; it is lateinit, so reading it before
                    // any response would throw.
                    noticeData = response.body()!!.data
                    setValues()
                }
            }
            override fun onFailure(call: Call<APIInterface.Model.GetNewNoticeDetails>, t: Throwable) {
                Toasty.error(this@NotificationDetailsNewActivity, R.string.no_network_message, Toast.LENGTH_SHORT, true).show()
                call.cancel()
            }
        })
    }

    private fun setValues() {
        // attachment_link holds a JSON array of strings, for example ["a.pdf","b.jpg"], which
        // becomes a list of two URLs. When it is null, the attachment list is never given a layout
        // manager or an adapter.
        if (noticeData.attachment_link != null) {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<String>, which
            // erasure would otherwise lose for Gson.
            val listType = object : TypeToken<ArrayList<String>>() { }.type
            val attachmentList = Gson().fromJson<ArrayList<String>>(noticeData.attachment_link, listType)
            val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.recyclerViewAttachment).layoutManager = mLayoutManager
            listener = object : OnListClickListener {
                override fun onListClick(newNoticeModel: NewNoticeModel, attachment: String) {
                    openAttachment(attachment)
                }
            }
            mAdapter = NoticeNewAttachmentViewAdapter(noticeData, attachmentList, listener)
            findViewById<RecyclerView>(R.id.recyclerViewAttachment)?.adapter = mAdapter
        }
        findViewById<TextView>(R.id.textViewTitleHead)?.text = noticeData.title
        // Converts the server's slash-separated day/month/year date into a day, abbreviated month
        // name and year form.
        findViewById<TextView>(R.id.textViewDate)?.text = SMSUtils.changeDateFormat("dd/MM/yyyy", "dd MMM, yyyy", noticeData.notice_date)
        // evaluateJavascript exists from KITKAT on; older versions run the same call as a
        // javascript: URL. The description is joined into the call unquoted, so it must already be
        // a valid JavaScript expression, such as a JSON object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<WebView>(R.id.webViewNotification).evaluateJavascript("setData(" + noticeData.description + ")", null)
        } else {
            findViewById<WebView>(R.id.webViewNotification).loadUrl("javascript:setData(" + noticeData.description + ")");
        }
    }

    interface OnListClickListener {
        fun onListClick(newNoticeModel: NewNoticeModel, attachment: String)
    }

    /**
     * The MIME type from SMSUtils.getMimeType narrows the chooser to apps for that type. If
     * starting the chooser throws, the plain intent is started directly instead.
     */
    private fun openAttachment(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(url), SMSUtils.getMimeType(url));
        try {
            val activities = Intent.createChooser(intent, "open")
            activities.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(activities)
        } catch (anfe: Exception) {
            startActivity(intent)
        }
    }

    /**
     * URLs containing "android_asset" return false, so the WebView loads them itself. Any other
     * URL is handed to an ACTION_VIEW activity, and true is returned even when startActivity
     * threw, so the WebView never navigates there.
     */
    private inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url!!.contains("android_asset")) {
                return false
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                super.shouldOverrideUrlLoading(view, url)
            }

            return true
        }

        /**
         * Nothing is done when a page finishes loading.
         */
        override fun onPageFinished(view: WebView, url: String) {
        }
    }

}
