/*
 * Drives the answer screen in OnlineExamActivity under Robolectric against the mock server from
 * PortalTest. Each test sets replies in routes, acts on real views, then checks the recorded
 * requests, the latest toast, the Submit button and the static answered fields. open launches
 * question 7, number 3, for student 11 at position 2. submit types an answer and taps Submit.
 * chooseAttachment grants permissions and picks a row of the attachment menu: 0 for the camera, 1
 * for the gallery, 2 for the write pad.
 */
package com.valvirix.sactin

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valvirix.sactin.OnlineExam.DialogWritePad
import com.valvirix.sactin.OnlineExam.OnlineExamActivity
import com.valvirix.sactin.OnlineExam.QuestionModel
import com.valvirix.sactin.OnlineExam.QuestionPaperViewStudentFragment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Native graphics make bitmaps really draw, so getPixel can see a pad stroke.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnswerQuestionTest : PortalTest() {
    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private lateinit var controller: ActivityController<OnlineExamActivity>
    private lateinit var activity: OnlineExamActivity
    /**
     * The routes key for the answer post. Uploads are keyed by the method "PUT" alone.
     */
    private val answers = "POST /api/online_exam/answers"

    /**
     * QuestionModel(7, 3) should show as "Question No. 3" and be sent as question_id=7. Student 11
     * becomes student_id=11, and position 2 should end up in answered_position. visible attaches
     * the window so clicks and dialogs work.
     */
    private fun open() {
        val intent = Intent(RuntimeEnvironment.getApplication(), OnlineExamActivity::class.java)
            .putExtra("question", QuestionModel(7, 3)).putExtra("selected_student_id", 11).putExtra("question_position", 2)
        controller = Robolectric.buildActivity(OnlineExamActivity::class.java, intent).setup().visible()
        activity = controller.get()
    }

    /**
     * A reply shaped like CreateAnswerResult: status and message vary, and data echoes question 7,
     * number 3.
     */
    private fun result(status: Boolean, message: String) =
        MockResponse().setBody("""{"status":$status,"message":"$message","data":{"id":7,"question_number":3}}""")

    /**
     * The text is set before the tap, so the screen's check sees what was typed.
     */
    private fun submit(answer: String) {
        activity.findViewById<EditText>(R.id.editTextAnswer).setText(answer)
        activity.findViewById<Button>(R.id.buttonSubmit).performClick()
    }

    private fun submitEnabled() = activity.findViewById<Button>(R.id.buttonSubmit).isEnabled

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Permissions are granted first; without them, tapping the image only shows a toast, as the
     * second test checks.
     */
    private fun chooseAttachment(option: Int) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.imageViewImage).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
        // Runs whatever the chosen menu row posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun submitsATypedAnswer() {
        // Set before open so the first submit finds a reply waiting.
        routes[answers] = result(true, "Answer saved")
        open()
        assertEquals("Question No. 3", activity.findViewById<TextView>(R.id.textViewQuestionNumber).text)
        // The padding around the answer should be trimmed away in the sent body.
        submit("  Photosynthesis ")
        // Submit is disabled while the answer is in flight.
        assertTrue(!submitEnabled())
        idleUntilToast("Answer saved")
        // Exactly one request, in form order, with the attachment sent as an empty field.
        assertEquals("student_id=11&question_id=7&answer=Photosynthesis&attachment=", requests.single().body.readUtf8())
        // A successful save records the reply's question and the launch position in the static
        // fields.
        assertEquals(QuestionModel(7, 3), QuestionPaperViewStudentFragment.answeredQuestion)
        assertEquals(2, QuestionPaperViewStudentFragment.answered_position)
    }

    @Test
    fun anEmptyAnswerSendsNothingAndAMissingPermissionShowsAToast() {
        open()
        // An answer of only spaces counts as empty.
        submit("   ")
        assertEquals("Please Give An Answer !", ShadowToast.getTextOfLatestToast())
        // No request was made, so Submit stays enabled.
        assertTrue(submitEnabled())
        // Without granted permissions, tapping the image only explains what is needed.
        activity.findViewById<View>(R.id.imageViewImage).performClick()
        assertEquals("Camera and Storage Permission Required", ShadowToast.getTextOfLatestToast())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Neither action reached the server.
        assertTrue(requests.isEmpty())
    }

    @Test
    fun anImageAnswerUploadsOnceRetriesWithTheUploadedUrlAndDropsItWithTheImage() {
        // Any upload receives an empty 200 reply.
        routes["PUT"] = MockResponse()
        // The first answer post fails with a 500.
        routes[answers] = MockResponse().setResponseCode(500)
        open()
        val picked = File(activity.cacheDir, "picked.png")
        // A 40x30 PNG plays the picked image.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Row 1 should start an ACTION_PICK.
        chooseAttachment(1)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Returns the file's URI as the pick result.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The remove button appears once an image is attached.
        assertTrue(shown(R.id.imageViewRemoveImage))

        // With an image and no text, the upload runs first and then the post.
        activity.findViewById<Button>(R.id.buttonSubmit).performClick()
        // A 500 reply shows the server error message.
        idleUntilToast("Server Error! Please Try again Later")
        val upload = requests.single { it.method == "PUT" }
        // The upload path uses the school id vpspiravom and ends in QUES_0_ and digits with .jpg,
        // even though a PNG was picked.
        assertTrue(upload.path!!.matches(Regex("/files/vpspiravom/online_exams/questions/QUES_0_\\d+\\.jpg")))
        // After the failure, Submit works again and the image is still attached.
        assertTrue(submitEnabled() && shown(R.id.imageViewRemoveImage))

        // The retry now succeeds.
        routes[answers] = result(true, "Answer saved")
        activity.findViewById<Button>(R.id.buttonSubmit).performClick()
        idleUntilToast("Answer saved")
        // There is still only one PUT: the retry reuses the URL that was already uploaded.
        assertEquals(1, requests.count { it.method == "PUT" })
        // The full stored URL, built from the server base and the upload path.
        val url = server.url(upload.path!!).toString()
        // Both posts send an empty answer, with the URL percent-encoded as the attachment.
        requests.filter { it.method == "POST" }.forEach {
            assertEquals("student_id=11&question_id=7&answer=&attachment=" + Uri.encode(url), it.body.readUtf8())
        }

        // After removing the image, the next post sends text and an empty attachment.
        activity.findViewById<View>(R.id.imageViewRemoveImage).performClick()
        submit("Leaves")
        // Waits for the third post.
        idleUntil { requests.count { it.method == "POST" } == 3 }
        assertEquals("student_id=11&question_id=7&answer=Leaves&attachment=", requests.last().body.readUtf8())
    }

    @Test
    fun theCameraWritesIntoAFileOfTheAppThatBecomesTheAttachment() {
        open()
        // Row 0 should start a camera capture.
        chooseAttachment(0)
        val capture = shadowOf(activity).nextStartedActivityForResult
        // The URI the camera app is asked to write to.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The authority comes from SMSUtils.getUri.
        assertEquals("com.valvirix.sactin.fileprovider", output.authority)
        // Writes a JPEG at the file behind that URI, in the cache folder "Images", as the camera
        // app would.
        val photo = File(File(activity.cacheDir, "Images"), output.lastPathSegment!!)
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result data is null because the photo is in the output file, not in the result
        // intent.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertTrue(shown(R.id.imageViewRemoveImage))
    }

    @Test
    fun serverAnswersAndFailuresEachGetTheirMessage() {
        open()
        // A 422 shows "Failed to Submit" and enables Submit again.
        routes[answers] = MockResponse().setResponseCode(422)
        submit("Leaves")
        idleUntilToast("Failed to Submit")
        assertTrue(submitEnabled())

        // A dropped connection shows the no-network message and hides the progress bar.
        routes[answers] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        submit("Leaves")
        idleUntilToast(activity.getString(R.string.no_network_message))
        assertTrue(submitEnabled() && !shown(R.id.progressBar))

        // A reply with status false shows the server's own message.
        routes[answers] = result(false, "The exam has ended")
        submit("Leaves")
        idleUntilToast("The exam has ended")
    }

    @Test
    fun aResultThatArrivesAfterTheScreenClosedIsDropped() {
        // Two replies are tried: one complete, one cut off during the body. Each is delayed 500 ms
        // so the screen is destroyed before the headers arrive.
        for (reply in listOf(result(true, "Answer saved"), result(true, "Answer saved").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))) {
            routes[answers] = reply.setHeadersDelay(500, TimeUnit.MILLISECONDS)
            open()
            submit("Leaves")
            // The screen is destroyed while the request is still in flight.
            controller.pause().stop().destroy()
            // Waits 1500 ms for the late result. The test passes as long as nothing throws.
            idleFor(1500)
        }
    }

    @Test
    fun theWritePadDrawingBecomesTheAttachment() {
        open()
        // Row 2 should open the write pad dialog.
        chooseAttachment(2)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Searches the dialog's view tree depth-first for the PadView.
        fun pad(view: View): DialogWritePad.PadView? = view as? DialogWritePad.PadView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { pad(group.getChildAt(it)) } }
        val padView = pad(dialog.window!!.decorView)!!
        val now = SystemClock.uptimeMillis()
        // A down at (10,10) followed by a move to (90,60) draws one line.
        padView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        padView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 90f, 60f, 0))
        // (50,35) is the midpoint of that line, so it must be black.
        assertEquals(android.graphics.Color.BLACK, padView.bitmap.getPixel(50, 35))
        // Save hands the drawing back, and the idle delivers it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shown(R.id.imageViewRemoveImage))

        // With an attachment present, tapping the image opens a popup instead of the menu.
        activity.findViewById<View>(R.id.imageViewImage).performClick()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        // Removing the image hides the remove button.
        activity.findViewById<View>(R.id.imageViewRemoveImage).performClick()
        assertTrue(!shown(R.id.imageViewRemoveImage))
    }

    @Test
    fun saveGoesBackWithoutSendingAndCloseLeaves() {
        open()
        // Saving through the menu goes back without sending anything.
        shadowOf(activity).clickMenuItem(R.id.action_save)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(requests.isEmpty())
        // The close view finishes the activity.
        activity.findViewById<View>(R.id.imageViewClose).performClick()
        assertTrue(activity.isFinishing)
    }
}
