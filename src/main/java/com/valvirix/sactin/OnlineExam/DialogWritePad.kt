/*
 * The dialog wraps a PadView, which draws touch strokes into a white bitmap the size of the view
 * and paints only that bitmap. Save puts the bitmap in an Intent extra and passes it to the target
 * fragment's onActivityResult with the target request code. Clear wipes the bitmap without closing
 * the dialog.
 */
package com.valvirix.sactin.OnlineExam

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A pad to write on with a finger; Save hands the drawing to the target fragment as "drawing". */
class DialogWritePad : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val pad = PadView(requireContext())
        // Clear gets no handler here. A builder button always dismisses the dialog, so its real
        // listener is attached once the dialog is showing.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(pad)
            .setNeutralButton("Clear", null)
            .setPositiveButton("Save") { _, _ ->
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtra("drawing", pad.bitmap))
            }
            .create()
        // Set after showing, so that Clear leaves the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener { pad.clear() }
        }
        return dialog
    }

    class PadView(context: Context) : View(context) {
        /**
         * Created by onSizeChanged at the first layout; before that there is nothing to draw into.
         */
        lateinit var bitmap: Bitmap
        private lateinit var canvas: Canvas
        private val paint = Paint().apply {
            color = Color.BLACK
            // 6 dp in pixels, which is 18 px at density 3.
            strokeWidth = 6 * resources.displayMetrics.density
            // Round caps let the many short segments of a stroke join without gaps.
            strokeCap = Paint.Cap.ROUND
        }
        /**
         * The previous touch point; each move draws a line from it.
         */
        private var lastX = 0f
        private var lastY = 0f

        init {
            // At least 320 dp tall, which is 960 px at density 3.
            minimumHeight = (320 * resources.displayMetrics.density).toInt()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            // A size change replaces the bitmap, so any drawing is lost.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            clear()
        }

        fun clear() {
            bitmap.eraseColor(Color.WHITE)
            invalidate()
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Only moves draw. Down and up just record the point, so a stroke starts where the
            // finger lands: down at (10,10) and then a move to (90,60) draws a single line between
            // them.
            if (event.action == MotionEvent.ACTION_MOVE) {
                canvas.drawLine(lastX, lastY, event.x, event.y, paint)
                invalidate()
            }
            lastX = event.x
            lastY = event.y
            // Returning true consumes the down event; otherwise the later moves would not arrive.
            return true
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }
    }
}
