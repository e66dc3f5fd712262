/*
 * Tests the notice list, the notification list, the notice details screen and the download screen
 * on Robolectric, against PortalTest's mock server. Each test sets its routes, builds the
 * activity, and waits with idleUntil until the network reply has reached the views. The list tests
 * check row view types, icons, dates, the no-data label, toasts and pull-to-refresh, which is
 * fired through the helper refresh. Details and download tests check the intents the screens start
 * and the file the download writes.
 */
package com.valvirix.sactin

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.valvirix.sactin.NoticeNew.NewNoticeModel
import com.valvirix.sactin.NoticeNew.NoticeNewActivity
import com.valvirix.sactin.NoticeNew.NotificationDetailsNewActivity
import com.valvirix.sactin.NoticeNew.NotificationNewActivity
import com.valvirix.sactin.eLearn.student.DownloadActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class NoticeListsTest : PortalTest() {

    /**
     * Wraps the notices in the portal's {"data":[...]} envelope.
     */
    private fun list(vararg notices: NewNoticeModel) = MockResponse().setBody(Gson().toJson(mapOf("data" to notices)))

    /**
     * The !! requires the row at that position to be laid out.
     */
    private fun row(activity: Activity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    private fun shown(row: View, id: Int) = row.findViewById<View>(id).visibility == View.VISIBLE

    private fun refresh(activity: Activity) {
        // Reads SwipeRefreshLayout's private mListener field by reflection and calls onRefresh
        // directly, as a swipe would, without a touch gesture. It depends on that private field
        // name in the library.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(activity.findViewById(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun noticeListShowsRowsByFirstAttachmentAndOpensDetails() {
        routes["GET /api/notices"] = list(
            notice(1, """["http://h/a.png"]"""), notice(2, """["http://h/b.mp4"]"""), notice(3, """["c.pdf","d.png"]"""),
            notice(4, null), notice(5, "not json")
        )
        val activity = Robolectric.buildActivity(NoticeNewActivity::class.java).setup().visible().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { recycler.adapter?.itemCount == 5 && recycler.childCount == 5 }

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbarLayout)
        assertEquals("Notice", toolbar.title)
        // The view type follows only the first attachment: image gives 1 and video gives 3. A PDF,
        // no attachment or bad JSON all give 2, and inside type 2 only the PDF row shows an icon.
        assertEquals(listOf(1, 3, 2, 2, 2), (0 until 5).map { recycler.adapter!!.getItemViewType(it) })
        assertEquals("Notice 1", row(activity, 0).findViewById<TextView>(R.id.textViewTitle).text)
        // The row date comes from the notice's 2026-03-05 values, shown as MMM dd.
        assertEquals("Mar 05", row(activity, 0).findViewById<TextView>(R.id.textViewDateNotice).text)
        assertTrue(shown(row(activity, 0), R.id.imageView))
        assertTrue(shown(row(activity, 1), R.id.imageViewVideo))
        assertTrue(shown(row(activity, 2), R.id.imageViewPdf))
        for (position in 3..4) {
            assertFalse(listOf(R.id.imageView, R.id.imageViewVideo, R.id.imageViewPdf).any { shown(row(activity, position), it) })
        }

        row(activity, 1).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(NotificationDetailsNewActivity::class.java.name, details.component!!.className)
        // Opens details with the clicked notice's id in NoticeNewId, here the second row's id, 2.
        assertEquals(2, details.getIntExtra("NoticeNewId", 0))

        refresh(activity)
        // Refreshing fetches /api/notices a second time.
        idleUntil { requests.count { it.path == "/api/notices" } == 2 }
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noticeListShowsNoDataOnEmptyListAndErrorStatusAndToastsAFailure() {
        routes["GET /api/notices"] = list()
        val activity = Robolectric.buildActivity(NoticeNewActivity::class.java).setup().visible().get()
        val noData = activity.findViewById<TextView>(R.id.textViewNoData)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        idleUntil { requests.size == 1 && !swipe.isRefreshing }
        // An empty data array shows the no-data label once loading stops.
        assertEquals(View.VISIBLE, noData.visibility)

        routes["GET /api/notices"] = MockResponse().setResponseCode(500)
        refresh(activity)
        // A refresh hides the label at once, before the reply comes.
        assertEquals(View.GONE, noData.visibility)
        idleUntil { requests.size == 2 && !swipe.isRefreshing }
        // An error status shows the no-data label again rather than a toast.
        assertEquals(View.VISIBLE, noData.visibility)

        routes["GET /api/notices"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        refresh(activity)
        // A dropped connection shows the no-network toast instead, and the refresh spinner still
        // stops.
        idleUntilToast(activity.getString(R.string.no_network_message))
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun notificationListShowsNewestFirstAndNoDataWhenEmpty() {
        routes["GET /api/notifications"] = list(notice(3, null), notice(9, null), notice(7, null))
        val activity = Robolectric.buildActivity(NotificationNewActivity::class.java).setup().visible().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { recycler.childCount == 3 }
        // The three notices differ only in id and are served as 3, 9, 7, yet they show as 9, 7, 3,
        // so the list is ordered by id, highest first.
        assertEquals(listOf("Notice 9", "Notice 7", "Notice 3"), (0..2).map { row(activity, it).findViewById<TextView>(R.id.textViewTitle).text })
        row(activity, 0).performClick()
        // Clicking the top row passes 9, that row's id.
        assertEquals(9, shadowOf(activity).nextStartedActivity.getIntExtra("NoticeNewId", 0))

        routes["GET /api/notifications"] = list()
        refresh(activity)
        // An empty reply on refresh clears the adapter as well as showing the label.
        idleUntil { requests.size == 2 && recycler.adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textViewNoData).visibility)
    }

    @Test
    fun anAnswerThatArrivesAfterTheListIsGoneIsDropped() {
        // The first reply arrives late but whole, the second late and cut off mid-body. In each
        // pass the list is left through fabAdd before the reply lands.
        for (reply in listOf(list(notice(1, null)), list(notice(1, null)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))) {
            routes["GET /api/notices"] = reply.setHeadersDelay(500, TimeUnit.MILLISECONDS)
            Robolectric.buildActivity(NoticeNewActivity::class.java).setup().visible().get().findViewById<View>(R.id.fabAdd).performClick()
            // Waiting 1.5 s lets the 0.5 s delayed reply arrive. The test passes if no late
            // callback throws.
            idleFor(1500)
        }
        routes["GET /api/notifications"] = list(notice(1, null)).setHeadersDelay(500, TimeUnit.MILLISECONDS)
        // Here the notification screen is destroyed outright while its delayed request is still
        // pending.
        Robolectric.buildActivity(NotificationNewActivity::class.java).setup().pause().stop().destroy()
        idleFor(1500)
    }

    @Test
    fun detailsShowTheNoticeAndItsAttachments() {
        val notice = notice(5, """["http://h/x/photo.png","http://h/x/fees.pdf"]""")
        routes["GET /api/notices/5"] = MockResponse().setBody(Gson().toJson(mapOf("data" to notice)))
        val intent = Intent(RuntimeEnvironment.getApplication(), NotificationDetailsNewActivity::class.java).putExtra("NoticeNewId", 5)
        val activity = Robolectric.buildActivity(NotificationDetailsNewActivity::class.java, intent).setup().visible().get()
        val attachments = activity.findViewById<RecyclerView>(R.id.recyclerViewAttachment)
        idleUntil { attachments.childCount == 2 }

        assertEquals("Notice 5", activity.findViewById<TextView>(R.id.textViewTitleHead).text)
        // Both 2026-03-05 dates of the notice render on the details screen as 05 Mar, 2026.
        assertEquals("05 Mar, 2026", activity.findViewById<TextView>(R.id.textViewDate).text)
        val web = shadowOf(activity.findViewById<WebView>(R.id.webViewNotification))
        assertEquals("file:///android_asset/quill_view.html", web.lastLoadedUrl)
        // The description JSON goes into setData unquoted, so the page gets the Quill delta as a
        // JavaScript object literal, which the asset's setData(delta) below must accept.
        assertEquals("setData(" + notice.description + ")", web.lastEvaluatedJavascript)
        assertTrue(activity.assets.open("quill_view.html").reader().readText().contains("function setData(delta)"))

        val image = attachments.findViewHolderForAdapterPosition(0)!!.itemView
        val pdf = attachments.findViewHolderForAdapterPosition(1)!!.itemView
        // An image attachment shows its picture and hides the PDF frame.
        assertTrue(shown(image, R.id.imageViewAttachmentNotice) && !shown(image, R.id.frameLayoutPdf))
        assertTrue(shown(pdf, R.id.frameLayoutPdf))
        assertEquals("PDF", pdf.findViewById<TextView>(R.id.textViewType).text)

        image.findViewById<View>(R.id.imageViewAttachmentNotice).performClick()
        // The popup is read from the application shadow, since it is not part of the activity's
        // view tree.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(R.id.imageViewClose).performClick()
        assertFalse(popup.isShowing)

        pdf.findViewById<View>(R.id.imageViewDownload).performClick()
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(DownloadActivity::class.java.name, download.component!!.className)
        assertEquals("http://h/x/fees.pdf", download.getStringExtra("url"))
        // The file name is the notice title, an underscore, digits and the attachment's extension.
        assertTrue(download.getStringExtra("filename")!!.matches(Regex("Notice 5_\\d+\\.pdf")))

        // Clicking the PDF row itself opens a chooser whose inner intent carries the URL and
        // application/pdf.
        pdf.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val open = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://h/x/fees.pdf", open.dataString)
        assertEquals("application/pdf", open.type)

        // The back arrow finishes the activity.
        activity.findViewById<View>(R.id.imageViewBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadSavesTheFileOrSaysItFailed() {
        // Only fees.pdf has a route, so /files/missing.pdf gets the dispatcher's 404.
        routes["GET /files/fees.pdf"] = MockResponse().setBody("fee table")
        fun download(path: String, name: String): Activity {
            val intent = Intent(RuntimeEnvironment.getApplication(), DownloadActivity::class.java)
                .putExtra("url", server.url(path).toString()).putExtra("filename", name)
            val activity = Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get()
            // DownloadActivity finishes itself whether the download worked or failed, so finishing
            // marks the end.
            idleUntil { activity.isFinishing }
            return activity
        }
        val saved = download("/files/fees.pdf", "Fees_1.pdf")
        // The file is saved under the app's external Downloads directory with the given file name.
        val file = File(saved.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Fees_1.pdf")
        assertEquals("fee table", file.readText())
        assertEquals("Downloaded to " + file.path, ShadowToast.getTextOfLatestToast())

        val failed = download("/files/missing.pdf", "Missing_1.pdf")
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
        // A failed download leaves no file behind.
        assertFalse(File(failed.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Missing_1.pdf").exists())
    }
}
