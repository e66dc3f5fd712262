/*
 * Runs NoticeNewActivity's create-notice form on Robolectric against the mock portal from
 * PortalTest and checks what the form sends. Every test first sets the POST reply it wants, then
 * calls openForm, which loads an empty list, three classes and a catch-all PUT route, and opens
 * the form from the list screen. The other helpers read or act on the activity that openForm
 * stores, so they only work after it. The tests pick targets, upload and remove attachments, check
 * the JSON body of the last POST, and check which navigation destination the activity ends on.
 */
package com.valvirix.sactin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.valvirix.sactin.NoticeNew.NoticeNewActivity
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class CreateNoticeTest : PortalTest() {
    /**
     * Set only by openForm, so every test must call openForm before destination, toggleTarget,
     * attach or postedNotice.
     */
    private lateinit var activity: NoticeNewActivity

    private fun openForm() {
        routes["GET /api/notices"] = MockResponse().setBody("""{"data":[]}""")
        routes["GET /api/classes"] = MockResponse().setBody("""{"data":[{"id":1,"name":"Class 1"},{"id":2,"name":"Class 2"},{"id":3,"name":"Class 3"}]}""")
        // A key with no path matches by method alone in PortalTest's dispatcher, so every upload
        // PUT, whatever its generated path, gets an empty 200 reply.
        routes["PUT"] = MockResponse()
        activity = Robolectric.buildActivity(NoticeNewActivity::class.java).setup().visible().get()
        // The list screen must have sent its first request before the add button is clicked.
        idleUntil { requests.isNotEmpty() }
        activity.findViewById<View>(R.id.fabAdd).performClick()
        // Three rows correspond to the three classes served above.
        idleUntil { activity.findViewById<RecyclerView>(R.id.recyclerViewTarget)?.childCount == 3 }
    }

    /**
     * The !! throws if the nav controller has no current destination yet.
     */
    private fun destination() =
        (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController.currentDestination!!.id

    /**
     * The !! requires the row at this position to be laid out, which openForm's wait for three
     * children ensures.
     */
    private fun toggleTarget(position: Int) =
        activity.findViewById<RecyclerView>(R.id.recyclerViewTarget).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    private fun attach(name: String) {
        // The file holds "plan", which the PUT body check in the first test expects.
        val file = File(activity.cacheDir, name).apply { writeText("plan") }
        activity.findViewById<View>(R.id.buttonAddAttachment).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idleUntil { activity.findViewById<RecyclerView>(R.id.recyclerViewAttachment).childCount == 1 }
    }

    /**
     * Uses the last POST, so a test that sent nothing makes last throw NoSuchElementException.
     */
    private fun postedNotice() = JsonParser.parseString(requests.last { it.method == "POST" }.body.readUtf8()).asJsonObject

    @Test
    fun sendsTheNoticeAndReturnsToTheList() {
        routes["POST /api/notices"] = MockResponse().setBody(Gson().toJson(mapOf("data" to notice(10, null))))
        openForm()
        val send = activity.findViewById<Button>(R.id.buttonSend)
        // With no target selected, Send stays disabled.
        assertFalse(send.isEnabled)
        toggleTarget(2)
        toggleTarget(0)
        assertTrue(send.isEnabled)
        attach("plan.pdf")
        val upload = requests.single { it.method == "PUT" }
        // The upload lands under the storage URL's /files path, then /vpspiravom/notices/, a
        // 36-character hex-and-dash name and the picked file's .pdf extension.
        assertTrue(upload.path!!.matches(Regex("/files/vpspiravom/notices/[0-9a-f-]{36}\\.pdf")))
        assertEquals("plan", upload.body.readUtf8())

        activity.findViewById<EditText>(R.id.editTextTitle).setText("Trip")
        activity.findViewById<EditText>(R.id.editTextDescription).setText("Bring lunch")
        send.performClick()
        idleUntil { destination() == R.id.noticeNewListFragment }
        val posted = postedNotice()
        assertEquals("Trip", posted["vchr_title"].asString)
        // Plain description text is posted as a Quill delta with a trailing newline.
        assertEquals("""{"ops":[{"insert":"Bring lunch\n"}]}""", posted["longtext_description"].asString)
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date()), posted["vchr_notice_date"].asString)
        assertEquals("class", posted["vchr_target_type"].asString)
        // Targets toggled in the order 2, then 0, post as [1,3], so the ids follow row order, not
        // click order.
        assertEquals("[1,3]", posted["vchr_target"].asString)
        // The link is a JSON array string holding the absolute server URL of the uploaded path.
        assertEquals(Gson().toJson(listOf(server.url(upload.path!!).toString())), posted["vchr_attachment_link"].asString)
        idleUntilToast("Notice sent")
        // Two GETs of the list prove it reloaded after returning: one on start, one after the
        // send.
        idleUntil { requests.count { it.path == "/api/notices" && it.method == "GET" } == 2 }
    }

    @Test
    fun sendNeedsATargetAndATitleAndAFailedPostKeepsTheForm() {
        routes["POST /api/notices"] = MockResponse().setResponseCode(500)
        openForm()
        val send = activity.findViewById<Button>(R.id.buttonSend)
        toggleTarget(1)
        assertTrue(send.isEnabled)
        // A second click on the same row deselects it and disables Send again; the third click
        // leaves it selected.
        toggleTarget(1)
        assertFalse(send.isEnabled)
        toggleTarget(1)

        attach("photo.png")
        activity.findViewById<RecyclerView>(R.id.recyclerViewAttachment).getChildAt(0).findViewById<View>(R.id.imageViewClose).performClick()
        idleUntil { activity.findViewById<RecyclerView>(R.id.recyclerViewAttachment).adapter!!.itemCount == 0 }

        send.performClick()
        idleUntilToast("Please enter a title")
        // An empty title stops the send before any POST.
        assertTrue(requests.none { it.method == "POST" })

        activity.findViewById<EditText>(R.id.editTextTitle).setText("Trip")
        send.performClick()
        idleUntilToast("Failed to send the notice")
        // After the only attachment is removed, the body has no attachment field at all, so get
        // returns null.
        assertNull(postedNotice()["vchr_attachment_link"])
        // A 500 reply keeps the user on the form, with the typed title and an enabled Send button.
        assertEquals(R.id.createNewNoticeFragment, destination())
        assertEquals("Trip", activity.findViewById<EditText>(R.id.editTextTitle).text.toString())
        assertTrue(send.isEnabled)
    }

    @Test
    fun aReplyThatArrivesAfterTheFormIsLeftIsDropped() {
        // The 500 ms header delay lets the test leave the form before the reply arrives.
        routes["POST /api/notices"] = MockResponse().setBody(Gson().toJson(mapOf("data" to notice(10, null)))).setHeadersDelay(500, TimeUnit.MILLISECONDS)
        openForm()
        toggleTarget(0)
        activity.findViewById<EditText>(R.id.editTextTitle).setText("Trip")
        activity.findViewById<Button>(R.id.buttonSend).performClick()
        activity.onBackPressed()
        // The wait outlasts the delay. The test passes if the late reply neither throws nor moves
        // navigation away from the list.
        idleFor(1500)
        assertEquals(R.id.noticeNewListFragment, destination())
    }
}
