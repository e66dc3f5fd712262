/*
 * Runs as a JUnit test but only to render one screen: it builds the activity named in system
 * properties with the given extras, lets it settle, then prints every visible text and the latest
 * toast. It also saves a PNG of the screen drawn with Robolectric's native graphics. Nothing is
 * asserted, so it fails only if a step throws.
 */
package com.valvirix.sactin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valvirix.sactin.OnlineExam.QuestionModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start, not a test (start.sh runs it): shows the activity named by start.activity with the
 * extras in start.extras ("NoticeNewId=1", "question=7:1" for QuestionModel(7, 1), ...), prints
 * the texts on screen and writes target/<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val name = System.getProperty("start.activity")
        val activityClass = listOf("NoticeNew", "OnlineExam", "eLearn.student")
            .firstNotNullOf { runCatching { Class.forName("com.valvirix.sactin.$it.$name") }.getOrNull() }
        val intent = Intent(RuntimeEnvironment.getApplication(), activityClass)
        // Extras are separated by spaces, and entries without "=" are skipped.
        for (extra in System.getProperty("start.extras", "").split(" ").filter { it.contains("=") }) {
            val (key, value) = extra.split("=", limit = 2)
            when {
                // question becomes a QuestionModel from "id:n". Any value that parses as an
                // integer is put as Int, so "007" arrives as 7; everything else stays a String.
                key == "question" -> value.split(":").let { intent.putExtra(key, QuestionModel(it[0].toInt(), it[1].toInt())) }
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(activityClass as Class<Activity>, intent).setup().visible().get()
        // Thirty rounds of idle plus 100 ms sleep give network work about 3 s to reach the screen.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        printTexts(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, 720 × 1280 px under w360dp-h640dp at
        // xhdpi's factor of 2.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the stream throws.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/$name.png")
    }

    private fun printTexts(view: View) {
        // Skips INVISIBLE and GONE views together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
